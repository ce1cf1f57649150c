/*
 * Base tracker that gives no-op defaults for most tracker callbacks, holds the media analytics
 * object that a subclass builds, and loads JavaScript tracking modules through the shared engine.
 * getMediaAnalytics asks the subclass for an object on each call and stores it. updateMediaParams
 * only forwards parameters after getMediaAnalytics has run and before destroyMediaAnalytics clears
 * the stored object. The nested Builder collects the application context and a set of device and
 * app parameters for subclasses to start from.
 */
package com.garlavo.android.tracking.core.tracker;

import android.content.Context;

import com.garlavo.android.tracking.core.NLTracker;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.js.JSTrackingEngine;
import com.garlavo.android.tracking.js.JSTrackingModule;
import com.garlavo.media.control.MediaAnalytics;

public abstract class NLCommonTracker implements NLTracker {

    private static final String VERSION = "3.3.3-SNAPSHOT(0329)";

    /**
     * Set only by getMediaAnalytics and cleared by destroyMediaAnalytics; while it is null, media
     * parameter updates are dropped.
     */
    private NLTrackMediaAnalytics.DefaultMediaAnalytics mMediaAnalytics;

    public NLCommonTracker() {
        // Written only if NLTrackerLog debug mode is already on when the tracker is constructed.
        NLTrackerLog.d("Tracker", VERSION);
    }

    @Override
    public void notifyJavaScriptChanged() {
    }

    @Override
    public void track(NLTrackingBasicParams params) {
    }

    @Override
    public void trackMedia(NLTrackingBasicParams params) {
    }

    @Override
    public void updateMediaParams(NLTrackingBasicParams params) {
        if (mMediaAnalytics != null)
            mMediaAnalytics.updateMediaParams(params);
    }

    @Override
    public void onApplicationInForeground() {
    }

    @Override
    public void onApplicationInBackground() {
    }

    @Override
    public void destroyMediaAnalytics() {
        mMediaAnalytics = null;
    }

    @Override
    public MediaAnalytics getMediaAnalytics() {
        // Replaces any stored instance with whatever the subclass returns, null included, so a
        // later updateMediaParams goes to the newest object.
        return (mMediaAnalytics = getTrackMediaAnalytics());
    }

    protected abstract NLTrackMediaAnalytics.DefaultMediaAnalytics getTrackMediaAnalytics();

    /**
     * Synchronized on this tracker. Any exception from loading or checking the script is printed
     * and turned into a null return, so callers must test the module before use.
     */
    protected synchronized JSTrackingModule requireJSModule(Context context, String filepath) {
        JSTrackingModule module = null;
        try {
            module = JSTrackingEngine.getInstance(context).require(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return module;
    }

    public static class Builder {
        public final Context applicationContext;

        public final NLTrackingBasicParams params;

        public Builder(Context context) {
            // Keeps the application context rather than the one passed in, so the builder outlives
            // any activity it was given.
            this.applicationContext = context.getApplicationContext();

            // Parameters are read once, here; the client ID and app version may be null when their
            // lookups fail.
            this.params = new NLTrackingBasicParams();
            this.params.put("_os", NLTrackerUtil.getOsVersion());
            this.params.put("_deviceType", NLTrackerUtil.getDeviceType());
            this.params.put("_clientID", NLTrackerUtil.getClientId(context));
            this.params.put("appVersion", NLTrackerUtil.getAppVersionName(context));
            this.params.put("appType", NLTrackerUtil.getAppType(context));
            // 运营商
            this.params.put("_carrierName", NLTrackerUtil.getPhoneProviderName(context));
        }
    }
}
