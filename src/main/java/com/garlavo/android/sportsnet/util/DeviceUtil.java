/*
 * Picks the screen orientation from a boolean resource that reports whether the device is a phone.
 */
package com.garlavo.android.sportsnet.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.garlavo.android.sportsnet.R;

public class DeviceUtil extends com.garlavo.common.util.DeviceUtil {

    public static boolean isPhone(Context context) {
        return context.getResources().getBoolean(R.bool.deviceType);
    }

    public static void setRequestedOrientation(Activity activity) {
        // Phones are locked to portrait. Other devices may rotate between the two landscape sides.
        activity.setRequestedOrientation(isPhone(activity) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

}
