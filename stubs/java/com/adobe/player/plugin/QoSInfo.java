/* Stands in for the video-heartbeat SDK's missing part: the QoS a PlayerPluginDelegate reports. a bitrate, b fps, c dropped frames, d startup time (s). */
package com.adobe.player.plugin;

public class QoSInfo {
   public Long a;
   public Double b;
   public Long c;
   public Double d;
}
