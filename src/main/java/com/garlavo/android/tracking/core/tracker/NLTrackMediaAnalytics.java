/*
 * Declares a media-parameter update hook and a base media analytics class that forwards each
 * update to the delegate from getTrackMediaAnalytics, doing nothing when that delegate is null.
 */
package com.garlavo.android.tracking.core.tracker;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.media.control.MediaAnalytics;

public interface NLTrackMediaAnalytics {

    public void updateMediaParams(NLTrackingBasicParams params);

    public abstract class DefaultMediaAnalytics implements NLTrackMediaAnalytics, MediaAnalytics {

        @Override
        public void updateMediaParams(NLTrackingBasicParams params) {
            if (getTrackMediaAnalytics() != null)
                getTrackMediaAnalytics().updateMediaParams(params);
        }

        public abstract NLTrackMediaAnalytics getTrackMediaAnalytics();
    }
}
