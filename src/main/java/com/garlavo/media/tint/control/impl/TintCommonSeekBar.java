/*
 * A seek bar that mirrors a VideoController seek state and, while the user drags, shows a popup
 * window beside the thumb. User touch callbacks are reported to the seek-state listener as
 * dragging states 1 on start, 2 while moving and 0 on stop, then forwarded to the external
 * listener. The controller answers through onStateChanged, which sets the enabled state, progress
 * and the dragging flag. updatePopupState runs after state, progress, layout, configuration and
 * visibility changes. It shows or moves the popup only while dragging with content set and the
 * view shown, and dismisses it otherwise.
 */
package com.garlavo.media.tint.control.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.garlavo.media.control.VideoController;
import com.garlavo.media.tint.R;

class TintCommonSeekBar extends AppCompatSeekBar implements VideoController.SeekStateObserver, VideoController.SeekStateProvider {

    /**
     * Scratch buffers shared by every instance and overwritten on each updatePopup call.
     */
    private static final int[] TEMP_LOCATION = new int[2];
    private static final Rect TEMP_RECT = new Rect();
    /**
     * An unspecified spec lets the popup content report its natural width.
     */
    private static final int MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener_Stub;
    private VideoController.SeekStateProvider.OnSeekStateChangeListener mOnSeekStateChangeListener;

    private Drawable mThumb;
    private PopupWindow mPopup;
    private View mPopupContent;

