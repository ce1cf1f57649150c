/*
 * An image button that works as a two-state closed-caption toggle. Its own click handler is always
 * installed on the view, because setOnClickListener is overridden to only store the caller's
 * listener. On a click, the handler flips the channel between 0 and 1 when captions are available
 * and a caption listener is set, and then forwards the click to the stored listener. The video
 * controller drives the state through onReset, onClosedCaptionDetected and
 * onClosedCaptionSwitched. Each of these goes through resetClosedCaption, which stores
 * availability and channel and passes isChecked to VideoController.setChecked. The image is a
 * level-list that holds an off drawable at level 0 and an on drawable at level 1.
 */
package com.garlavo.media.tint.control.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.garlavo.media.control.VideoController;
import com.garlavo.media.tint.R;

/**
 * <p>
 * {@link #TintCommonClosedCaptionSwitchSelector(Context)} sample:
 * <pre><code>
 * new TintCommonClosedCaptionSwitchSelector(context);
 * </code></pre>
 * <p/>
 * <p>
 * {@link #TintCommonClosedCaptionSwitchSelector(Context, AttributeSet)} sample:
 * <pre><code class="language-xml">
 *     &lt;com.garlavo.media.tint.control.impl.TintCommonClosedCaptionSwitchSelector
 *      /&gt;
 * </code></pre>
 * <hr/>
 * <p>
 * On a user click, the order is:
 * <ol>
 * <li>Switch the closed caption channel, if closed caption is available and a listener is set</li>
 * <li>Call the external ClickListener.</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class TintCommonClosedCaptionSwitchSelector extends ImageButton implements VideoController.ClosedCaptionSelector {

    /**
     * Internal click handler, installed once in initialize. It runs the caption switch before the
     * external listener, so that listener sees the already-updated channel.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHasClosedCaption) {
                VideoController.ClosedCaptionSelector.OnClosedCaptionChangeListener listener = mOnClosedCaptionChangeListener;
                if (listener != null) {
                    // Toggles between off and the first channel. Any positive channel is checked,
                    // so channel 2 goes to 0, and channel 0 goes to 1.
                    int channel = isChecked() ? 0 : 1;
                    listener.onClosedCaptionSelected(channel);
                    // Updates the local state right away instead of waiting for
                    // onClosedCaptionSwitched. Availability stays true, so the next click can
                    // switch again.
                    resetClosedCaption(true, channel);
                }
            }
            // The external listener runs on every click, even when captions are unavailable or no
            // caption listener is set.
            if (mClickListener_Stub != null) {
                mClickListener_Stub.onClick(v);
            }
        }
    };

    /**
     * Listener passed to setOnClickListener. It is stored here and called from mOnClickListener,
     * never installed directly.
     */
    private View.OnClickListener mClickListener_Stub;
    private VideoController.ClosedCaptionSelector.OnClosedCaptionChangeListener mOnClosedCaptionChangeListener;
    /**
     * Set true by onClosedCaptionDetected and cleared by onReset; clicks switch channels only
     * while this is true.
     */
    private boolean mHasClosedCaption;
    /**
     * Current channel; values above zero count as checked.
     */
    private int mChannel;

    public TintCommonClosedCaptionSwitchSelector(final Context context) {
        super(context);
        initialize(context, null);
    }

    public TintCommonClosedCaptionSwitchSelector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {
        // Must call the super method, since this class's override only stores the listener and
        // would never install the internal handler.
        super.setOnClickListener(mOnClickListener);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                new int[]{R.attr.colorAccent});
        // Index 0 is the only attribute requested; the literal color is the fallback when the
        // theme does not define it.
        final int colorControlActivated = ta.getColor(0, Color.parseColor("#e6003e"));
        setupDefaultTintSrcDrawable(context, colorControlActivated);
        ta.recycle();
    }

    @SuppressWarnings("deprecation")
    private void setupDefaultTintSrcDrawable(Context context, int colorControlActivated) {
        LevelListDrawable levelListDrawable = new LevelListDrawable();


        // A separate drawable is fetched for each state so the two tints are applied to different
        // objects.
        Drawable off = TintHelper.tintDrawable(ContextCompat.getDrawable(context,
                R.drawable.m_tint_closed_caption_switch),
                getResources().getColorStateList(R.color.m_closed_caption_switch_off_tint_colors));
        levelListDrawable.addLevel(0, 0, off);

        Drawable on = TintHelper.tintDrawable(ContextCompat.getDrawable(context,
                R.drawable.m_tint_closed_caption_switch), getOnSwitchColorStateList(context,
                colorControlActivated));
        levelListDrawable.addLevel(1, 1, on);
        setImageDrawable(levelListDrawable);
    }

    /**
     * ColorStateList takes the first entry whose state set matches, so the empty set, which
     * matches everything, must come last. Otherwise the disabled and pressed colors would never
     * show.
     */
    private ColorStateList getOnSwitchColorStateList(Context context, int colorControlActivated) {
        int[][] states = new int[3][];
        states[0] = TintHelper.DISABLED_STATE_SET;
        states[1] = TintHelper.PRESSED_STATE_SET;
        states[2] = TintHelper.EMPTY_STATE_SET;

        int[] colors = new int[3];
        colors[0] = ContextCompat.getColor(context,
                R.color.m_closed_caption_switch_disabled_tint_color);
        colors[1] = ContextCompat.getColor(context,
                R.color.m_closed_caption_switch_pressed_tint_color);
        colors[2] = colorControlActivated;

        return new ColorStateList(states, colors);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener_Stub = listener;
    }

    /**
     * Generic selector changes are ignored; this control reacts only to closed-caption events.
     */
    @Override
    public void setOnSelectorChangeListener(VideoController.Selector.OnSelectorChangeListener listener) {
        // do nothing
    }

    @Override
    public void setOnClosedCaptionChangeListener(VideoController.ClosedCaptionSelector.OnClosedCaptionChangeListener listener) {
        mOnClosedCaptionChangeListener = listener;
    }

    @Override
    public void onReset() {
        // Marks captions unavailable but keeps the channel, so clicks stop switching until
        // captions are detected again.
        resetClosedCaption(false, mChannel);
    }

    @Override
    public void onClosedCaptionDetected(int channel) {
        resetClosedCaption(true, channel);
    }

    @Override
    public void onClosedCaptionSwitched(int channel) {
        // Keeps the current availability and only adopts the channel chosen by the controller.
        resetClosedCaption(mHasClosedCaption, channel);
    }

    protected void resetClosedCaption(boolean hasClosedCaption, int channel) {
        mHasClosedCaption = hasClosedCaption;
        mChannel = channel;
        VideoController.setChecked(this, isChecked());
    }

    protected boolean isChecked() {
        return mChannel > 0;
    }

}
