package com.adobe.player.plugin;

import com.adobe.a.a.a.d;

/**
 * <b>VideoPlayerPluginConfig: </b>
 * Data structure representing the configuration data for <b>VideoPlayerPlugin</b>.
 *
 */
public class VideoPlayerPluginConfig implements d
{
    /**
     * Whether debug logging is turned on.
     * By default DEBUG logging is turned off.
     */
    public boolean debugLogging = false;

    /**
     * Default constructor.
     */
    public VideoPlayerPluginConfig() {}
}
