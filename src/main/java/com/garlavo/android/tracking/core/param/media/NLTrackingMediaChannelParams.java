/*
 * Describes a channel being played, fixing the media type to CHANNEL in both constructors and
 * adding channel fields such as EPG name, DVR window and show time. Setters write through the base
 * map and return this type for chaining.
 */
package com.garlavo.android.tracking.core.param.media;

import com.garlavo.android.tracking.core.bean.EpgInfo;

public class NLTrackingMediaChannelParams extends NLTrackingMediaParams
{
    /**
     * Package-visible so other classes in this package can read the same keys.
     */
    static final String KEY_EPG_NAME = "epgName";
    static final String KEY_DVR_START_TIME = "dvrStartTime";
    static final String KEY_DVR_DURATION = "dvrDuration";
    static final String KEY_EPG_SHOW_TIME = "epgShowTime";
    static final String KEY_EPG_INFO = "epgList";

    private static final long serialVersionUID = 2950114985920955829L;

    public NLTrackingMediaChannelParams()
    {
        super(MEDIA_TYPE_CHANNEL);
    }

    public NLTrackingMediaChannelParams(String id, String name)
    {
        super(MEDIA_TYPE_CHANNEL);
        setId(id);
        setName(name);
    }

    public NLTrackingMediaChannelParams setId(String id)
    {
        put(KEY_ID, id);
        return this;
    }

    public NLTrackingMediaChannelParams setName(String name)
    {
        put(KEY_NAME, name);
        return this;
    }

    public NLTrackingMediaChannelParams setEpgName(String epgName)
    {
        put(KEY_EPG_NAME, epgName);
        return this;
    }

    public NLTrackingMediaChannelParams setDvrStartTime(String dvrStartTime)
    {
        put(KEY_DVR_START_TIME, dvrStartTime);
        return this;
    }

    public NLTrackingMediaChannelParams setDvrDuration(String dvrDuration)
    {
        put(KEY_DVR_DURATION, dvrDuration);
        return this;
    }

    public NLTrackingMediaChannelParams setEpgShowTime(String epgShowTime)
    {
        // putObject stores the string exactly as put(String, String) would.
        putObject(KEY_EPG_SHOW_TIME, epgShowTime);
        return this;
    }

    public NLTrackingMediaChannelParams setEpgInfo(EpgInfo epgInfo)
    {
        // The EpgInfo object is stored as is, so toString and getString on this key depend on its
        // own toString.
        putObject(KEY_EPG_INFO, epgInfo);
        return this;
    }
}
