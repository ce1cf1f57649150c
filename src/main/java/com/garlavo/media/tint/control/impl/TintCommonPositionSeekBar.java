/*
 * Extends the popup seek bar to write the seek state's position text into a TextView inside the
 * popup content. The TextView is looked up by the m_popupPositionId id each time popup content is
 * set. The latest text is cached, so a newly found TextView is filled at once.
 */
package com.garlavo.media.tint.control.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garlavo.media.control.VideoController;
import com.garlavo.media.tint.R;

/**
 * Position SeekBar.
 * <p>
 * Shows the seek position text in a TextView of the popup content. The TextView is
 * looked up in the popup content by the id given in the {@code m_popupPositionId} attribute.
 * </p>
 */
public class TintCommonPositionSeekBar extends TintCommonSeekBar {

    private CharSequence mPositionText;
    private int mPositionId;
    private TextView mPosition;

    public TintCommonPositionSeekBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public TintCommonPositionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TintCommonPositionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Default before the attributes are read, so findPosition does nothing when no id is
        // given.
        mPositionId = View.NO_ID;
        initStyleable(context, attrs);
        // The superclass constructor may already have inflated popup content before mPositionId
        // was read. This call binds the TextView for that content.
        findPosition(getPopupContent());
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.M_CommonPositionSeekBar, 0, 0);
            mPositionId = ta.getResourceId(R.styleable.M_CommonPositionSeekBar_m_popupPositionId,
                    mPositionId);
            ta.recycle();
        }
    }

    @Override
    protected void onPopupContentChanged(View popupContent) {
        super.onPopupContentChanged(popupContent);
        // The super call must come first so getPopupContent and the popup window already hold the
        // new view.
        findPosition(popupContent);
    }

    @Override
    public void onStateChanged(VideoController.SeekState state) {
        // Cached so that content set later can show the current position through findPosition.
        mPositionText = state.positionString;
        if (mPosition != null) {
            mPosition.setText(mPositionText);
        }
        // The text is set before the superclass shows or moves the popup, so the popup never
        // appears with stale text.
        super.onStateChanged(state);
    }

    private void findPosition(View popup) {
        if (popup != null && mPositionId != View.NO_ID) {
            mPosition = (TextView) popup.findViewById(mPositionId);
            if (mPosition != null) {
                mPosition.setText(mPositionText);
            }
        }
    }

}
