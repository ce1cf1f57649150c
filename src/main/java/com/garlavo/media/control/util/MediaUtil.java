package com.garlavo.media.control.util;

import com.garlavo.media.control.MultiCDNBytes;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class MediaUtil {
    public static MultiCDNBytes[] parseMultiCDNBytes(String s) {
        return new MultiCDNBytes[0];
    }
}
