/*
 * Runs an interval schedule on an Android Handler tied to the constructing thread's looper. The
 * settings are "|"-separated segments, each with start, end and interval seconds. Every delayed
 * MSG_TIME adds its delay to a running total, moves on to the next segment once the total reaches
 * the current end, rearms if a segment applies, and then calls the callback. Example
 * "0-60,10|60+,30": ticks come every 10s until the total is 60, then every 30s without end. pause
 * saves the elapsed whole seconds, and the next start uses them once as its delay.
 */
package com.garlavo.android.tracking.oa;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garlavo.android.tracking.core.tracker.NLTrackerLog;

class OATimer {

    private static final String TAG = "OA_Timer";

    private EventCallBack mCallBack;

    private long mCurrentTimeStamp;
    /**
     * Total seconds counted across all ticks; stop and pause do not reset it.
     */
    private int mDuration = 0;
    /**
     * One-shot delay set by pause; it is used by the next start and then cleared.
     */
    private int mDelayTime;
    private OATimes mTimes;

    private OATimeHandler mHandler;

    public OATimer(String settings, EventCallBack callback) {
        mCallBack = callback;
        mHandler = new OATimeHandler();
        mTimes = new OATimes(settings);
    }


    public void start() {
        mHandler.start();
    }

    public void pause() {
        mHandler.pause();
    }

    public void stop() {
        mHandler.stop();
    }

    private static class OATimes {
        private OATime[] mOATimes;
        private int mCurrentIndex = 0;

        /**
         * Empty settings leave the array null, so currentTime is null and start schedules nothing.
         */
        public OATimes(String settings) {
            NLTrackerLog.d(TAG,"Settings: "+settings);
            if (!TextUtils.isEmpty(settings)) {
                String[] timeSetting = settings.split("\\|");
                mOATimes = new OATime[timeSetting.length];
                for (int i = 0; i < timeSetting.length; i++) {
                    mOATimes[i] = new OATime(timeSetting[i]);
                }
            }
        }


        public OATime currentTime() {
            return mOATimes == null || mCurrentIndex >= mOATimes.length ? null : mOATimes[mCurrentIndex];
        }

        /**
         * Advances even past the last segment, so currentTime stays null from then on.
         */
        public OATime next() {
            mCurrentIndex++;
            return mOATimes != null && mCurrentIndex < mOATimes.length ? mOATimes[mCurrentIndex] : null;
        }


        // one setting: "start-end,interval" or "start+,interval" (no end).
        private class OATime {
            private int startTime;
            private int endTime;
            private int duration;

            /**
             * Example "0-60,10" gives start 0, end 60, interval 10; "60+,30" gives start 60, end
             * Integer.MAX_VALUE, interval 30. Non-numeric parts throw NumberFormatException.
             */
            public OATime(String settings) {
                final boolean indefinitely = settings.contains("+");
                final int durSeperator = settings.indexOf(",");
                final int timeSeperator = indefinitely ? settings.indexOf("+") : settings.indexOf("-");

                duration = Integer.valueOf(settings.substring(durSeperator + 1).trim());
                startTime = Integer.valueOf(settings.substring(0, timeSeperator).trim());
                endTime = indefinitely ? Integer.MAX_VALUE : Integer.valueOf(settings.substring(timeSeperator + 1, durSeperator).trim());
            }
        }
    }


    @SuppressLint("HandlerLeak")
    private class OATimeHandler extends Handler {
        private static final int MSG_TIME = 1;

        private static final int STATUS_RUNNING = 1;
        private static final int STATUS_STOP = 2;
        private static final int STATUS_PAUSE = 3;

        private int mStatus;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME:
                    // arg1 carries the delay that was actually scheduled, so the total includes
                    // any one-shot delay from pause.
                    mDuration += msg.arg1;

                    // endTime > mDuration : keep current times.
                    // endTime <= mDuration : move to the next times.
                    if (mDuration >= mTimes.currentTime().endTime) {
                        OATimes.OATime oaTime = mTimes.next();
                        // The next segment only rearms if the total lies within its range;
                        // otherwise ticking ends after this callback.
                        if (oaTime != null && mDuration >= oaTime.startTime && mDuration <= oaTime.endTime) {
                            start();
                        }
                    } else {
                        start();
                    }
                    OATimes.OATime currentTime = mTimes.currentTime();
                    if (currentTime != null) {
                        NLTrackerLog.d(TAG,"onInterval [next time="+currentTime.duration+"s]");
                    }
                    // The callback runs on every tick, including the last one, which does not
                    // rearm.
                    if (mCallBack != null) {
                        mCallBack.onInterval();
                    }

                    break;
            }
        }

        public void start() {

            if (mTimes == null || mTimes.currentTime() == null) {
                return;
            }

            // Clears any pending message first, so at most one MSG_TIME is queued.
            stop();
            mStatus = STATUS_RUNNING;

            int delay = mDelayTime == 0 ? mTimes.currentTime().duration : mDelayTime;
            Message msg = obtainMessage(MSG_TIME);
            msg.arg1 = delay;
            // Settings are in seconds; the Handler delay is in milliseconds.
            sendMessageDelayed(msg, delay * 1000);

            mCurrentTimeStamp = SystemClock.uptimeMillis();

            mDelayTime = 0;
        }

        public void pause() {
            if (mStatus == STATUS_RUNNING) {
                mStatus = STATUS_PAUSE;
                removeMessages(MSG_TIME);
                // Records the whole seconds elapsed since the last start, as start() reads them.
                mDelayTime = (int) ((SystemClock.uptimeMillis() - mCurrentTimeStamp) / 1000);
                mCurrentTimeStamp = 0;
            }
        }

        /**
         * Only removes the pending message; the segment index and the total are kept.
         */
        public void stop() {
            mStatus = STATUS_STOP;
            removeMessages(MSG_TIME);
        }
    }

    public interface EventCallBack {
        void onInterval();
    }
}
