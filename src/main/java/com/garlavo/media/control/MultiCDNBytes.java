package com.garlavo.media.control;

/**
 * Bytes loaded so far from one CDN.
 */
public class MultiCDNBytes {

    public final String cdnName;
    public final long bytesLoaded;

    public MultiCDNBytes(String cdnName, long bytesLoaded) {
        this.cdnName = cdnName;
        this.bytesLoaded = bytesLoaded;
    }
}
