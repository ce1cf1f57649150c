package com.garlavo.theme.skin.util;

import android.content.res.ColorStateList;

import java.util.HashMap;

public class ColorUtil {

    /** Colours read from the installed skin, by short path such as "/color/text_main". */
    private static final HashMap<String, ColorStateList> sColorCache = new HashMap<String, ColorStateList>();

    /** Forgets the colours of the skin that was installed. */
    public static void resetColorUtil() {
        synchronized (sColorCache) {
            sColorCache.clear();
        }
    }
}
