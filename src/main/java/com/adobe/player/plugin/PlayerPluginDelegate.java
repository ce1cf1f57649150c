package com.adobe.player.plugin;

/**
 * Supplies video, ad break, ad, chapter and QoS data to the player plugin.
 * getVideoInfo() must be overridden; the other getters return null by default.
 */
public class PlayerPluginDelegate
{
    public PlayerPluginDelegate()
    {
    }

    /**
     * Throws IllegalAccessError unless overridden; every video.* lookup and each clock tick call
     * it.
     */
    public VideoInfo getVideoInfo()
    {
        throw new IllegalAccessError("Implementation error: Method must be overridden.");
    }

    public AdBreakInfo getAdBreakInfo()
    {
        return null;
    }

    public AdInfo getAdInfo()
    {
        return null;
    }

    public ChapterInfo getChapterInfo()
    {
        return null;
    }

    public QoSInfo getQoSInfo()
    {
        return null;
    }
}
