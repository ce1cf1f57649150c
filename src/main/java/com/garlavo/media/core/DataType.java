package com.garlavo.media.core;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class DataType {
    public static class IdBitrate {
        public int bitrate;
    }
}
