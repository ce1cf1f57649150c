/*
 * Static helpers for the OA tracker. syncCookie stores the visitor id and report-suite ids as
 * cookies for a URL in the process-wide CookieHandler. parseResult strips the _OA name keys from
 * JS results before they go to Analytics. OAParamUtil adds the network type to maps and forwards
 * validity checks to its superclass with fixed event and media log tags.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.core.tracker.NLTrackerUtil;
import com.garlavo.media.core.QoSUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class OAUtil {

    static void syncCookie(String url, String rsids) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            CookieHandler cookieHandler = getCookieHandler();
            if (cookieHandler != null) {
                final Map<String, List<String>> cookies = new HashMap<>();

                List<String> cookiesList = new ArrayList<>();
                cookiesList.add("appvisitorid=" + retrieveVisitorIdentification());
                cookiesList.add("appreportsuites=" + rsids);

                // The values are offered under a Set-cookie header key for the handler to store
                // against the URI.
                cookies.put("Set-cookie", cookiesList);
                try {
                    cookieHandler.put(new URI(url), cookies);
                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Installs a new CookieManager as the JVM default when none is set; the recursive call then
     * re-reads that default.
     */
    private static CookieHandler getCookieHandler() {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
            cookieHandler = getCookieHandler();
        }

        return cookieHandler;
    }

    /**
     * Prefers the Config user identifier and falls back to the Analytics tracking identifier when
     * it is empty.
     */
    private static String retrieveVisitorIdentification() {
        String visId = Config.getUserIdentifier();
        if (TextUtils.isEmpty(visId)) {
            visId = Analytics.getTrackingIdentifier();
        }

        return visId;
    }

    /**
     * A null input yields an empty map. Otherwise the _OA name keys are removed from the caller's
     * map itself before the copy is made.
     */
    static Map<String, Object> parseResult(Map<String, String> result) {
        Map<String, Object> resultMap;
        if (result == null) {
            resultMap = new HashMap<>();
        } else {

            // remove oa keys.
            if (result.containsKey("_OAPageName")) {
                result.remove("_OAPageName");
            }

            if (result.containsKey("_OAEventName")) {
                result.remove("_OAEventName");
            }

            if (result.containsKey("_OAMediaName")) {
                result.remove("_OAMediaName");
            }

            resultMap = new HashMap<>(result);
        }

        return resultMap;
    }


    static class OAParamUtil extends NLTrackerUtil.NLTrackerParamUtil {

        private final static String TAG = "OA_ParamUtil";
        private final static String TAG_EVENT = "OA_Tracker";
        private final static String TAG_MEDIA = "OA_MediaTracker";

        static Map<String, Object> newMapWithNetworkType(Context context) {
            final Map<String, Object> params = new HashMap<>();
            putNetworkType(context, params);
            return params;
        }

        /**
         * A null map is a no-op; an empty network type logs a warning and leaves "_networkType"
         * absent.
         */
        private static void putNetworkType(Context context, Map<String, Object> params) {
            if (params == null) {
                return;
            }

            String networkType = QoSUtil.getNetworkType(context);
            if (!TextUtils.isEmpty(networkType)) {
                params.put("_networkType", networkType);
            } else {
                NLTrackerLog.w(TAG, "can not get 'getNetworkType()'");
            }
        }

        /**
         * Both overloads differ only in the parameter type and pass the same event and media tags
         * to the inherited check.
         */
        static boolean checkParamsMapValid(Map<String, String> results, NLTrackingBasicParams params) {
            return checkParamsMapValid(TAG_EVENT, TAG_MEDIA, results, params);
        }

        static boolean checkParamsMapValid(Map<String, String> results, Map<String, Object> params) {
            return checkParamsMapValid(TAG_EVENT, TAG_MEDIA, results, params);
        }

    }
}
