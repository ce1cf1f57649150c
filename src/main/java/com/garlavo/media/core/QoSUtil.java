/*
 * Sorts the device's active network into one of three strings through ConnectivityManager, and
 * reports "unknown" when there is no Context or no active network.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class QoSUtil {

    private QoSUtil() {
    }

    /**
     * "wifi", "carrier" or "unknown", the same values as the tracking QoSUtil reports.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            info = manager.getActiveNetworkInfo();
        }
        if (info == null) {
            return "unknown";
        }
        // Any connected type other than Wi-Fi, such as mobile or Ethernet, counts as "carrier".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "carrier";
    }
}
