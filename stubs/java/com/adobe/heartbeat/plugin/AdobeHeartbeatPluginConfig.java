/* Stands in for the video-heartbeat SDK's missing part: the heartbeat plugin's configuration: server (host[:port]), publisher, ovp, sdk, ssl. */
package com.adobe.heartbeat.plugin;

import com.adobe.a.a.a.d;

public class AdobeHeartbeatPluginConfig implements d {
   public final String trackingServer;
   public final String publisher;
   public boolean ssl;
   public String ovp;
   public String sdk;
   public boolean debugLogging;

   public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
      this.trackingServer = trackingServer;
      this.publisher = publisher;
   }
}
