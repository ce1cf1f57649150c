/*
 * Adds the three underscore-prefixed keys for track type, category and action on top of the base
 * map. Every constructor runs through the three-argument form, which calls the setters in order,
 * so all three keys are present in the map even when their values are null.
 */
package com.garlavo.android.tracking.core.param.event;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

public class NLTrackingEventParams extends NLTrackingBasicParams
{
    private static final String KEY_TRACK_TYPE = "_trackType";
    private static final String KEY_TRACK_CATEGORY = "_trackCategory";
    private static final String KEY_TRACK_ACTION = "_trackAction";
    private static final long serialVersionUID = -9001716999060594575L;

    /**
     * Leaves the action key mapped to null, with type EVENT.
     */
    public static NLTrackingEventParams newInstance(String trackCategory)
    {
        return newInstance(trackCategory, null);
    }

    public static NLTrackingEventParams newInstance(String trackCategory, String trackAction)
    {
        return new NLTrackingEventParams(trackCategory, trackAction);
    }

    public NLTrackingEventParams()
    {
        this(null, null);
    }

    public NLTrackingEventParams(String trackCategory, String trackAction)
    {
        this(TYPE_EVENT, trackCategory, trackAction);
    }

    /**
     * The setters called here are overridable; the page subclass overrides them only to return its
     * own type.
     */
    public NLTrackingEventParams(String trackType, String trackCategory, String trackAction)
    {
        setTrackType(trackType);
        setTrackCategory(trackCategory);
        setTrackAction(trackAction);
    }

    public NLTrackingEventParams setTrackType(String trackType)
    {
        put(KEY_TRACK_TYPE, trackType);
        return this;
    }

    public NLTrackingEventParams setTrackCategory(String trackCategory)
    {
        put(KEY_TRACK_CATEGORY, trackCategory);
        return this;
    }

    public NLTrackingEventParams setTrackAction(String trackAction)
    {
        put(KEY_TRACK_ACTION, trackAction);
        return this;
    }
}
