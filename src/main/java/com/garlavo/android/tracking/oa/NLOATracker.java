/*
 * Turns generic tracking params into Adobe Mobile state or action hits by running them through a
 * JavaScript module loaded from js/oa.js. The Builder collects an OAConfig and the basic params,
 * and the constructor loads the script and syncs a cookie for the configured server and rsids.
 * track merges the config's basic params with the call's params, asks the script for a result, and
 * when OAUtil accepts that result sends Analytics.trackState or trackAction.
 * notifyJavaScriptChanged can replace the module, so after construction it is read and replaced
 * only while holding the tracker's lock. Media analytics objects come from
 * OAMediaAnalyticsFactory.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLCommonTracker;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.js.JSTrackingModule;

import java.util.Map;

/**
 * 对Omniture的封装类
 */
public class NLOATracker extends NLCommonTracker {

    private static final String TAG = "OATracker";

    public static final String DEFAULT_ID = "nl.lib.tracker.oa";

    private static final String JS_PATH = "js/oa.js";

    private final Context mApplicationContext;

    private final OAConfig mConfig;

    private JSTrackingModule mJSTrackingModule;

    public synchronized JSTrackingModule getJSTrackingModule() {
        return mJSTrackingModule;
    }

    @Override
    public synchronized boolean isEnabled() {
        // False whenever the latest script load left the module null; innerTrack then sends
        // nothing.
        return mJSTrackingModule != null;
    }

    NLOATracker(Builder builder) {
        super();
        mApplicationContext = builder.applicationContext;
        mConfig = builder.config;
        mJSTrackingModule = requireJSModule(mApplicationContext, JS_PATH);
        OAUtil.syncCookie(mConfig.getServer(), mConfig.getRsids());
    }

    @Override
    public synchronized void notifyJavaScriptChanged() {
        mJSTrackingModule = requireJSModule(mApplicationContext, JS_PATH);
    }

    @Override
    public void track(NLTrackingBasicParams params) {
        // Params without a String _trackType are dropped; any string other than PAGE, ignoring
        // case, is tracked as an action.
        Object v = params.get("_trackType");
        if (v != null && v instanceof String) {
            boolean isState = CONST.OA.STATE.equalsIgnoreCase((String) v);
            innerTrack(params, mConfig.getTrackingBasicParams(), isState);
        }
    }

    @Override
    public String getDefaultId() {
        return DEFAULT_ID;
    }

    @Override
    public String getJsPath() {
        return JS_PATH;
    }

    @Override
    protected NLTrackMediaAnalytics.DefaultMediaAnalytics getTrackMediaAnalytics() {
        return OAMediaAnalyticsFactory.newInstance(this);
    }


    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public OAConfig getConfig() {
        return mConfig;
    }


    private void innerTrack(NLTrackingBasicParams trackingParams, NLTrackingBasicParams basicParams,
            boolean isState) {
        // A new params object gets the config's basic params first and the call's params second.
        NLTrackingBasicParams params = new NLTrackingBasicParams();
        params.putAll(basicParams);
        params.putAll(trackingParams);
        Map<String, Object> paramsMap = params.toMap();
        Map<String, String> result = null;
        // The lock covers only the JS call, so the Adobe call and logging below run outside it.
        synchronized (this) {
            if (mJSTrackingModule != null) {
                result = mJSTrackingModule.track(paramsMap);
            }
        }
        if (OAUtil.OAParamUtil.checkParamsMapValid(result, params)) {
            // State hits take their name from "_OAPageName" and action hits from "_OAEventName".
            String name = isState ? result.get("_OAPageName") :
                    result.get("_OAEventName");
            Map<String, Object> contextData = OAUtil.parseResult(result);
            if (isState) {
                Analytics.trackState(name, contextData);
            } else {
                Analytics.trackAction(name, contextData);
            }
            NLTrackerLog.i(TAG, "trackState [" + name + "] " + contextData.toString());
        }
    }

    public static class Builder extends NLCommonTracker.Builder {

        private OAConfig config;

        public Builder(Context context) {
            super(context);
            config = new OAConfig(context);
        }

        public Builder setDebug(boolean debug) {
            config.setDebug(debug);
            return this;
        }

        /**
         * 设置显示在heartbeat上的publisher
         */
        public Builder setPublisher(String publisher) {
            config.setPublisher(publisher);
            return this;
        }

        public Builder setHeartbeatServer(String server) {
            config.setHeartbeatServer(server);
            return this;
        }

        public Builder setPlayerName(String playerName) {
            config.setPlayerName(playerName);
            return this;
        }

        public Builder setPlayerID(String playerID) {
            config.setPlayerID(playerID);
            return this;
        }

        /**
         * The Builder's params are stored in the config before construction, because track reads
         * them back from the config.
         */
        public NLOATracker builder() {
            config.setTrackingBasicParams(params);
            return new NLOATracker(this);
        }
    }

}
