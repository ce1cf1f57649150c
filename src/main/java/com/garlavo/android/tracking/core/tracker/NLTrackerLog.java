/*
 * Static logging helper that prefixes every tag with a fixed string and writes to the Android log
 * only while the process-wide debug flag is on, which starts off.
 */
package com.garlavo.android.tracking.core.tracker;

import android.util.Log;

public class NLTrackerLog {
    private static final String TAG = "NLTracking_";
    /**
     * Shared by all callers in the process; setDebugMode affects every later log call from any
     * class.
     */
    private static boolean DEBUG = false;

    public static void setDebugMode(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static boolean isDebugMode() {
        return DEBUG;
    }

    public static void v(String subTag, String msg) {
        if (DEBUG) {
            // The full tag is the prefix plus subTag, e.g. subTag "Tracker" logs under
            // NLTracking_Tracker.
            Log.v(TAG + subTag, msg);
        }
    }

    public static void d(String subTag, String msg) {
        if (DEBUG) {
            Log.d(TAG + subTag, msg);
        }
    }

    public static void i(String subTag, String msg) {
        if (DEBUG) {
            Log.i(TAG + subTag, msg);
        }
    }

    public static void w(String subTag, String msg) {
        if (DEBUG) {
            Log.w(TAG + subTag, msg);
        }
    }

    public static void e(String subTag, String msg) {
        if (DEBUG) {
            Log.e(TAG + subTag, msg);
        }
    }
}
