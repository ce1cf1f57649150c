/*
 * Specializes event parameters for page views by defaulting the type to PAGE and adding a page
 * name. The setters are overridden only to narrow their return type, so chained calls can still
 * reach setPageName.
 */
package com.garlavo.android.tracking.core.param.event;

public class NLTrackingPageParams extends NLTrackingEventParams
{
    private static final String KEY_PAGE_NAME = "pageName";
    private static final long serialVersionUID = -7057550715155726691L;

    public static NLTrackingPageParams newInstance(String action, String pageName)
    {
        return newInstance(null, action, pageName);
    }

    /**
     * Uses type PAGE; the two-argument form above passes a null category.
     */
    public static NLTrackingPageParams newInstance(String category, String action, String pageName)
    {
        NLTrackingPageParams pageParams = new NLTrackingPageParams(TYPE_PAGE, category, action);
        pageParams.setPageName(pageName);
        return pageParams;
    }

    public NLTrackingPageParams()
    {
        this(null, null);
    }

    public NLTrackingPageParams(String trackCategory, String trackAction)
    {
        this(TYPE_PAGE, trackCategory, trackAction);
    }

    /**
     * The implicit super() first runs the parent's no-argument path, setting type EVENT with null
     * category and action; these three calls then overwrite all of them.
     */
    public NLTrackingPageParams(String trackType, String trackCategory, String trackAction)
    {
        setTrackType(trackType);
        setTrackCategory(trackCategory);
        setTrackAction(trackAction);
    }

    @Override
    public NLTrackingPageParams setTrackType(String trackType)
    {
        super.setTrackType(trackType);
        return this;
    }

    @Override
    public NLTrackingPageParams setTrackCategory(String trackCategory)
    {
        super.setTrackCategory(trackCategory);
        return this;
    }

    @Override
    public NLTrackingPageParams setTrackAction(String trackAction)
    {
        super.setTrackAction(trackAction);
        return this;
    }

    public NLTrackingPageParams setPageName(String pageName)
    {
        put(KEY_PAGE_NAME, pageName);
        return this;
    }

}
