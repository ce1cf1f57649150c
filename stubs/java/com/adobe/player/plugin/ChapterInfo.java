/* Stands in for the video-heartbeat SDK's missing part: the chapter a PlayerPluginDelegate reports. a name, b length (s), c position, d start time (s). */
package com.adobe.player.plugin;

public class ChapterInfo {
   public String a;
   public Double b;
   public Long c;
   public Double d;
}
