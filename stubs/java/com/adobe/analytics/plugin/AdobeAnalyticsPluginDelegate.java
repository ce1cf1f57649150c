/* Stands in for the video-heartbeat SDK's missing part: the analytics plugin's delegate (the app overrides nothing on it). */
package com.adobe.analytics.plugin;

public class AdobeAnalyticsPluginDelegate {
}
