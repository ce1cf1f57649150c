package com.garlavo.media.control;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class MediaError {
    public int what;
    public int extra;
    public String message;
}
