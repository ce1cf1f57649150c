/* Stands in for the video-heartbeat SDK's missing part: the heartbeat plugin's delegate (the app overrides nothing on it). */
package com.adobe.heartbeat.plugin;

public class AdobeHeartbeatPluginDelegate {
}
