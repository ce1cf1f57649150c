package com.garlavo.android.tracking.qos;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer that calls onInterval on the main thread, where the JS engine entered its Rhino
 * context. A non-positive interval never ticks.
 */
class QoSTimer {

    private final long mInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EventsListener mListener;
    private int mTimes;
    private boolean mPaused;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, mInterval);
            if (mListener != null) {
                mListener.onInterval(++mTimes);
            }
        }
    };

    QoSTimer(EventsListener listener, long intervalMs) {
        mListener = listener;
        mInterval = intervalMs;
    }

    /**
     * Starts ticking, or resumes after pause keeping the tick count. Calling it while running
     * restarts the interval.
     */
    public void start() {
        mHandler.removeCallbacks(mTick);
        mPaused = false;
        if (mInterval > 0) {
            mHandler.postDelayed(mTick, mInterval);
        }
    }

    public void pause() {
        mHandler.removeCallbacks(mTick);
        mPaused = true;
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        initState();
    }

    public void release() {
        stop();
        mListener = null;
    }

    /**
     * Clears the paused flag and the tick count.
     */
    public void initState() {
        mPaused = false;
        mTimes = 0;
    }

    public boolean isPaused() {
        return mPaused;
    }

    interface EventsListener {
        void onInterval(int times);
    }
}
