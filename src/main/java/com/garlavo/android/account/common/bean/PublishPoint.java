package com.garlavo.android.account.common.bean;

/**
 * What a stream URL is asked for: the content id, its type ("game") and the game time type
 * ("live", "dvr" or "archive").
 */
public class PublishPoint {
    private String id;
    private String type;
    private String gt;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getGt() {
        return gt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setGt(String gt) {
        this.gt = gt;
    }
}
