package com.garlavo.media.core;

import android.content.Context;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class QoSUtil {
    public static String getNetworkType(Context context) {
        return "unknown";
    }
}
