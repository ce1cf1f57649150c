/*
 * Defines how a player reports playback to analytics: a MediaAnalytics makes one MediaTracker per
 * opened media and gets it back in destroyTracker. Three building blocks follow.
 * SimpleMediaTracker is a base whose calls do nothing but which can poll the player position on
 * the main thread. WrappedMediaTracker forwards to an inner tracker that can be swapped.
 * MergedMediaAnalytics fans one player out to several analytics, keeping each tracker paired with
 * the analytics that made it.
 */
package com.garlavo.media.control;

import android.os.Handler;
import android.os.Looper;

import com.garlavo.media.core.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a tracker for each media a player opens and takes it back when the media is released.
 * The player calls, in order: trackOpen, trackPrepared, then pause, resume, seek, bitrate and
 * buffer events while it plays (trackReset then trackPrepared when the same media is prepared
 * again), trackCompletion or trackError, and last trackRelease before destroyTracker.
 */
public interface MediaAnalytics {

    /**
     * A null result is allowed: MergedMediaAnalytics leaves that analytics out, and
     * CommonVideoController checks for null before each call.
     */
    MediaTracker createTracker(MediaControl mediaControl);

    /**
     * Receives a tracker this analytics made, after its trackRelease call.
     */
    void destroyTracker(MediaTracker tracker);

    interface MediaTracker {
        void trackOpen();

        /**
         * duration is in milliseconds, as MediaControl times are.
         */
        void trackPrepared(long duration);

        void trackCompletion();

        /**
         * CommonVideoController passes true for every error MediaPlayer reports, and for a failure
         * in setDataSource or prepareAsync that it routes through its own onError.
         */
        void trackError(boolean forMediaPlayer);

        /**
         * In CommonVideoController, isNewMediaRequest is true when the release comes from opening
         * another request and false when it comes from releaseMedia.
         */
        void trackRelease(boolean isNewMediaRequest);

        void trackReset(boolean isNewMediaRequest);

        /**
         * byUser is true for a pause the user asked for.
         */
        void trackPause(boolean byUser);

        /**
         * byUser is true for a resume the user asked for.
         */
        void trackResume(boolean byUser);

        /**
         * position is the target in milliseconds, reported when the seek starts;
         * trackSeekCompleted follows when the player finishes it.
         */
        void trackSeek(long position);

        void trackSeekCompleted();

        void trackBitrateSwitched(DataType.IdBitrate bitrate);

        /**
         * bufferTime is the milliseconds from buffering start to buffering end, as
         * CommonVideoController measures it.
         */
        void trackOnBufferTime(long bufferTime);
    }

    /**
     * A tracker that does nothing, except that between startUpdatePosition and stopUpdatePosition
     * it reports the player position every second to trackPositionUpdate.
     */
    class SimpleMediaTracker implements MediaTracker {
        /**
         * One second between position reports.
         */
        private static final long UPDATE_INTERVAL = 1000;

        /**
         * Read by the position updater; protected so subclasses can query the player too.
         */
        protected MediaControl mPlayer;

        /**
         * Bound to the main looper, so the updater runs on the main thread whichever thread calls
         * startUpdatePosition.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mPositionUpdater = new Runnable() {
            @Override
            public void run() {
                // The runnable reports the position and then schedules itself again, so it repeats
                // until removeCallbacks takes it off; if trackPositionUpdate throws, the chain
                // ends.
                trackPositionUpdate(mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };

        public SimpleMediaTracker(MediaControl player) {
            mPlayer = player;
        }

        public void startUpdatePosition() {
            // Removing first keeps a second start call from running two chains; the first report
            // arrives one interval after the start, not at once.
            mHandler.removeCallbacks(mPositionUpdater);
            mHandler.postDelayed(mPositionUpdater, UPDATE_INTERVAL);
        }

        public void stopUpdatePosition() {
            mHandler.removeCallbacks(mPositionUpdater);
        }

        /**
         * Called once a second while updates run; a subclass overrides it to use the position,
         * which is in milliseconds.
         */
        protected void trackPositionUpdate(long position) {
        }

        @Override
        public void trackOpen() {
        }

        @Override
        public void trackPrepared(long duration) {
        }

        @Override
        public void trackCompletion() {
        }

        @Override
        public void trackError(boolean forMediaPlayer) {
        }

        @Override
        public void trackRelease(boolean isNewMediaRequest) {
        }

        @Override
        public void trackReset(boolean isNewMediaRequest) {
        }

        @Override
        public void trackPause(boolean byUser) {
        }

        @Override
        public void trackResume(boolean byUser) {
        }

        @Override
        public void trackSeek(long position) {
        }

        @Override
        public void trackSeekCompleted() {
        }

        @Override
        public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
        }