    private int mOffsetX, mOffsetY;
    private int mPopupContentResource;
    private boolean mDragging;

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar
            .OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The popup follows the thumb on every progress change, including ones set from code.
            TintCommonSeekBar.this.updatePopupState();
            if (fromUser) {
                // dragging by the user
                notifyDraggingStateChanged(2);
            }
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // dragging started
            notifyDraggingStateChanged(1);
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // dragging stopped
            notifyDraggingStateChanged(0);
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onStopTrackingTouch(seekBar);
            }
        }
    };

    public TintCommonSeekBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public TintCommonSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TintCommonSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Created before initStyleable, because setPopupContent calls mPopup.setContentView.
        mPopup = createPopup(context);
        mOffsetX = mOffsetY = 0;
        initStyleable(context, attrs);
        // Must use the super method, because this class's override only stores the external
        // listener.
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.M_CommonSeekBar, 0, 0);
            mOffsetX = ta.getDimensionPixelSize(R.styleable.M_CommonSeekBar_m_popupOffsetX, mOffsetX);
            mOffsetY = ta.getDimensionPixelSize(R.styleable.M_CommonSeekBar_m_popupOffsetY, mOffsetY);
            int popupResId = ta.getResourceId(R.styleable.M_CommonSeekBar_m_popupContentLayout, View.NO_ID);
            if (popupResId != View.NO_ID) {
                setPopupContent(popupResId);
            }
            ta.recycle();
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Kept for getAvailableWidth, which subtracts the thumb's intrinsic width.
        mThumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener_Stub = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updatePopupState();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePopupState();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePopupState();
    }

    @Override
    public float getPercent() {
        // For example, progress 250 of max 1000 gives 0.25.
        return getProgress() / (float) getMax();
    }

    @Override
    public void setOnSeekStateChangeListener(VideoController.SeekStateProvider.OnSeekStateChangeListener listener) {
        this.mOnSeekStateChangeListener = listener;
    }

    @Override
    public void onStateChanged(VideoController.SeekState state) {
        if (state.available) {
            mDragging = state.dragging;
            setEnabled(true);
            // Truncates. With max 1000 and percent 0.2567, progress becomes 256.
            setProgress((int) (getMax() * state.percent));
        } else {
            mDragging = state.dragging;
            setEnabled(false);
            // When seeking is unavailable, a live stream shows a full bar and anything else shows
            // an empty one.
            setProgress(state.live ? getMax() : 0);
        }
        updatePopupState();
    }

    public boolean isPopupShowable() {
        // The popup also needs mDragging, which only onStateChanged sets. Touch alone does not
        // show it until the controller echoes a dragging state.
        return mDragging && mPopupContent != null && isShown();
    }

    public void setPopupOffset(int x, int y) {
        if (mOffsetX != x || mOffsetY != y) {
            mOffsetX = x;
            mOffsetY = y;
            updatePopupState();
        }
    }

    public void setPopupContent(@LayoutRes final int resId) {
        // Repeating the same id does nothing; id 0 clears the content.
        if (mPopupContentResource != resId) {
            mPopupContentResource = resId;
            if (mPopupContentResource != 0) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated with no parent, so layout params on the layout's root are not applied.
                onPopupContentChanged(inflater.inflate(resId, null));
            } else {
                onPopupContentChanged(null);
            }
        }
    }

    @SuppressWarnings("unused")
    public void setPopupContent(@Nullable final View popupContent) {
        if (mPopupContent != popupContent) {
            // Resetting the id lets a later setPopupContent(resId) with the earlier id inflate
            // again.
            mPopupContentResource = 0;
            onPopupContentChanged(popupContent);
        }
    }

    public View getPopupContent() {
        return mPopupContent;
    }

    protected void onPopupContentChanged(@Nullable final View popupContent) {
        mPopupContent = popupContent;
        mPopup.setContentView(popupContent);
    }

    protected PopupWindow createPopup(final Context context) {
        PopupWindow popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(false); // not focusable, key events stay with the main window
        return popup;
    }

    protected void updatePopup() {
        this.getLocationOnScreen(TEMP_LOCATION);
        this.getWindowVisibleDisplayFrame(TEMP_RECT);

        // With bottom gravity, y is measured up from the window's bottom edge, so the popup's
        // bottom sits at the bar's top, raised by mOffsetY. For example, root height 1920, bar top
        // 1700 and offset 10 give 230.
        int offsetY = this.getRootView().getHeight() - TEMP_LOCATION[1] + mOffsetY;
        // Screen x of the thumb's progress point.
        int offsetX = TEMP_LOCATION[0] + getProgressX();

        final View content = mPopupContent;
        int popupOffsetX = mOffsetX;
        // Past the middle of the visible frame the popup flips to the thumb's left. That needs the
        // content's measured width: width 120 and mOffsetX 8 give an offset of -128. Otherwise the
        // popup sits mOffsetX to the right.
        if (offsetX > (TEMP_RECT.left + TEMP_RECT.right) / 2) {
            VideoController.setChecked(content, false);
            content.measure(MEASURE_SPEC, MEASURE_SPEC);
            popupOffsetX = -(content.getMeasuredWidth() + mOffsetX);
        } else {
            VideoController.setChecked(content, true);
        }

        offsetX += popupOffsetX;
        // update moves a popup that is already showing; showAtLocation is used only the first
        // time.
        if (mPopup.isShowing()) {
            mPopup.update(offsetX, offsetY, mPopup.getWidth(), mPopup.getHeight());
        } else {
            mPopup.showAtLocation(this, Gravity.LEFT | Gravity.BOTTOM, offsetX, offsetY);
        }
    }

    protected final void updatePopupState() {
        if (isPopupShowable()) {
            updatePopup();
        } else if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }


    private int getProgressX() {
        // For example, padding 16, percent 0.5 and available width 400 give 216.
        return getAvailableLeft() + (int) (getPercent() * getAvailableWidth());
    }

    private int getAvailableLeft() {
        return getPaddingLeft();
    }

    private int getAvailableWidth() {
        // 1. +2 * thumbOffset
        // 2. -paddingLeft
        // 3. -paddingRight
        // 4. -thumbWidth
        int width = getWidth();
        // For example, width 500, thumb offset 12, padding 16 on each side and a 24-pixel thumb
        // give 500 + 24 - 32 - 24 = 468.
        width += getThumbOffset() * 2;
        width -= (getPaddingLeft() + getPaddingRight());
        if (mThumb != null) {
            width -= mThumb.getIntrinsicWidth();
        }
        return width;
    }

    /**
     * States are 0 for stopped, 1 for started and 2 for moving; nothing is sent when no listener
     * is set.
     */
    private void notifyDraggingStateChanged(final int state) {
        final VideoController.SeekStateProvider.OnSeekStateChangeListener listener = mOnSeekStateChangeListener;
        if (listener != null) {
            listener.onSeekStateChanged(this, state);
        }
    }

}
