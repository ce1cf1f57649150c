/*
 * Base for content fragments that ask another component to update content: requestUpdateContent
 * passes the Bundle to the single listener set through setUpdateContentListener, and does nothing
 * when no listener is set.
 */
package com.garlavo.android.sportsnet.fragment.component;

import android.os.Bundle;

import com.garlavo.android.sportsnet.fragment.SportsNetBaseFragment;

public abstract class BaseSportContentFragment extends SportsNetBaseFragment {

    private OnUpdateContentListener mUpdateContentListener;

    public void setUpdateContentListener(OnUpdateContentListener listener) {
        this.mUpdateContentListener = listener;
    }

    public final void requestUpdateContent(Bundle data) {
        if(mUpdateContentListener != null) {
            mUpdateContentListener.requestUpdateContent(data);
        }
    }

    public interface OnUpdateContentListener {

        void requestUpdateContent(Bundle data);
    }
}
