/* Stands in for the video-heartbeat SDK's missing part: the ad a PlayerPluginDelegate reports. a id, b name, c length (s), d position. */
package com.adobe.player.plugin;

public class AdInfo {
   public String a;
   public String b;
   public Double c;
   public Long d;
}
