/*
 * Declares what each tracker registered with NLTracking provides: an id and a script path, an
 * enabled flag that is checked before events are sent, foreground and background callbacks, event
 * and media tracking calls, and access to and teardown of its MediaAnalytics.
 */
package com.garlavo.android.tracking.core;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.NLTrackingParams;
import com.garlavo.media.control.MediaAnalytics;

public interface NLTracker extends NLTrackingParams {

    String getDefaultId();

    String getJsPath();

    boolean isEnabled();

    void onApplicationInForeground();

    void onApplicationInBackground();

    void track(final NLTrackingBasicParams basicParams);

    void trackMedia(final NLTrackingBasicParams basicParams);

    void updateMediaParams(final NLTrackingBasicParams basicParams);

    MediaAnalytics getMediaAnalytics();

    void notifyJavaScriptChanged();

    void destroyMediaAnalytics();
}
