package com.garlavo.media.control;

import com.garlavo.media.core.DataType;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public interface MediaAnalytics {
    MediaTracker createTracker(MediaControl control);
    void destroyTracker(MediaTracker tracker);

    interface MediaTracker {
        void trackOpen();
        void trackPrepared(long timeToStart);
        void trackCompletion();
        void trackError(boolean b);
        void trackRelease(boolean b);
        void trackReset(boolean b);
        void trackPause(boolean b);
        void trackResume(boolean b);
        void trackSeek(long position);
        void trackSeekCompleted();
        void trackBitrateSwitched(DataType.IdBitrate bitrate);
        void trackOnBufferTime(long bufferTime);
    }

    class MergedMediaAnalytics implements MediaAnalytics {
        private final java.util.List<MediaAnalytics> mList = new java.util.ArrayList<>();
        public void add(MediaAnalytics a) {
            mList.add(a);
        }
        public MediaTracker createTracker(MediaControl control) {
            return mList.get(0).createTracker(control);
        }
        public void destroyTracker(MediaTracker tracker) {
        }
    }

    class SimpleMediaTracker implements MediaTracker {
        protected MediaControl mPlayer;
        public SimpleMediaTracker(MediaControl player) {
            mPlayer = player;
        }
        public void startUpdatePosition() {
        }
        public void stopUpdatePosition() {
        }
        protected void trackPositionUpdate(long position) {
        }
        public void trackOpen() {
        }
        public void trackPrepared(long timeToStart) {
        }
        public void trackCompletion() {
        }
        public void trackError(boolean b) {
        }
        public void trackRelease(boolean b) {
        }
        public void trackReset(boolean b) {
        }
        public void trackPause(boolean b) {
        }
        public void trackResume(boolean b) {
        }
        public void trackSeek(long position) {
        }
        public void trackSeekCompleted() {
        }
        public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
        }
        public void trackOnBufferTime(long bufferTime) {
        }
    }
}
