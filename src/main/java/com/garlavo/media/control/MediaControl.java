package com.garlavo.media.control;

import com.garlavo.media.core.DataType;

import java.util.Map;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public interface MediaControl {
    MediaRequest getMediaRequest();
    boolean isLive();
    boolean isFullScreen();
    boolean isPlaying();
    int getDropFrameCount();
    long getCurrentPosition();
    long getDuration();
    DataType.IdBitrate getCurrentBitrate();
    MediaConfigurator getConfigurator();
    Map<String, String> getCodecInformation();
    String getMultiCDNBytesString();
    long getBandwidth();
    MediaError getLastError();
}
