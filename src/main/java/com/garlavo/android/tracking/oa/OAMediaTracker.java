/*
 * Turns player lifecycle callbacks into analytics calls. Most track methods first notify an
 * OAMediaCollector and then forward the same event to an NLAdobeAnalyticsDelegate. The constructor
 * loads the JS module, builds the shared parameter set, and asks the JS module once for the media
 * name, so the module must be loaded before the name lookup. Subclasses call _mediaTrack to send
 * an action. It runs the merged parameters through the JS module and, if validation passes, sends
 * the result with Analytics.trackAction under the cached media name.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.js.JSTrackingEngine;
import com.garlavo.android.tracking.js.JSTrackingModule;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.core.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class; the subclasses decide when START, HEARTBEAT and PCT actions are sent
 * through _mediaTrack.
 */
abstract class OAMediaTracker extends MediaAnalytics.SimpleMediaTracker implements NLTrackMediaAnalytics {

    protected final static String TAG = "OA_MediaTracker";

    private final static String JS_PATH = "js/oa.js";

    /**
     * Built once by newTrackingParams and extended by updateMediaParams; _mediaTrack copies it
     * over the collector's parameters on every call, so later updates affect later tracks.
     */
    private final NLTrackingBasicParams mTrackingMediaParams;
    private final JSTrackingModule mJSTrackingModule;
    private final String mMediaName;
    /**
     * Receives the lifecycle notifications before the delegate does; its getTrackingParams
     * supplies the base parameters for every track.
     */
    private final OAMediaCollector mMediaCollector;

    private NLAdobeAnalyticsDelegate mNLAdobeAnalyticsDelegate;

    public OAMediaTracker(Context context, MediaControl mediaControl, OAConfig config) {
        super(mediaControl);

        // load js engine.
        mJSTrackingModule = requireJSModule(context, JS_PATH);

        mTrackingMediaParams = newTrackingParams(mediaControl, config.getTrackingBasicParams());

        // Computed once here from the parameters as they are at construction; later
        // updateMediaParams calls do not change the name.
        mMediaName = getMediaName(mJSTrackingModule, mTrackingMediaParams);

        mNLAdobeAnalyticsDelegate = new NLAdobeAnalyticsDelegate(mediaControl, mJSTrackingModule, config, mTrackingMediaParams);

        mMediaCollector = new OAMediaCollector(mediaControl);
        // Called last, after the JS module, parameters, name and delegate exist.
        mMediaCollector.mediaOpened();
    }


    @Override
    public void updateMediaParams(NLTrackingBasicParams params) {
        if (mTrackingMediaParams != null) {
            mTrackingMediaParams.putAll(params);
        }
    }

    public void setStartupTime(long time) {
        mMediaCollector.setStartupTime(time);
        mNLAdobeAnalyticsDelegate.setStartupTime(time);
    }

    @Override
    public void trackPrepared(long preparedTime) {
        // The collector records the prepared state before its parameters are read and handed to
        // the delegate.
        mMediaCollector.mediaPrepared();
        mNLAdobeAnalyticsDelegate.trackPrepared(preparedTime, mMediaCollector.getTrackingParams());
    }

    @Override
    public void trackCompletion() {
        mMediaCollector.mediaComplete();
        mNLAdobeAnalyticsDelegate.trackCompletion();
    }

    @Override
    public void trackError(boolean isOccurred) {
        mMediaCollector.mediaError();
        mNLAdobeAnalyticsDelegate.trackError(isOccurred);
    }

    @Override
    public void trackRelease(boolean isNewMediaRequest) {
        mMediaCollector.mediaRelease();
        mNLAdobeAnalyticsDelegate.trackRelease(isNewMediaRequest);
    }

    /**
     * Only the collector is told about a reset; the delegate gets no call.
     */
    @Override
    public void trackReset(boolean isNewMediaRequest) {
        mMediaCollector.mediaReset();
    }

    @Override
    public void trackPause(boolean byInternal) {
        mMediaCollector.mediaPaused();
        mNLAdobeAnalyticsDelegate.trackPause(byInternal);
    }

    @Override
    public void trackResume(boolean byInternal) {
        mMediaCollector.mediaResume();
        mNLAdobeAnalyticsDelegate.trackResume(byInternal);
    }

