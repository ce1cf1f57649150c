package com.garlavo.android.tracking.core.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A channel's guide with the server time it was read at. The offset is the time passed since, so
 * server time plus offset is the server's current time.
 */
public class EpgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Epg> mEpgList;
    private final long mServerTime;
    private final long mCreatedAt = System.currentTimeMillis();

    /**
     * epgList must be in time order.
     */
    public EpgInfo(List<Epg> epgList, long serverTime) {
        mEpgList = epgList;
        mServerTime = serverTime;
    }

    public List<Epg> getEpgList() {
        return mEpgList;
    }

    public long getServerTime() {
        return mServerTime;
    }

    public long getOffsetDuration() {
        return System.currentTimeMillis() - mCreatedAt;
    }
}
