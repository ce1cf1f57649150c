/*
 * Controls a loading overlay inside a given layout: a container holding an animated spinner and a
 * message text. showLoading and showMessage switch between the two, and hideMessageDelayed shows a
 * message and hides the overlay after a delay through a handler message. While visible, the
 * container consumes every touch so the content beneath cannot be used.
 */
package com.garlavo.android.sportsnet.component;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.garlavo.android.sportsnet.R;

public class LoadingHolder implements View.OnTouchListener {

    /**
     * Two seconds, in the units hideMessageDelayed takes.
     */
    public static final int DEFAULT_MESSAGE_DELAY_MILLIS = 2000;

    private ViewGroup mLoadingContainer;
    private View mLoading;
    private Animation mAnimation;
    private TextView mLoadingMessage;
    private Handler mDelayHandler;

    private static final int MSG_HIDE_LOADING = 0;

    public LoadingHolder(View view) {
        mLoadingContainer = ((ViewGroup) view.findViewById(R.id.comp_loading_container));
        // The container takes touches itself so taps don't reach the views behind the overlay.
        mLoadingContainer.setOnTouchListener(this);

        mLoading = view.findViewById(R.id.comp_loading);
        mAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.comp_loading);
        mLoading.setAnimation(mAnimation);

        mLoadingMessage = (TextView) view.findViewById(R.id.comp_message);

        // A no-argument Handler binds to the constructing thread's Looper, so this holder must be
        // built on the UI thread for hideLoading to run there.
        mDelayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HIDE_LOADING:
                        hideLoading();
                        break;
                }
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent parent = mLoadingContainer.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    public void showLoading() {
        // a pending hide of an earlier message would hide this too
        mDelayHandler.removeMessages(MSG_HIDE_LOADING);
        mLoadingContainer.setVisibility(View.VISIBLE);
        setLoadingViewVisibility(View.VISIBLE);
        mLoadingMessage.setVisibility(View.GONE);
    }

    public void hideLoading() {
        mLoadingContainer.setVisibility(View.GONE);
        setLoadingViewVisibility(View.GONE);
        mLoadingMessage.setVisibility(View.GONE);

        ViewParent parent = mLoadingContainer.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public void showMessage(String message) {
        // Cancels any pending hide, so a new message is not cut short by an earlier delay.
        mDelayHandler.removeMessages(MSG_HIDE_LOADING);
        mLoadingContainer.setVisibility(View.VISIBLE);
        setLoadingViewVisibility(View.GONE);
        mLoadingMessage.setVisibility(View.VISIBLE);
        mLoadingMessage.setText(message);
    }

    /**
     * With "Saved" and 2000, the text shows at once and the overlay hides 2 seconds later unless
     * another show call cancels it first.
     */
    public void hideMessageDelayed(String message, long delayMillis) {
        showMessage(message);
        mDelayHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, delayMillis);
    }

    /**
     * The animation is reattached when the spinner is shown and cleared when hidden, so it
     * restarts on each show and does not run while hidden.
     */
    private void setLoadingViewVisibility(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                mLoading.setAnimation(mAnimation);
                break;
            case View.GONE:
            case View.INVISIBLE:
                mLoading.clearAnimation();
                break;
        }
        mLoading.setVisibility(visibility);
    }
}
