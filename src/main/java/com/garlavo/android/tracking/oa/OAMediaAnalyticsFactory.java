/*
 * Builds the OA media-analytics adapter that the tracking core uses. newInstance wraps an
 * NLOATracker, and each createTracker call returns a new wrapper around one player.
 * getTrackMediaAnalytics returns that wrapper until the next createTracker call. The wrapper
 * records when the player opened. On its first prepare it picks a live or VOD OA tracker, passes
 * it the startup time in seconds and installs it as mInnerTracker before the base class handles
 * the prepare. destroyTracker tells the OA tracker its media analytics are gone and destroys a VOD
 * inner tracker.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;
import android.os.SystemClock;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;

class OAMediaAnalyticsFactory {

    private OAMediaAnalyticsFactory() {
    }

    public static NLTrackMediaAnalytics.DefaultMediaAnalytics newInstance(NLOATracker oaTracker) {
        return new OAMediaAnalytics(oaTracker);
    }

    private static class OAMediaAnalytics extends NLTrackMediaAnalytics.DefaultMediaAnalytics {

        /**
         * Latest wrapper made by createTracker. It is null before the first call, and later calls
         * replace it without destroying it.
         */
        private InnerMediaTracker mMediaAnalytics;
        private final NLOATracker mNLOATracker;

        public OAMediaAnalytics(NLOATracker oaTracker) {
            mNLOATracker = oaTracker;
        }

        @Override
        public MediaAnalytics.MediaTracker createTracker(MediaControl player) {
            // Each call replaces the stored wrapper, so getTrackMediaAnalytics reflects the player
            // created most recently.
            mMediaAnalytics = new InnerMediaTracker(player, mNLOATracker);
            return mMediaAnalytics;
        }

        @Override
        public void destroyTracker(MediaAnalytics.MediaTracker tracker) {
            // This runs for every tracker passed in, whatever its type; only a VOD inner tracker
            // gets its own destroy call below.
            mNLOATracker.destroyMediaAnalytics();
            // createTracker hands out the wrapper; the VOD tracker is the one it holds.
            if (tracker instanceof InnerMediaTracker && ((InnerMediaTracker) tracker).mOAMediaTracker instanceof OAMediaTrackerVodImp) {
                OAMediaTrackerVodImp vodMediaTracker = (OAMediaTrackerVodImp) ((InnerMediaTracker) tracker).mOAMediaTracker;
                vodMediaTracker.destroy();
            }
        }

        @Override
        public NLTrackMediaAnalytics getTrackMediaAnalytics() {
            return mMediaAnalytics;
        }

        private class InnerMediaTracker extends MediaAnalytics.WrappedMediaTracker implements NLTrackMediaAnalytics {

            private final OAConfig mOAConfig;
            private final Context mApplicationContext;
            private MediaControl mMediaPlayer;
            private OAMediaTracker mOAMediaTracker;
            /**
             * Uptime in milliseconds at the last trackOpen. Release and completion set it to 0.
             */
            private long mOpenTimeStamp;
            private long mStartupTime;


            public InnerMediaTracker(MediaControl player, NLOATracker oaTracker) {
                mMediaPlayer = player;
                mOAConfig = oaTracker.getConfig();
                mApplicationContext = oaTracker.getApplicationContext();
            }

            @Override
            public void trackOpen() {
                mOpenTimeStamp = SystemClock.uptimeMillis();
                mStartupTime = 0;
                super.trackOpen();
            }

            @Override
            public void trackPrepared(long duration) {
                // The concrete tracker is picked on the first prepare, when the player can tell
                // live from VOD, and kept for later prepares of this wrapper. While the OA tracker
                // has no script loaded none is made, as no media name or action can be had.
                if (mInnerTracker == null && mNLOATracker.isEnabled()) {
                    if (mMediaPlayer.isLive()) {
                        mOAMediaTracker = new OAMediaTrackerLiveImp(mApplicationContext, mMediaPlayer, mOAConfig);
                        mInnerTracker = mOAMediaTracker;
                    } else {
                        mOAMediaTracker = new OAMediaTrackerVodImp(mApplicationContext, mMediaPlayer, mOAConfig);
                        mInnerTracker = mOAMediaTracker;
                    }
                }
                // Startup time is measured once per open, because trackOpen zeroes it and only the
                // first prepare after that computes it. Open at 2 000 ms and prepare at 5 500 ms
                // give 3 (whole seconds), and later prepares reuse 3.
                if (mInnerTracker instanceof OAMediaTracker) {
                    if (mStartupTime == 0) {
                        mStartupTime = (SystemClock.uptimeMillis() - mOpenTimeStamp) / 1000L;
                    }
                    mStartupTime = Math.max(mStartupTime, 0);
                    ((OAMediaTracker) mInnerTracker).setStartupTime(mStartupTime);
                }
                // Runs after the concrete tracker and its startup time are set, so the base class
                // sees them on this same prepare.
                super.trackPrepared(duration);
            }

            @Override
            public void trackRelease(boolean user) {
                mOpenTimeStamp = 0;
                super.trackRelease(user);
            }

            @Override
            public void trackCompletion() {
                mOpenTimeStamp = 0;
                super.trackCompletion();
            }

            @Override
            public void updateMediaParams(NLTrackingBasicParams params) {
                // Params that arrive before the first prepare are dropped, because no concrete
                // tracker exists yet. The same happens when OA was disabled at that prepare.
                if (mOAMediaTracker != null) {
                    mOAMediaTracker.updateMediaParams(params);
                }
            }
        }
    }
}
