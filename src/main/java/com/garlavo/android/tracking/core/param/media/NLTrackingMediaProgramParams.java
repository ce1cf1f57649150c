/*
 * Describes a program being played, with media type PROGRAM set by both constructors and fields
 * for live status, begin and release dates and a trailer flag held as a string.
 */
package com.garlavo.android.tracking.core.param.media;

public class NLTrackingMediaProgramParams extends NLTrackingMediaParams
{
    static final String KEY_LIVE_STATUS = "liveStatus";
    static final String KEY_BEGIN_DATE = "beginDateTime";
    static final String KEY_RELEASE_DATE = "releaseDate";
    static final String KEY_IS_TRAILER = "isTrailer";

    private static final long serialVersionUID = 3581861770921137153L;

    public NLTrackingMediaProgramParams()
    {
        super(MEDIA_TYPE_PROGRAM);
    }

    public NLTrackingMediaProgramParams(String id, String name)
    {
        super(MEDIA_TYPE_PROGRAM);
        setId(id);
        setName(name);
    }

    public NLTrackingMediaProgramParams setId(String id)
    {
        put(KEY_ID, id);
        return this;
    }

    public NLTrackingMediaProgramParams setName(String name)
    {
        put(KEY_NAME, name);
        return this;
    }

    public NLTrackingMediaProgramParams setLiveStatus(STATUS liveStatus)
    {
        // Stores the enum's int code, so DVR is stored as 2; a null liveStatus throws
        // NullPointerException here.
        put(KEY_LIVE_STATUS, liveStatus.status);
        return this;
    }

    public NLTrackingMediaProgramParams setBeginDate(String beginDateTime)
    {
        put(KEY_BEGIN_DATE, beginDateTime);
        return this;
    }

    public NLTrackingMediaProgramParams setReleaseDate(String releaseDate)
    {
        put(KEY_RELEASE_DATE, releaseDate);
        return this;
    }

    /**
     * Takes a string, so the stored value is whatever text the caller passes rather than a
     * boolean.
     */
    public NLTrackingMediaProgramParams setIsTrailer(String isTrailer)
    {
        put(KEY_IS_TRAILER, isTrailer);
        return this;
    }
}
