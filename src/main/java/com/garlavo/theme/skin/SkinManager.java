package com.garlavo.theme.skin;

import com.garlavo.theme.skin.bean.SkinInfo;
import com.garlavo.theme.skin.bean.SkinManagerBuilder;
import com.garlavo.theme.util.ThemeFileUtil;

public class SkinManager {

    /** Null until setSkinManagerBuilder runs; the theme code then uses its default paths. */
    private static SkinManagerBuilder sBuilder;

    public static SkinManagerBuilder getSkinManagerBuilder() {
        return sBuilder;
    }

    public static void setSkinManagerBuilder(SkinManagerBuilder builder) {
        sBuilder = builder;
    }

    /**
     * The zip is named after the last segment of the skin's download URL.
     */
    public static String getZipName(SkinInfo skin) {
        return skin == null ? null : ThemeFileUtil.getZipName(skin.getUrl());
    }
}
