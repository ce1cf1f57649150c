package com.garlavo.android.tracking.core.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One programme of a channel's guide, starting at time (ms).
 */
public class Epg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;
    private final long mTime;

    public Epg(String name, long time) {
        mName = name;
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * The programme name goes under the same key as NLTrackingMediaChannelParams.setEpgName.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("epgName", mName);
        return map;
    }
}
