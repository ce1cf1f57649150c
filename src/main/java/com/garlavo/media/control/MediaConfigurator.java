package com.garlavo.media.control;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class MediaConfigurator {
    public int getDefaultBandwidth() {
        return 0;
    }
}
