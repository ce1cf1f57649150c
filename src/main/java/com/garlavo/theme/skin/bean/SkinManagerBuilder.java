/*
 * Holds the download folder, install folder and logging switch that SkinManager keeps for the
 * theme code; all three are fixed at construction and each getter returns its constructor
 * argument.
 */
package com.garlavo.theme.skin.bean;

import java.io.File;

/**
 * Overrides for the theme code: a null path keeps the default location.
 */
public class SkinManagerBuilder {

    private final File mDownloadPath;
    private final File mInstallPath;
    private final boolean mNeedLog;

    public SkinManagerBuilder(File downloadPath, File installPath, boolean needLog) {
        mDownloadPath = downloadPath;
        mInstallPath = installPath;
        mNeedLog = needLog;
    }

    public File getDownloadPath() {
        return mDownloadPath;
    }

    public File getInstallPath() {
        return mInstallPath;
    }

    public boolean isNeedLog() {
        return mNeedLog;
    }
}
