/* Stands in for the video-heartbeat SDK's missing part: the ad break a PlayerPluginDelegate reports. a player name, b name, c position, d start time (s). */
package com.adobe.player.plugin;

public class AdBreakInfo {
   public String a;
   public String b;
   public Long c;
   public Double d;
}
