package com.garlavo.theme.skin.bean;

public class SkinInfo {

    /** Download URL of the skin zip. */
    private final String mUrl;

    public SkinInfo(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
