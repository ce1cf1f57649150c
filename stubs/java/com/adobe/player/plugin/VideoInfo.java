/* Stands in for the video-heartbeat SDK's missing part: the video a PlayerPluginDelegate reports. a player name, b id, c name, d length (s), e playhead (s), f stream type, g resumed. */
package com.adobe.player.plugin;

public class VideoInfo {
   public String a;
   public String b;
   public String c;
   public Double d;
   public Double e;
   public String f;
   public boolean g;
}
