package com.garlavo.media.control;

/**
 * Player settings the trackers read. A default bandwidth above 0 (bps) means the bitrate was
 * chosen by hand; 0 means the player picks it.
 */
public class MediaConfigurator {

    private final int mDefaultBandwidth;

    public MediaConfigurator(int defaultBandwidth) {
        mDefaultBandwidth = defaultBandwidth;
    }

    public int getDefaultBandwidth() {
        return mDefaultBandwidth;
    }
}
