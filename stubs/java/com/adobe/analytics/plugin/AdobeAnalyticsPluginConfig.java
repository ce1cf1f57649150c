/* Stands in for the video-heartbeat SDK's missing part: the analytics plugin's configuration. */
package com.adobe.analytics.plugin;

import com.adobe.a.a.a.d;

public class AdobeAnalyticsPluginConfig implements d {
   public String channel;
   public boolean debugLogging;
}
