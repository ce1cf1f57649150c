/*
 * Provides helpers for QoS reporting: they fill common tracking parameters (network type, session
 * ID and a transformed userId), keep a session ID and a reset mark in the app's private
 * SharedPreferences, and detect first launch. A session ID is the wall-clock time in seconds at
 * which it was made. getSessionID replaces the ID once 30 minutes of uptime have passed since a
 * reset mark that resetSessionIfNeeded has left in place. The nested class fixes the two log tags
 * used for parameter checks.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLTrackerUtil;

import java.util.Map;

class QoSUtil {

    private static final String UNKNOWN = "unknown";
    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_CARRIER = "carrier";
    private static final String KEY_SESSION_ID = "com.garlavo.android.tracking.qos.key.session_id";
    private static final String KEY_RESET_SESSION = "com.garlavo.android.tracking.qos.key.session_reset";
    private static final String KEY_FIRST_LAUNCH = "com.garlavo.android.tracking.qos.key.app_version";
    /**
     * 30 minutes in milliseconds, compared against differences in uptime.
     */
    private static final long SESSION_INVALID_DURATION = 30 * 60 * 1000;

    public static void initTrackingParameters(final Context context, NLTrackingBasicParams parameters) {
        if (parameters != null) {
            parameters.put("_networkType", getNetworkType(context));
            parameters.put("_sessionID", getSessionID(context, false));

            // A userId present in the parameters is rewritten, with each character turned into its
            // shifted code in hex and the codes joined by "-"; an empty userId is set to null.
            Object tempUserIDObj = parameters.get("userId");
            if(tempUserIDObj != null) {
                String originalUserID = (String) tempUserIDObj;
                if (!TextUtils.isEmpty(originalUserID)) {
                    String encryptedUserID = "";
                    int strLength = originalUserID.length();
                    encryptedUserID += QoSUtil.fromCharToHexString(originalUserID.charAt(0), 0);
                    for (int i = 1; i < strLength; i++) {
                        encryptedUserID += "-" + fromCharToHexString(originalUserID.charAt(i), i);
                    }
                    parameters.put("userId", encryptedUserID);
                } else {
                    // Cleared in the caller's own parameters; a null value is not sent.
                    parameters.put("userId", (String) null);
                }
            }
        }
    }

    /**
     * Storing null removes the saved ID, so the next getSessionID makes a new one.
     */
    public static void clearSession(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sp.edit().putString(KEY_SESSION_ID, null).apply();
        }
    }

    /**
     * With init, the current uptime is stored as the reset mark. Otherwise a mark less than 30
     * minutes old is cancelled by setting it to -1, so getSessionID keeps the current ID, while an
     * older mark stays and lets the next getSessionID replace the ID.
     */
    public static void resetSessionIfNeeded(Context context, boolean init) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (init) {
                editor.putLong(KEY_RESET_SESSION, SystemClock.uptimeMillis());
            } else {
                long lastTime = sp.getLong(KEY_RESET_SESSION, -1);
                if (SystemClock.uptimeMillis() - lastTime < SESSION_INVALID_DURATION) {
                    editor.putLong(KEY_RESET_SESSION, -1);
                }

            }
            editor.apply();
        }
    }

    /**
     * Returns the stored ID, making one from the current time in seconds when none exists or when
     * reset is true. A positive reset mark at least 30 minutes of uptime old replaces the ID and
     * clears the mark. Returns null when there is no context.
     */
    public static String getSessionID(Context context, boolean reset) {
        String sessionID = null;

        if (context != null) {
            if (reset) {
                clearSession(context);
            }
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sessionID = sp.getString(KEY_SESSION_ID, null);
            if (TextUtils.isEmpty(sessionID)) {
                sessionID = String.valueOf(System.currentTimeMillis() / 1000);
                sp.edit().putString(KEY_SESSION_ID, sessionID).apply();
            } else {
                long last = sp.getLong(KEY_RESET_SESSION, -1);
                if (last > 0) {
                    long spend = SystemClock.uptimeMillis() - last;
                    if (spend >= SESSION_INVALID_DURATION) {
                        Long newTime = System.currentTimeMillis() / 1000;
                        sessionID = String.valueOf(newTime);
                        sp.edit().putString(KEY_SESSION_ID, sessionID)
                                .putLong(KEY_RESET_SESSION, -1).apply();
                    }
                }

            }
        }
        return sessionID;
    }

    /**
     * Any active network that is not Wi-Fi counts as carrier; no active network, or no context,
     * gives unknown.
     */
    public static String getNetworkType(Context context) {
        String result;
        if (context == null) {
            result = UNKNOWN;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            result = info != null ? (info.getType() == ConnectivityManager.TYPE_WIFI ?
                    NETWORK_WIFI : NETWORK_CARRIER)
                    : UNKNOWN;
        }
        return result;
    }

    /**
     * Returns true only for the first call that finds no stored marker, and that call stores one,
     * so later calls return false.
     */
    public static boolean isApplicationFirstLaunch(Context context) {
        boolean resurt = false;
        if (context != null ) {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String _versionName = sp.getString(KEY_FIRST_LAUNCH, null);
            if (TextUtils.isEmpty(_versionName)) {
                resurt = true;
                sp.edit().putString(KEY_FIRST_LAUNCH, "launched").apply();
            }
        }

        return resurt;
    }

    /**
     * Shifts the character code by index - 13 + index % 3 and returns the result in lowercase hex.
     * Example: 'A' (65) at index 4 gives 65 - 13 + 4 + 1 = 57, written as "39".
     */
    private static String fromCharToHexString(char c, int index) {
        int asciiOfC = (int) c;
        int quotient = index % 3;
        int transformedCode = asciiOfC - 13 + index + quotient;

        String hexString = Integer.toHexString(transformedCode);
        return hexString;
    }

    /**
     * Supplies fixed event and media log tags to the inherited checkParamsMapValid overloads.
     */
    static class QoSParamUtil extends NLTrackerUtil.NLTrackerParamUtil {

        private static final String TAG_EVENT = "QoS_Tracker";
        private static final String TAG_MEDIA = "QoS_MediaTracker";

        static boolean checkParamsMapValid(Map<String, String> result, NLTrackingBasicParams params) {
            return checkParamsMapValid(TAG_EVENT, TAG_MEDIA, result, params);
        }

        static boolean checkParamsMapValid(Map<String, String> result, Map<String, Object> params) {
            return checkParamsMapValid(TAG_EVENT, TAG_MEDIA, result, params);
        }
    }
}
