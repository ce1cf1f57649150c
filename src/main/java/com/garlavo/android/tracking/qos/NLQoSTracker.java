/*
 * Turns app lifecycle changes, timer heartbeats and page events into QoS records and posts them to
 * the configured server. track() fills in shared parameters, then sends page-type params through a
 * page stack and everything else to trackEvent. trackEvent merges the builder's basic params, runs
 * them through the loaded JS module and posts the returned map. A QoSTimer drives onInterval;
 * onApplicationInForeground starts it and onApplicationInBackground pauses it. Going to the
 * background sends a STOP with its duration for each foreground page, and coming back sends a
 * START for each backgrounded page, flagged so track() treats them as plain events.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;
import android.text.TextUtils;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingEventParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.android.tracking.core.tracker.NLCommonTracker;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.js.JSTrackingModule;

import java.util.Map;
import java.util.TreeMap;

public class NLQoSTracker extends NLCommonTracker implements QoSTimer.EventsListener {
    public static final String DEFAULT_ID = "nl.lib.tracker.qos";
    private static final String TAG = "QoS";
    private final Context mApplicationContext;
    private final QoSConfig mConfig;
    private final QoSTimer mTimer;
    private final PageManager mPageManager;
    private static final String JS_PATH = "js/qos.js";
    private JSTrackingModule mJSTrackingModule;

    /**
     * Order matters here: the config and JS module must be set before the first-launch event,
     * because track() and trackEvent read both. The timer interval comes from the config in
     * milliseconds.
     */
    private NLQoSTracker(Builder builder) {
        this.mConfig = builder.qosConfig;
        this.mApplicationContext = builder.applicationContext;
        QoSUtil.clearSession(mApplicationContext);
        mJSTrackingModule = requireJSModule(mApplicationContext, JS_PATH);
        mTimer = new QoSTimer(this, mConfig.getUpdateInterval());
        mPageManager = new PageManager();

        // The first-launch event goes through this tracker's own track() rather than NLTracking,
        // so it reaches trackEvent directly.
        if(QoSUtil.isApplicationFirstLaunch(mApplicationContext)) {
            NLTrackingEventParams params = new NLTrackingEventParams("APP", null, "FIRSTLAUNCH");
            track(params);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyJavaScriptChanged() {
        // 重新加载JS跟踪模块
        mJSTrackingModule = requireJSModule(mApplicationContext, JS_PATH);
    }

    @Override
    public void onApplicationInForeground() {
        // Background pages are restored before the timer starts, so their STARTs are sent before
        // the first heartbeat.
        QoSUtil.resetSessionIfNeeded(getApplicationContext(), false);
        trackPageSelf(mPageManager, "START");
        mTimer.start();
    }

    @Override
    public void onApplicationInBackground() {
        // The timer is paused before the STOP events, so no heartbeat follows them. Each page's
        // duration is taken at the moment its STOP is built.
        QoSUtil.resetSessionIfNeeded(getApplicationContext(), true);
        mTimer.pause();
        NLTracking.getInstance().track(new NLTrackingEventParams("APP", null, "STOP"));
        trackPageSelf(mPageManager, "STOP");
    }

    @Override
    public void onInterval(int times) {
        NLTracking.getInstance().track(new NLTrackingEventParams("APP", null, "HEARTBEAT"));
    }

    @Override
    public void track(NLTrackingBasicParams params) {
        // Null params are ignored. initTrackingParameters runs first, so both the page path and
        // the event path see the filled-in values.
        if (params!=null) {
            QoSUtil.initTrackingParameters(mApplicationContext, params);

            // Only null is checked, so any ignorePage value, even false, sends the params down the
            // event path and leaves the page stack untouched.
            Object oIgnore = params.get("ignorePage");
            if (oIgnore == null && params.matches("_trackType", "PAGE")) {
                trackPage(params);
            } else {
                trackEvent(params);
            }
        }
    }

    @Override
    protected NLTrackMediaAnalytics.DefaultMediaAnalytics getTrackMediaAnalytics() {
        return QoSMediaAnalyticsFactory.newInstance(this);
    }

    @Override
    public String getDefaultId() {
        return DEFAULT_ID;
    }

    @Override
    public String getJsPath() {
        return JS_PATH;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public QoSConfig getConfig() {
        return mConfig;
    }

    @Override
    public synchronized boolean isEnabled() {
        return mJSTrackingModule != null;
    }

    /**
     * Config basic params are copied first and event params second, so on a key clash the event
     * wins. For example, an event carrying its own siteID replaces the builder's siteID.
     */
    private void trackEvent(NLTrackingBasicParams params) {
        NLTrackingBasicParams basicParams = new NLTrackingBasicParams();
        basicParams.putAll(mConfig.getTrackingBasicParams());
        basicParams.putAll(params);

        Map data = null;
        // The JS call runs under the tracker lock. A null result means nothing is sent.
        synchronized (this) {
            if (mJSTrackingModule != null) {
                data = mJSTrackingModule.track(basicParams.toMap());
            }
        }

        if (data != null) {
            // The TreeMap sorts the keys, so the posted form lists fields in key order. The post
            // only happens if checkParamsMapValid accepts the map, and it runs on a background
            // thread.
            Map<String, String> mapData = new TreeMap<>(data);
            if (QoSUtil.QoSParamUtil.checkParamsMapValid(mapData, basicParams)) {
                QoSHttpConnection.connect(mConfig.getServerUrl(), mapData);
            }
        }
    }

    private void trackPage(NLTrackingBasicParams param) {
        Object oPageName = param.get("pageName");
        // A missing or non-String pageName drops the event entirely.
        if (oPageName == null || !(oPageName instanceof String)) return;
        String pageName = String.valueOf(oPageName);

        if (param.matches("_trackAction", "START")) {
            mPageManager.addPage(new PageManager.Page(pageName, param.getString("_trackCategory")));
            trackEvent(param);
        } else if(param.matches("_trackAction", "STOP")) {
            // STOP is reported only for a page that is still on the stack and not in the
            // background. A page stopped while the app is in the background already had its STOP
            // and duration sent by trackPageSelf, so it is not reported twice.
            PageManager.Page page = mPageManager.removePage(pageName);
            if (page != null && !page.isBackground()) {
                param.put("_pageViewDuration", page.getPageDuration());
                trackEvent(param);
            }
        }
    }

    /**
     * 应用切换前后台时，为页面补发START/STOP跟踪
     */
    private void trackPageSelf(PageManager pageManager, String action) {
        if ("START".equals(action)) {
            // START walks pages from first to last index, and STOP walks from last to first. Only
            // pages whose background flag changes get an event, so repeated calls don't send
            // duplicates.
            for (int i = 0; i < pageManager.size(); i ++) {
                PageManager.Page page = pageManager.get(i);
                if (page.isBackground()) {
                    page.setBackground(false);
                    NLTrackingPageParams params = NLTrackingPageParams.newInstance(page.category, action, page.name);
                    params.put("ignorePage", true);
                    NLTracking.getInstance().track(params);
                }
            }
        } else if("STOP".equals(action)) {
            for (int i = pageManager.size() - 1; i >= 0; i --) {
                PageManager.Page page = pageManager.get(i);
                if (!page.isBackground()) {
                    page.setBackground(true);
                    NLTrackingPageParams params = NLTrackingPageParams.newInstance(page.category, action, page.name);
                    params.put("_pageViewDuration", page.getPageDuration());
                    params.put("ignorePage", true);
                    NLTracking.getInstance().track(params);
                }
            }
        }
    }

    /**
     * Settings go both into qosConfig and into the inherited params map. build() then hands that
     * map to the config as the basic params merged into every event.
     */
    public static class Builder extends NLCommonTracker.Builder {
        private QoSConfig qosConfig;

        public Builder(Context context) {
            super(context);
            qosConfig = new QoSConfig();
        }

        /**
         * 设置自动发送QoS数据的时间间隔，单位：毫秒
         *
         * @see QoSConfig#setUpdateInterval(long)
         */
        public Builder setUpdateInterval(long updateInterval) {
            qosConfig.setUpdateInterval(updateInterval);
            // 单位换成秒
            int divisor = updateInterval>=1000 ? 1000 : 1;
            params.put("updateInterval", updateInterval/divisor);
            return this;
        }

        /**
         * 设置QoS服务器地址
         *
         * @see QoSConfig#setServerUrl(String)
         */
        public Builder setServerUrl(String serverUrl) {
            qosConfig.setServerUrl(serverUrl);
            return this;
        }

        /**
         * 设置siteId
         */
        public Builder setSiteId(String siteId) {
            params.put("siteID", siteId);

            return this;
        }

        /**
         * 设置productId
         */
        public Builder setProductId(String productId) {
            params.put("productID", productId);

            return this;
        }

        /**
         * 设置应用类型<p>
         * {@link APP_TYPE#ANDROID_PHONE}<br>
         * {@link APP_TYPE#ANDROID_TABLET}<br>
         * {@link APP_TYPE#KINDLE}<br>
         * {@link APP_TYPE#FIRE_TV}<br>
         * {@link APP_TYPE#GOOGLE_TV}<br>
         */
        public Builder setAppType(APP_TYPE appType) {
            params.put("appType", appType.type);
            return this;
        }

        public NLQoSTracker build() throws IllegalStateException {
            // A missing server URL or a non-positive interval is only logged; the tracker is still
            // built.
            if (TextUtils.isEmpty(qosConfig.getServerUrl())) {
                NLTrackerLog.e(TAG, "qos server is NULL!");
            }
            if(qosConfig.getUpdateInterval() <= 0) {
                NLTrackerLog.e(TAG, "qos track interval is 0!");
            }
            // The config stores the builder's params object itself, not a copy.
            qosConfig.setTrackingBasicParams(params);
            return new NLQoSTracker(this);
        }

        /**
         * 应用类型
         */
        public static enum APP_TYPE {
            /** Android Phone */ANDROID_PHONE(8),
            /** Android Tablet */ANDROID_TABLET(8),
            /** Kindle */KINDLE(142),
            /** Fire TV */FIRE_TV(138),
            /** Google TV */GOOGLE_TV(138);

            /**
             * The numeric code sent as appType. Phone and tablet share 8, and Fire TV and Google
             * TV share 138.
             */
            int type;

            APP_TYPE(int type) {
                this.type = type;
            }
        }
    }
}