        @Override
        public void trackOnBufferTime(long bufferTime) {
        }
    }

    /**
     * Hands every call on to mInnerTracker, which a subclass may set at any time; calls made while
     * it is null are dropped.
     */
    class WrappedMediaTracker implements MediaTracker {
        /**
         * Null until a subclass sets it; the null check in each method is what drops the calls
         * made while it is unset.
         */
        protected MediaTracker mInnerTracker;

        @Override
        public void trackOpen() {
            if (mInnerTracker != null) mInnerTracker.trackOpen();
        }

        @Override
        public void trackPrepared(long duration) {
            if (mInnerTracker != null) mInnerTracker.trackPrepared(duration);
        }

        @Override
        public void trackCompletion() {
            if (mInnerTracker != null) mInnerTracker.trackCompletion();
        }

        @Override
        public void trackError(boolean forMediaPlayer) {
            if (mInnerTracker != null) mInnerTracker.trackError(forMediaPlayer);
        }

        @Override
        public void trackRelease(boolean isNewMediaRequest) {
            if (mInnerTracker != null) mInnerTracker.trackRelease(isNewMediaRequest);
        }

        @Override
        public void trackReset(boolean isNewMediaRequest) {
            if (mInnerTracker != null) mInnerTracker.trackReset(isNewMediaRequest);
        }

        @Override
        public void trackPause(boolean byUser) {
            if (mInnerTracker != null) mInnerTracker.trackPause(byUser);
        }

        @Override
        public void trackResume(boolean byUser) {
            if (mInnerTracker != null) mInnerTracker.trackResume(byUser);
        }

        @Override
        public void trackSeek(long position) {
            if (mInnerTracker != null) mInnerTracker.trackSeek(position);
        }

        @Override
        public void trackSeekCompleted() {
            if (mInnerTracker != null) mInnerTracker.trackSeekCompleted();
        }

        @Override
        public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
            if (mInnerTracker != null) mInnerTracker.trackBitrateSwitched(bitrate);
        }

        @Override
        public void trackOnBufferTime(long bufferTime) {
            if (mInnerTracker != null) mInnerTracker.trackOnBufferTime(bufferTime);
        }
    }

    /**
     * Several analytics as one: createTracker makes one tracker per added analytics and returns a
     * tracker that passes every call to all of them; destroyTracker hands each back to the
     * analytics that made it. With nothing added the tracker does nothing.
     */
    class MergedMediaAnalytics implements MediaAnalytics {
        /**
         * Order of add decides the order trackers are made and called; an analytics added twice
         * yields two trackers.
         */
        private final List<MediaAnalytics> mAnalytics = new ArrayList<MediaAnalytics>();

        public void add(MediaAnalytics analytics) {
            mAnalytics.add(analytics);
        }

        @Override
        public MediaTracker createTracker(MediaControl mediaControl) {
            // A new merged tracker is returned on every call, even with nothing added or when
            // every analytics returns null, so the caller never gets null from here.
            MergedMediaTracker merged = new MergedMediaTracker();
            for (MediaAnalytics analytics : mAnalytics) {
                MediaTracker tracker = analytics.createTracker(mediaControl);
                // Analytics whose tracker is null are skipped, which keeps the two lists aligned:
                // mAnalytics.get(i) always made mTrackers.get(i).
                if (tracker != null) {
                    merged.mAnalytics.add(analytics);
                    merged.mTrackers.add(tracker);
                }
            }
            return merged;
        }

        @Override
        public void destroyTracker(MediaTracker tracker) {
            // A tracker that this class did not make is ignored.
            if (tracker instanceof MergedMediaTracker) {
                MergedMediaTracker merged = (MergedMediaTracker) tracker;
                for (int i = 0; i < merged.mTrackers.size(); i++) {
                    // Each tracker goes back to the analytics that made it, using the shared
                    // index.
                    merged.mAnalytics.get(i).destroyTracker(merged.mTrackers.get(i));
                }
            }
        }

        /**
         * Static, so it holds no reference to the outer analytics; its two lists are filled only
         * by createTracker.
         */
        private static class MergedMediaTracker implements MediaTracker {
            final List<MediaAnalytics> mAnalytics = new ArrayList<MediaAnalytics>();
            final List<MediaTracker> mTrackers = new ArrayList<MediaTracker>();

            @Override
            public void trackOpen() {
                // Calls go out in list order; an exception from one tracker keeps the ones after
                // it from being called.
                for (MediaTracker t : mTrackers) t.trackOpen();
            }

            @Override
            public void trackPrepared(long duration) {
                for (MediaTracker t : mTrackers) t.trackPrepared(duration);
            }

            @Override
            public void trackCompletion() {
                for (MediaTracker t : mTrackers) t.trackCompletion();
            }

            @Override
            public void trackError(boolean forMediaPlayer) {
                for (MediaTracker t : mTrackers) t.trackError(forMediaPlayer);
            }

            @Override
            public void trackRelease(boolean isNewMediaRequest) {
                for (MediaTracker t : mTrackers) t.trackRelease(isNewMediaRequest);
            }

            @Override
            public void trackReset(boolean isNewMediaRequest) {
                for (MediaTracker t : mTrackers) t.trackReset(isNewMediaRequest);
            }

            @Override
            public void trackPause(boolean byUser) {
                for (MediaTracker t : mTrackers) t.trackPause(byUser);
            }

            @Override
            public void trackResume(boolean byUser) {
                for (MediaTracker t : mTrackers) t.trackResume(byUser);
            }

            @Override
            public void trackSeek(long position) {
                for (MediaTracker t : mTrackers) t.trackSeek(position);
            }

            @Override
            public void trackSeekCompleted() {
                for (MediaTracker t : mTrackers) t.trackSeekCompleted();
            }

            @Override
            public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
                for (MediaTracker t : mTrackers) t.trackBitrateSwitched(bitrate);
            }

            @Override
            public void trackOnBufferTime(long bufferTime) {
                for (MediaTracker t : mTrackers) t.trackOnBufferTime(bufferTime);
            }
        }
    }
}
