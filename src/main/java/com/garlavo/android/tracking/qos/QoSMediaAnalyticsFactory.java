/*
 * Supplies NLQoSTracker with its media analytics. Each QoSMediaAnalytics makes a QosMediaTracker
 * for a media control from the tracker's context and QoS config. Destroying a tracker clears the
 * tracker's analytics and stops that media tracker's position updates.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;

import com.garlavo.android.tracking.core.NLTracker;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;

class QoSMediaAnalyticsFactory {
    private QoSMediaAnalyticsFactory() {
    }

    public static NLTrackMediaAnalytics.DefaultMediaAnalytics newInstance(NLQoSTracker tracker) {
        return new QoSMediaAnalytics(tracker);
    }

    public static class QoSMediaAnalytics extends NLTrackMediaAnalytics.DefaultMediaAnalytics {
        private final Context mApplicationContext;
        private final QoSConfig mQoSConfig;
        private final NLTracker mNLTracker;
        private QosMediaTracker mQosMediaTracker;

        public QoSMediaAnalytics(NLQoSTracker tracker) {
            mNLTracker = tracker;
            mApplicationContext = tracker.getApplicationContext();
            mQoSConfig = tracker.getConfig();
            // 确保之前的Analytics是注销状态
            tracker.destroyMediaAnalytics();
        }

        @Override
        public MediaAnalytics.MediaTracker createTracker(MediaControl mediaControl) {
            // Only the most recently created media tracker is kept; an earlier one is no longer
            // reachable from here.
            mQosMediaTracker = new QosMediaTracker(mApplicationContext, mediaControl, mQoSConfig);
            return mQosMediaTracker;
        }

        @Override
        public void destroyTracker(MediaAnalytics.MediaTracker mediaTracker) {
            // The mediaTracker argument is ignored; the last tracker made by createTracker is the
            // one stopped.
            mNLTracker.destroyMediaAnalytics();
            // 停止QoS数据更新
            if (mQosMediaTracker!=null) mQosMediaTracker.stopUpdatePosition();
        }

        @Override
        public NLTrackMediaAnalytics getTrackMediaAnalytics() {
            // Null until createTracker has been called.
            return mQosMediaTracker;
        }
    }
}
