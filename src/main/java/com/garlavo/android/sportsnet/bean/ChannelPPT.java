package com.garlavo.android.sportsnet.bean;

import com.garlavo.common.parser.CommonParser;

/**
 * The live channel's publish point, read from the "pptUrl" feed as JSON with the stream URL
 * directly under the root: {@code {"path":"http://…/live.m3u8"}}.
 */
public class ChannelPPT implements CommonParser.IJSONObject {
    private String path;

    public String getPath() {
        return path;
    }
}
