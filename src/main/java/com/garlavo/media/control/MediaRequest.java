package com.garlavo.media.control;

import java.util.HashMap;
import java.util.Map;

// Interim copy for the tracking branch; the media branch (issue 8) owns this class.
public class MediaRequest {
    private final String mUrl;
    private final int mType;
    private final Map<String, Object> mParams = new HashMap<>();

    public MediaRequest(String url, int type) {
        mUrl = url;
        mType = type;
    }

    public String getDataSource() {
        return mUrl;
    }

    public void putParam(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getParam(String key) {
        return mParams.get(key);
    }
}
