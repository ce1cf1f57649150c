/*
 * Writes info-level messages under the "THEME" tag, but only when logging is enabled and the
 * message is non-empty. getNeedLog decides once: a value set through setNeedLog wins. Otherwise
 * the SkinManagerBuilder's setting is read on first use, or false is taken when there is no
 * builder, and that value is kept.
 */
package com.garlavo.theme.util;

import android.content.res.Resources;
import android.util.Log;

import com.garlavo.theme.skin.SkinManager;
import com.garlavo.theme.skin.bean.SkinManagerBuilder;

public class ThemeLog {

    public static final String S_LOG_TAG = "THEME";

    public static Boolean isNeedLog;

    public static void i(String info) {
        if (getNeedLog() && info != null && info.toString().length() > 0)
            Log.i(S_LOG_TAG, info);
    }

    public static void i(String className, String info) {
        i("[" + className + "]" + info);
    }

    public static String idToHex(Resources res, int id) {
        // Example: id 0x7f020001 gives its resource name followed by "(#0x7f020001)".
        return res.getResourceName(id) + "(#0x" + Integer.toHexString(id) + ")";
    }

    public static String colorToHex(int id) {
        return "#0x" + Integer.toHexString(id);
    }

    public static void setNeedLog(boolean isNeed) {
        isNeedLog = isNeed;
    }

    private static boolean getNeedLog() {
        if (isNeedLog == null) {
            SkinManagerBuilder builder = SkinManager.getSkinManagerBuilder();
            if (builder != null) isNeedLog = builder.isNeedLog();
            else isNeedLog = false;
        }
        return isNeedLog;
    }

}
