package com.garlavo.media.control;

import com.garlavo.media.core.DataType;

import java.util.Map;

/**
 * The player as the trackers see it. Times are in milliseconds, bitrates and bandwidth in bits
 * per second; values the player cannot tell are null or 0.
 */
public interface MediaControl {

    MediaRequest getMediaRequest();

    boolean isLive();

    boolean isFullScreen();

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    /**
     * Frames dropped since the media was opened.
     */
    int getDropFrameCount();

    DataType.IdBitrate getCurrentBitrate();

    MediaConfigurator getConfigurator();

    Map<String, String> getCodecInformation();

    /**
     * Bytes loaded per CDN, in the format {@link com.garlavo.media.control.util.MediaUtil} parses.
     */
    String getMultiCDNBytesString();

    long getBandwidth();

    MediaError getLastError();

    interface OnFullScreenChangedListener {
        void onFullScreenChanged(boolean fullScreen);
    }
}
