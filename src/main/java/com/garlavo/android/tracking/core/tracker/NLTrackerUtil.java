/*
 * Gathers device and app facts used as common tracking parameters and checks the result maps that
 * JavaScript tracking scripts return. Several lookups catch exceptions and return null or
 * "unknown" instead of throwing. getClientId prefers the Wi-Fi MAC address and falls back to
 * getDeviceId, which tries the telephony device ID, then the subscriber ID, then the Android ID.
 * The nested NLTrackerParamUtil rejects empty or failed script output and, in debug mode, logs
 * event or media keys next to the input and output maps.
 */
package com.garlavo.android.tracking.core.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

import java.util.Locale;
import java.util.Map;

public class NLTrackerUtil {

    private static final String UNKNOWN = "unknown";
    private static final String ANDROID = "android";
    /**
     * Threshold in density-independent pixels for the shorter screen side; a value above it counts
     * as a tablet.
     */
    private static final int PHONE_DPI = 500;

    /**
     * getAppType returns the first for phones and the second for tablets.
     */
    private static final String APP_TYPE_PHONE = "8";
    private static final String APP_TYPE_PAD = "13";

    /**
     * Index 0 of each array decides whether that group is logged; indices 1 and 2 are only printed
     * next to it.
     */
    private static final String[] MEDIA_KEYS = { "_mediaStatus", "_mediaType", "_mediaAction" };
    private static final String[] EVENT_KEYS = { "_trackType", "_trackCategory", "_trackAction" };

    public static class NLTrackerParamUtil {

        public static final String EVENT_UNDEFINED = "EVENTUNDEFINED";

        /**
         * Returns false when the script output is null or empty, when params is null, or when the
         * output carries errorCode EVENTUNDEFINED; otherwise logs and returns true. This overload
         * does not check whether params has entries.
         */
        public static boolean checkParamsMapValid(String tag, String tagJsData, Map<String, String> result, NLTrackingBasicParams params) {
            if (result == null || result.size() == 0 || params == null) {
                NLTrackerLog.d(tag, "HashMap<?, ?> params is empty!");
                return false;
            }

            String errorCode = result.get("errorCode");

            // The constant is on the left, so output without any errorCode counts as valid.
            if (EVENT_UNDEFINED.equals(errorCode)) {
                NLTrackerLog.w(tagJsData, "JS engine parse data failed." + "[" + errorCode + "]" + "[" + result.get("errorMsg") + "]");
                return false;
            }

            NLTrackerLog.v(tag, "------------------------------------------------------------");

            // A missing second or third key prints as null inside the brackets.
            if (params.get(EVENT_KEYS[0]) != null) {
                NLTrackerLog.i(tag, "[EVENT] [" + params.get(EVENT_KEYS[0]) + "," + params.get(EVENT_KEYS[1]) + "," + params.get(EVENT_KEYS[2]) + "]");
            }
            if (params.get(MEDIA_KEYS[0]) != null) {
                NLTrackerLog.i(tag, "[MEDIA] [" + params.get(MEDIA_KEYS[0]) + "," + params.get(MEDIA_KEYS[1]) + "," + params.get(MEDIA_KEYS[2]) + "]");
            }
            NLTrackerLog.d(tag, "params: " + params.toString());
            NLTrackerLog.v(tag, "++'javascript'");
            NLTrackerLog.d(tag, "params (JS): [" + result.size() + "] " + result.toString());
            NLTrackerLog.v(tag, "------------------------------------------------------------");
            return true;
        }

