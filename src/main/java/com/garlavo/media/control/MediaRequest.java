package com.garlavo.media.control;

import java.util.HashMap;
import java.util.Map;

/**
 * What to play: the stream URL and its type, 1 on demand or 2 live, with any parameters the
 * caller attaches for the trackers.
 */
public class MediaRequest {

    private static final int TYPE_LIVE = 2;

    private final String mUrl;
    private final int mType;
    private final Map<String, Object> mParams = new HashMap<String, Object>();

    public MediaRequest(String url, int type) {
        mUrl = url;
        mType = type;
    }

    public void putParam(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getParam(String key) {
        return mParams.get(key);
    }

    public String getDataSource() {
        return mUrl;
    }

    public boolean isLive() {
        return mType == TYPE_LIVE;
    }
}
