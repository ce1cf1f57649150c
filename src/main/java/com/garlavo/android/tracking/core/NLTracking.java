/*
 * Acts as a process-wide hub that passes each tracking call to every registered tracker. An event
 * first runs through the interceptor chain in the order the interceptors were added, then goes to
 * each enabled tracker in registration order, which the LinkedHashMap keeps. A count of started
 * activities turns the first start into a foreground callback and the last stop into a background
 * one. A tracker added while an activity is already started gets the foreground callback at once.
 * Media parameters are stored on the current MediaRequest so they can be read back later, and
 * per-tracker JavaScript is handed to the JS engine before the trackers are told it changed.
 */
package com.garlavo.android.tracking.core;

import android.content.Context;
import android.util.Log;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.js.JSTrackingEngine;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NLTracking {

    public static final String VERSION = "3.3.3-SNAPSHOT";

    private static final String KEY_MEDIA_TRACKING_PARAMS = "nl.lib.tracking.params";
    private static final String KEY_MEDIA_TRACKING_EXTRA_PARAMS = "nl.lib.tracking.extra.params";

    /**
     * Keyed by track id. Re-adding an id replaces that tracker but keeps its original place in the
     * iteration order.
     */
    private final Map<String, NLTracker> mTrackers;
    /**
     * Script text per track id, held until notifyJavaScriptChanged sends it to the engine. Only
     * ids that also have a registered tracker are used.
     */
    private final Map<String, String> mTrackerJS;
    private final List<NLTrackingInterceptor> mInterceptors;
    private final NLTrackingBasicParams mParams;
    private MediaRequest mMediaRequest;

    private boolean mInitialized;
    /**
     * The number of activities between onActivityStart and onActivityStop. Any value above zero
     * means the app is in the foreground.
     */
    private int mActivityStartedCounter;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final NLTracking INSTANCE = new NLTracking();

    private NLTracking() {
        mParams = new NLTrackingBasicParams();
        mTrackers = new LinkedHashMap<>();
        mTrackerJS = new HashMap<>(3);
        mInterceptors = new ArrayList<>();

        Log.d("GarlaVoTracking", "GarlaVoTracking Framework version " + VERSION);
    }

    public static NLTracking getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized() {
        setInitialized(true);
    }

    public void setDebugMode(boolean debug) {
        NLTrackerLog.setDebugMode(debug);
    }

    public void setJavaScript(String trackId, String js) {
        mTrackerJS.put(trackId, js);
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    public NLTracker getTracker(String trackId) {
        return mTrackers.get(trackId);
    }

    public NLTracking addTracker(NLTracker tracker) {
        // Uses the tracker's own default id. A null tracker throws here, unlike the two-argument
        // form.
        return addTracker(tracker.getDefaultId(), tracker);
    }

    public NLTracking addTracker(String trackId, NLTracker tracker) {
        mTrackers.put(trackId, tracker);
        // The foreground callback fires only when the count goes from 0 to 1, so a tracker added
        // while an activity is started would otherwise never get it.
        if (tracker != null && mActivityStartedCounter > 0) {
            tracker.onApplicationInForeground();
        }

        return this;
    }

    public NLTrackingBasicParams getParams() {
        return mParams;
    }

    public void onActivityStart() {
        // Only the first start notifies trackers: the count going from 0 to 1 fires the foreground
        // callback, while a second activity taking it from 1 to 2 fires nothing.
        if (mActivityStartedCounter == 0) {
            for (NLTracker tracker : mTrackers.values()) {
                tracker.onApplicationInForeground();
            }
        }
        ++mActivityStartedCounter;
    }

    public void onActivityStop() {
        // The count is decremented before the check, so stopping the last of two activities takes
        // it from 1 to 0 and fires the background callback. Each call must pair with an
        // onActivityStart, or the count stops matching the number of started activities.
        --mActivityStartedCounter;
        if (mActivityStartedCounter == 0) {
            for (NLTracker tracker : mTrackers.values()) {
                tracker.onApplicationInBackground();
            }
        }
    }

    public void track(NLTrackingBasicParams basicParams) {
        // Interceptors may return a different object, so their result replaces the argument before
        // any tracker sees it. Disabled trackers are skipped on each call.
        basicParams = applyInterceptors(basicParams);
        for (NLTracker tracker : mTrackers.values()) {
            if (tracker.isEnabled()) {
                tracker.track(basicParams);
            }
        }
    }

    public void trackMedia(NLTrackingBasicParams basicParams) {
        basicParams = applyInterceptors(basicParams);
        for (NLTracker tracker : mTrackers.values()) {
            if (tracker.isEnabled()) {
                tracker.trackMedia(basicParams);
            }
        }
    }

    public MediaAnalytics getMediaAnalytics() {
        // A new merged wrapper is returned even when no tracker adds anything, so the result is
        // never null. Only enabled trackers with non-null analytics are added.
        MediaAnalytics.MergedMediaAnalytics mergedMediaAnalytics = new MediaAnalytics.MergedMediaAnalytics();
        for (NLTracker tracker : mTrackers.values()) {
            if (tracker.isEnabled()) {
                MediaAnalytics mediaAnalytics = tracker.getMediaAnalytics();
                if (mediaAnalytics != null) {
                    mergedMediaAnalytics.add(mediaAnalytics);
                }
            }
        }

        return mergedMediaAnalytics;
    }

    public void initMediaRequest(MediaRequest mediaRequest, NLTrackingBasicParams basicParams) {
        // Replaces any earlier request, even with null, and a null request makes later
        // updateMediaParams calls do nothing.
        mMediaRequest = mediaRequest;

        if (mMediaRequest != null) {
            // The base parameters pass through the interceptors here, but the extra parameters set
            // later in updateMediaParams do not.
            mMediaRequest.putParam(KEY_MEDIA_TRACKING_PARAMS, applyInterceptors(basicParams));
        }
    }

    public void updateMediaParams(NLTrackingBasicParams basicParams) {
        // Without a current request, neither the request nor any tracker is updated. When there is
        // one, every tracker is told, whether or not it is enabled.
        if (mMediaRequest != null) {
            mMediaRequest.putParam(KEY_MEDIA_TRACKING_EXTRA_PARAMS, basicParams);
            for (NLTracker tracker : mTrackers.values()) {
                tracker.updateMediaParams(basicParams);
            }
        }
    }

    public NLTrackingBasicParams getMediaTrackingParams(MediaRequest mediaRequest) {
        NLTrackingBasicParams params = null;
        if (mediaRequest != null) {
            Object o = mediaRequest.getParam(NLTracking.KEY_MEDIA_TRACKING_PARAMS);
            if (o instanceof NLTrackingBasicParams) {
                params = (NLTrackingBasicParams) o;
                // Extras are looked up only when base parameters are present. The returned object
                // is the one the request holds, not a copy.
                o = mediaRequest.getParam(NLTracking.KEY_MEDIA_TRACKING_EXTRA_PARAMS);
                if (o != null && o instanceof NLTrackingBasicParams) {
                    params.putAll((NLTrackingBasicParams) o);
                }
            }
        }
        return params;
    }

    public void notifyJavaScriptChanged(Context context) {
        if (context != null) {
            JSTrackingEngine jsTrackingEngine = JSTrackingEngine.createInstance(
                    context.getApplicationContext()
            );
            // All scripts are handed over in a first pass, so by the time any tracker is notified,
            // every known script is already in the engine.
            for (String trackId : mTrackerJS.keySet()) {
                NLTracker tracker = getTracker(trackId);
                if (tracker != null) {
                    jsTrackingEngine.provideModule(
                            tracker.getJsPath(),
                            mTrackerJS.get(trackId)
                    );
                }
            }
            for (String trackId : mTrackerJS.keySet()) {
                NLTracker tracker = getTracker(trackId);
                if (tracker != null) {
                    tracker.notifyJavaScriptChanged();
                }
            }
        }
    }

    public void addInterceptor(NLTrackingInterceptor interceptor) {
        // Null is ignored. The same interceptor added twice runs twice.
        if (interceptor != null) {
            mInterceptors.add(interceptor);
        }
    }

    public void removeInterceptor(NLTrackingInterceptor interceptor) {
        if (interceptor != null) {
            // If the interceptor was added more than once, only its first occurrence is removed.
            mInterceptors.remove(interceptor);
        }
    }

    /**
     * Each interceptor receives the previous one's output: with A added before B, the result is
     * B.onIntercept(A.onIntercept(params)). With no interceptors, params is returned unchanged.
     */
    private NLTrackingBasicParams applyInterceptors(NLTrackingBasicParams params) {
        for (NLTrackingInterceptor interceptor : mInterceptors) {
            params = interceptor.onIntercept(params);
        }
        return params;
    }

    public interface NLTrackingInterceptor {
        NLTrackingBasicParams onIntercept(NLTrackingBasicParams params);
    }
}