        /**
         * Same checks for a plain map, except that an empty params map is also rejected; some of
         * its logs use tagJsData instead of tag.
         */
        public static boolean checkParamsMapValid(String tag, String tagJsData, Map<String, String> result, Map<String, Object> params) {
            if (result == null || result.size() == 0 || params == null || params.size() == 0) {
                NLTrackerLog.d(tagJsData, "HashMap<?, ?> params is empty!");
                return false;
            }

            String errorCode = result.get("errorCode");

            if (EVENT_UNDEFINED.equals(errorCode)) {
                NLTrackerLog.w(tagJsData, "JS engine parse data failed." + "[" + errorCode + "]" + "[" + result.get("errorMsg") + "]");
                return false;
            }

            NLTrackerLog.v(tag, "------------------------------------------------------------");

            if (params.get(EVENT_KEYS[0]) != null) {
                NLTrackerLog.i(tag, "[EVENT] [" + params.get(EVENT_KEYS[0]) + "," + params.get(EVENT_KEYS[1]) + "," + params.get(EVENT_KEYS[2]) + "]");
            }
            if (params.get(MEDIA_KEYS[0]) != null) {
                NLTrackerLog.i(tag, "[MEDIA] [" + params.get(MEDIA_KEYS[0]) + "," + params.get(MEDIA_KEYS[1]) + "," + params.get(MEDIA_KEYS[2]) + "]");
            }
            NLTrackerLog.d(tagJsData, "params: [" + params.size() + "] " + params.toString());
            NLTrackerLog.v(tagJsData, "++'javascript'");
            NLTrackerLog.d(tagJsData, "params (JS): [" + result.size() + "] " + result.toString());
            NLTrackerLog.v(tag, "------------------------------------------------------------");
            return true;
        }

    }

    /**
     * Returns null when context is null or when the package lookup throws.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public static String getAppType(Context context) {
        return isTablet(context) ? APP_TYPE_PAD : APP_TYPE_PHONE;
    }

    /**
     * Uses the shorter side so orientation does not matter: 1200x1920 px at density 2.0 gives 600
     * dp, above 500, so tablet; 1080x1920 px at 3.0 gives 360 dp, so phone.
     */
    private static boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics(); // 虚拟像素, 非绝对物理像素
        int px = Math.min(dm.widthPixels, dm.heightPixels);
        float dp = px / dm.density;
        return dp > PHONE_DPI;
    }

    public static String getOsVersion() {
        // Release "10" gives android_10; Locale.US keeps lower-casing independent of the device
        // locale.
        return (ANDROID + "_" + Build.VERSION.RELEASE).toLowerCase(Locale.US);
    }

    /**
     * Each telephony value is used only if non-blank; exceptions, such as a missing permission,
     * fall through to the next source.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony != null) {
                deviceId = mTelephony.getDeviceId();
                if (!isBlankSpace(deviceId)) {
                    return deviceId;
                }
                deviceId = mTelephony.getSubscriberId();
                if (!isBlankSpace(deviceId)) {
                    return deviceId;
                }
            }
        } catch (Exception e) {
        }

        // The value read here is returned as it is, so the result can still be null or blank.
        try {
            // Fall back to the Android ID
            deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            isBlankSpace(deviceId);
        } catch (Exception e) {
        }

        return deviceId;
    }

    public static String getDeviceType() {
        // Manufacturer "Maker" and model "Model A" give android_maker_model_a; only spaces are
        // replaced.
        return (ANDROID + "_" + Build.MANUFACTURER + "_" + Build.MODEL).toLowerCase(Locale.US).replace(" ", "_");
    }

    /**
     * Returns null for a null context or when the Wi-Fi service or its connection info is absent;
     * exceptions from the service are not caught here.
     */
    public static String getMac(Context context) {
        if (context == null) {
            return null;
        }
        String mac = null;
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); // 获取WIFI服务
        if (wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
            }
        }
        return mac;
    }

    public static String getClientId(Context context) {
        String clientId = getMac(context);
        // A null MAC or this fixed address sends the lookup to getDeviceId instead.
        if (clientId == null || clientId.equals("02:00:00:00:00:00")) {
            clientId = getDeviceId(context);
        }
        return clientId;
    }

    /**
     * Never returns null: an empty name and any exception, including a null TelephonyManager, give
     * "unknown".
     */
    public static String getPhoneProviderName(Context context) {
        String result = UNKNOWN;
        try {
            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = mTelephony.getSimOperatorName();
            if (TextUtils.isEmpty(result)) {
                result = UNKNOWN;
            }
        } catch (Exception e) {
            result = UNKNOWN;
        }
        return result;
    }

    private static boolean isBlankSpace(String input) {
        // Whitespace-only strings count as blank.
        return input == null || input.trim().length() == 0;
    }

}
