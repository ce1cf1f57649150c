package com.garlavo.media.control.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A bar of controls the controller shows and hides; an unsupported bar is never shown.
 */
public class CommonControlBar extends LinearLayout {

    private boolean mSupported = true;

    public CommonControlBar(Context context) {
        super(context);
    }

    public CommonControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupported(boolean supported) {
        mSupported = supported;
        if (!supported) {
            setVisibility(GONE);
        }
    }

    void show(boolean show) {
        setVisibility(show && mSupported ? VISIBLE : GONE);
    }
}
