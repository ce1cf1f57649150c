package com.garlavo.media.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The view over the video with the player's controls. Controls join it through the interfaces
 * below: a SeekStateObserver is shown the play position, a SeekStateProvider reports the user's
 * seeking, a ClosedCaptionSelector switches captions.
 */
public abstract class VideoController extends FrameLayout implements MediaControl {

    public VideoController(Context context) {
        super(context);
    }

    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A Checkable view is checked; an image shows level 1 when checked and level 0 otherwise; a
     * group passes the state to its children.
     */
    public static void setChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageLevel(checked ? 1 : 0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChecked(group.getChildAt(i), checked);
            }
        }
    }

    /**
     * available: the media can seek; live: a live stream; percent: 0..1 of the duration.
     */
    public static class SeekState {
        public boolean available;
        public boolean dragging;
        public boolean live;
        public float percent;
        public CharSequence positionString;
    }

    public interface SeekStateObserver {
        void onStateChanged(SeekState state);
    }

    public interface SeekStateProvider {
        float getPercent();

        void setOnSeekStateChangeListener(OnSeekStateChangeListener listener);

        /**
         * state 1: the user starts dragging, 2: the user moved the position, 0: the user let go.
         */
        interface OnSeekStateChangeListener {
            void onSeekStateChanged(SeekStateProvider provider, int state);
        }
    }

    public interface Selector {
        void setOnSelectorChangeListener(OnSelectorChangeListener listener);

        interface OnSelectorChangeListener {
            void onSelectorChanged(Selector selector);
        }
    }

    /**
     * Channel 0 is captions off.
     */
    public interface ClosedCaptionSelector extends Selector {
        void setOnClosedCaptionChangeListener(OnClosedCaptionChangeListener listener);

        void onReset();

        void onClosedCaptionDetected(int channel);

        void onClosedCaptionSwitched(int channel);

        interface OnClosedCaptionChangeListener {
            void onClosedCaptionSelected(int channel);
        }
    }
}
