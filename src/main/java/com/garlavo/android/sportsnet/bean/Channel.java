/*
 * Holds the channel paths parsed from JSON and returns the live path that matches the device type.
 */
package com.garlavo.android.sportsnet.bean;

import android.content.Context;

import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

public class Channel implements CommonParser.IJSONObject {
    /**
     * All four fields are filled by the AutoFill reflection parser from the same "channel247"
     * path, each under its own field name.
     */
    @AutoFill(path = "channel247")
    private String ipad;

    @AutoFill(path = "channel247")
    private String iphone;

    @AutoFill(path = "channel247")
    private String android;

    @AutoFill(path = "channel247")
    private String androidtab;

    public String getIpad() {
        return ipad;
    }

    public String getIphone() {
        return iphone;
    }

    public String getAndroid() {
        return android;
    }

    public String getAndroidtab() {
        return androidtab;
    }

    public String getLivePath(Context context) {
        // Tablets and any other non-phone devices get androidtab; the iOS fields are never used
        // here.
        return DeviceUtil.isPhone(context) ? android : androidtab;
    }
}