    /**
     * Seeks go only to the delegate; the collector is not informed.
     */
    @Override
    public void trackSeek(long position) {
        mNLAdobeAnalyticsDelegate.trackSeek(position);
    }

    @Override
    public void trackSeekCompleted() {
        mNLAdobeAnalyticsDelegate.trackSeekCompleted();
    }

    @Override
    public void trackBitrateSwitched(DataType.IdBitrate newBitrate) {
        mMediaCollector.switchBitrate(newBitrate);
        mNLAdobeAnalyticsDelegate.trackBitrateSwitched(newBitrate);
    }


    protected final void _mediaTrack(String mediaAction) {
        _mediaTrack(mediaAction, null);
    }

    /**
     * Later steps overwrite earlier ones on the same key: collector parameters, then stored
     * parameters, then the action and track type, then additionalProps. For example,
     * {"_pctValue":"100"} is added last.
     */
    protected final void _mediaTrack(String mediaAction, Map<String, String> additionalProps) {
        NLTrackingMediaParams trackingParams = mMediaCollector.getTrackingParams();

        trackingParams.putAll(mTrackingMediaParams);

        trackingParams.setMediaAction(mediaAction);
        trackingParams.put("_mediaTrackType", "MEDIA_BASE");

        if (additionalProps != null && additionalProps.size() > 0) {
            for (String key : additionalProps.keySet()) {
                trackingParams.put(key, additionalProps.get(key));
            }
        }

        Map<String, Object> paramsMap = trackingParams.toMap();
        Map<String, String> results = mJSTrackingModule.trackMedia(paramsMap);
        // The JS results are sent only when the inherited validity check accepts them together
        // with the input map.
        if (OAUtil.OAParamUtil.checkParamsMapValid(results, paramsMap)) {
            String name = getMediaName();
            // Removes the _OA name keys and copies the rest into an Object-valued map for
            // Analytics.
            Map<String, Object> formatResults = OAUtil.parseResult(results);
            Analytics.trackAction(name, formatResults);
            NLTrackerLog.i(TAG, "_mediaTrack [" + name + "] " + formatResults.hashCode());
        }

    }

    protected final String getMediaName() {
        return mMediaName;
    }

    /**
     * Locks on this instance and yields null when no JS module was loaded.
     */
    protected final String getSettings(String name) {
        synchronized (this) {
            return mJSTrackingModule != null ? mJSTrackingModule.getSettings(name) : null;
        }
    }

    /**
     * Falls back to an empty NLTrackingMediaParams when NLTracking returns nothing or a non-media
     * type. Because "_streamURL" is put before the config parameters, a config entry with that key
     * replaces it.
     */
    private static NLTrackingBasicParams newTrackingParams(MediaControl mediaControl, NLTrackingBasicParams oaMediaParams) {
        MediaRequest mediaRequest = mediaControl.getMediaRequest();
        NLTrackingMediaParams mediaParams = null;
        NLTrackingBasicParams params = NLTracking.getInstance().getMediaTrackingParams(mediaRequest);

        if (params != null && params instanceof NLTrackingMediaParams) {
            mediaParams = (NLTrackingMediaParams) params;
        } else {
            NLTrackerLog.e(TAG, "can not get NLTrackingMediaParams in mediaRequest.");
            mediaParams = new NLTrackingMediaParams();
        }
        mediaParams.put("_streamURL", mediaRequest.getDataSource());
        mediaParams.putAll(oaMediaParams);

        return mediaParams;
    }

    /**
     * Hands a fresh map to basicParams.merge, marks it as an INIT call of type MEDIA_BASE, and
     * reads "_OAMediaName" from the JS result.
     */
    private static String getMediaName(JSTrackingModule jsTrackingModule, NLTrackingBasicParams basicParams) {

        HashMap<String, Object> params = new HashMap<>();
        basicParams.merge(params);

        params.put("_mediaAction", "INIT");
        params.put("_mediaTrackType", "MEDIA_BASE");

        return jsTrackingModule.trackMedia(params).get("_OAMediaName");
    }


    /**
     * Returns null when the engine throws; the stack trace is printed and not rethrown.
     */
    protected synchronized JSTrackingModule requireJSModule(Context context, String path) {
        JSTrackingModule jsTrackingModule = null;
        try {
            jsTrackingModule = JSTrackingEngine.getInstance(context).require(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsTrackingModule;
    }

}
