package com.garlavo.media.control;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class MultiCDNBytes {
    public String cdnName;
    public long bytesLoaded;
}
