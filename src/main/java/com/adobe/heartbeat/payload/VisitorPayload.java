/*
 * Holds three visitor ids under realm "user", keyed "id", "aid" and "mid" in the inherited map.
 */
package com.adobe.heartbeat.payload;

public class VisitorPayload extends BasePayload {

    private String visitorId;
    private String analyticsVisitorId;
    private String marketingCloudVisitorId;

    public VisitorPayload() {
        this(null);
    }

    /**
     * The null branch assigns "" directly and records nothing. Copying goes through the setters,
     * so a copy of a fresh instance gets three entries, each with value "".
     */
    public VisitorPayload(VisitorPayload visitorPayload) {
        super("user");

        if (visitorPayload != null) {
            setVisitorId(visitorPayload.getVisitorId());
            setAnalyticsVisitorId(visitorPayload.getAnalyticsVisitorId());
            setMarketingCloudVisitorId(visitorPayload.getMarketingCloudVisitorId());
        } else {
            this.visitorId = "";
            this.analyticsVisitorId = "";
            this.marketingCloudVisitorId = "";
        }
    }

    public String getVisitorId() {
        return visitorId;
    }

    /**
     * Key "id" is also used by PlaybackEventPayload, but the two realms differ: "user" here,
     * "event" there.
     */
    public void setVisitorId(String vid) {
        this.visitorId = vid;
        addField("id", vid, null);
    }

    public String getAnalyticsVisitorId() {
        return analyticsVisitorId;
    }

    public void setAnalyticsVisitorId(String aid) {
        this.analyticsVisitorId = aid;
        addField("aid", aid, null);
    }

    public String getMarketingCloudVisitorId() {
        return marketingCloudVisitorId;
    }

    public void setMarketingCloudVisitorId(String mid) {
        this.marketingCloudVisitorId = mid;
        addField("mid", mid, null);
    }

}
