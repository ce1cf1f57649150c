/* Stands in for the video-heartbeat SDK's missing part: the plugin host's delegate (the host takes it but calls nothing on it). */
package com.adobe.config;

public class PluginHostDelegate {
}
