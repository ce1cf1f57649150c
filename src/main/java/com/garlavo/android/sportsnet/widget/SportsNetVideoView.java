/*
 * Video view whose height follows its width at 16:9 while not in fullscreen, and which builds a
 * video controller from a layout. fullscreen and rollback toggle one flag and request a layout, so
 * the next onMeasure either applies the ratio or defers entirely to the parent class.
 */
package com.garlavo.android.sportsnet.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.util.FullscreenHelper;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.control.VideoView;

/**
 * Video view that keeps a 16:9 aspect ratio unless it is in fullscreen mode.
 */
public class SportsNetVideoView extends VideoView implements FullscreenHelper.FullscreenableLayout {

    private static final float RATIO_WIDTH = 16f;
    private static final float RATIO_HEIGHT = 9f;
    /**
     * Set by fullscreen and cleared by rollback; while true onMeasure applies no ratio.
     */
    private boolean mFullscreen;

    public SportsNetVideoView(Context context) {
        super(context);
    }

    public SportsNetVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFullscreen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Only an exact width drives the height; any other width mode, or an exact height, passes
        // the specs through unchanged.
        if (modeWidth == MeasureSpec.EXACTLY) {
            int heightFixed = Integer.MAX_VALUE;
            switch (modeHeight) {
                case MeasureSpec.AT_MOST:
                    heightFixed = MeasureSpec.getSize(heightMeasureSpec);
                    // falls through
                case MeasureSpec.UNSPECIFIED:
                    // Width 1080 with UNSPECIFIED height gives exactly 608; with AT_MOST 500 the
                    // limit wins and the height is exactly 500.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(computeHeight(MeasureSpec.getSize(widthMeasureSpec)), heightFixed), MeasureSpec.EXACTLY);
                    break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public Object fullscreen() {
        mFullscreen = true;
        requestLayout();
        // Null is the data handed back to rollback, which ignores its argument.
        return null;
    }

    @Override
    public void rollback(Object data) {
        mFullscreen = false;
        requestLayout();
    }

    public VideoController createController(boolean small) {
        return createController(small ? R.layout.comp_video_controller_small : R.layout.comp_video_controller);
    }

    public VideoController createController(int layout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as parent with attachToRoot false gives the inflated controller layout
        // params from this view without adding it as a child.
        return (VideoController) inflater.inflate(layout, this, false);
    }

    @SuppressLint("FloatMath")
    public static int computeHeight(int width) {
        // Rounds up, so width 1080 gives ceil(607.5) = 608.
        return (int)Math.ceil(width * RATIO_HEIGHT / RATIO_WIDTH);
    }
}
