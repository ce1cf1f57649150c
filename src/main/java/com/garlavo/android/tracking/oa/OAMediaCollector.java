/*
 * Gathers playback figures for each view from a MediaControl and turns them into the flat
 * key/value maps that the OA media tracker reports. Lifecycle calls move an internal status code
 * and record uptime stamps. getTrackingParams then polls the player through collect and builds the
 * report, with _mediaAction chosen by that status. mediaOpened must come first, since before it
 * the status is unknown and reports are empty. A reset snapshots the next report and the CDN byte
 * map, and the following reads return each snapshot once in place of live data.
 */
package com.garlavo.android.tracking.oa;

import android.os.SystemClock;
import android.text.TextUtils;

import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.media.control.MediaConfigurator;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaError;
import com.garlavo.media.control.MultiCDNBytes;
import com.garlavo.media.control.util.MediaUtil;
import com.garlavo.media.core.DataType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class OAMediaCollector {

    private static final String TAG = "OA_MediaCollector";
    /**
     * Divisor for uptime and player milliseconds; integer division truncates to whole seconds.
     */
    private static final long MILL_SEC = 1000;
    /**
     * Divisor applied to the player bitrate and the configured default bandwidth before they are
     * reported.
     */
    private static final int BITRATE_KBPS = 1000;

    //播放器状态码
    private static final int MEDIA_STATUS_UNKNOWN = 0;
    private static final int MEDIA_STATUS_OPEN = 1;
    private static final int MEDIA_STATUS_PLAYING = 2;
    private static final int MEDIA_STATUS_STOP = 3;
    private static final int MEDIA_STATUS_COMPLETE = 4;
    private static final int MEDIA_STATUS_ERROR = 5;
    /**
     * A RESET report carries no _mediaAction. The next prepare keeps the first prepare's
     * timestamp, duration and player info.
     */
    private static final int MEDIA_STATUS_RESET = 6;
    /**
     * PAUSED is entered only from PLAYING and is reported as START.
     */
    private static final int MEDIA_STATUS_PAUSED = 7;

    /**
     * Sequence number of each built report, starting at 0. clear does not reset it, so it keeps
     * counting across opens.
     */
    private int mMsgID = 0;
    private long mOpenMediaTimestamp;
    private long mPrepareMediaTimestamp;
    /**
     * Start of the pause in progress, or 0 when there is none; mPausedDuration sums the finished
     * pauses in milliseconds.
     */
    private long mPausedTimeStamp;
    private long mPausedDuration;

    private int mDropCount;
    /**
     * Cumulative drop count the player gave at the last collect; mDropCount is the increase since
     * then.
     */
    private int mLastDropCount;
    /**
     * Startup seconds set from outside; when nonzero, this value replaces the one computed from
     * the open and prepare stamps.
     */
    private long mStartupTime;
    private String mViewID;

    //which can be objected to get media playing related information.
    private MediaControl mMediaPlayer;
    //every time when the data is need, we use collect to get the latest information;
    private int mCurrentBitrate;
    private long mCurrentPosition;
    private int mDefaultBitrate;
    private int mDuration;

    //current player status
    private int mPlayerStatus;

    //use to cache data when mediaPlayer has reset
    private HashMap<String, Object> mResetMapData;
    private HashMap<String, String> mResetBytesData;

    //flag to indicate player status
    private boolean mBitrateManual;
    private boolean mLiveStream;
    private boolean mFullScreenMode;

    private String mPlayerInfo;
    private String mMultiCDNBytes;

    public OAMediaCollector(MediaControl player) {
        mMediaPlayer = player;
        // Reports stay empty maps until mediaOpened, and no other method sets UNKNOWN again.
        mPlayerStatus = MEDIA_STATUS_UNKNOWN;
        //get default bitrate from configuration, if default bitrate was set manual, then we consider
        //the bitrate was set manual.
        mDefaultBitrate = getDefaultBitrate(player);
        // A configured default bitrate counts as a manual choice until switchBitrate says
        // otherwise.
        mBitrateManual = (mDefaultBitrate > 0);
    }

    public void setStartupTime(long startupTime) {
        mStartupTime = startupTime;
    }

    public void mediaOpened() {
        // clear reads mDefaultBitrate again from the configuration, which getBitrate falls back
        // to. mBitrateManual is left unchanged.
        clear();

        mPlayerStatus = MEDIA_STATUS_OPEN;
        // Each open gets a new random view ID, which tags every report until the next open.
        mViewID = generateViewID();
        mOpenMediaTimestamp = SystemClock.uptimeMillis();

        NLTrackerLog.v(TAG, "mediaOpen at [" + mOpenMediaTimestamp / MILL_SEC + "]");
    }

    public void mediaPrepared() {
        boolean reset = (mPlayerStatus == MEDIA_STATUS_RESET);
        mPlayerStatus = MEDIA_STATUS_PLAYING;

        mLiveStream = mMediaPlayer.isLive();
        // After a reset, the stamp, duration and player info from the earlier prepare are kept, so
        // watched time and startup time span the reset. They are taken fresh only if no prepare
        // has happened since the open.
        if (!reset || mPrepareMediaTimestamp == 0) {
            mPrepareMediaTimestamp = SystemClock.uptimeMillis();
            mDuration = getDuration(mMediaPlayer, mLiveStream);

            mPlayerInfo = getPlayerInfo(mMediaPlayer);

            NLTrackerLog.v(TAG, "mediaPrepared at [" + mPrepareMediaTimestamp / MILL_SEC + "]");
        }

        long startupTime = (mPrepareMediaTimestamp - mOpenMediaTimestamp) / MILL_SEC;
        NLTrackerLog.v(TAG, "mediaStartupTime [" + startupTime + "s]");
        NLTrackerLog.i(TAG, "media type:[" + (mLiveStream ? "live" : "vod") + "]");
    }

    public void mediaComplete() {
        mPlayerStatus = MEDIA_STATUS_COMPLETE;
        NLTrackerLog.v(TAG, "mediaComplete");
    }

    public void mediaRelease() {
        mPlayerStatus = MEDIA_STATUS_STOP;
        NLTrackerLog.v(TAG, "mediaRelease");
    }

    public void mediaError() {
        mPlayerStatus = MEDIA_STATUS_ERROR;
        NLTrackerLog.v(TAG, "mediaError");
    }

    public void mediaReset() {
        // The status is set before the snapshot is taken, so the cached report has no
        // _mediaAction. The next getHashMap adds the action for the status at that time.
        mPlayerStatus = MEDIA_STATUS_RESET;
        NLTrackerLog.v(TAG, "mediaReset");
        //before reset we should cache some data that will be use again.
        mResetMapData = getHashMap();
        mResetBytesData = getCNDBytes();
        // With no previous string stored, the first live CDN read after the cached one reports
        // deltas equal to the full totals.
        mMultiCDNBytes = null;
    }

    public void mediaPaused() {
        // Only a PLAYING status changes here, but every call restamps the pause start, so a
        // repeated pause restarts the period being measured.
        if (mPlayerStatus == MEDIA_STATUS_PLAYING) {
            mPlayerStatus = MEDIA_STATUS_PAUSED;
        }

        //keep every pause period's start time for caculating the paused duration;
        mPausedTimeStamp = SystemClock.uptimeMillis();
        NLTrackerLog.v(TAG, "mediaPaused:[" + mPausedTimeStamp + "]");
    }

    public void mediaResume() {
        if (mPlayerStatus == MEDIA_STATUS_PAUSED) {
            mPlayerStatus = MEDIA_STATUS_PLAYING;

            // A resume without a recorded pause start adds nothing.
            if (mPausedTimeStamp == 0) {
                mPausedTimeStamp = SystemClock.uptimeMillis();
            }

            // Paused at 40 000 ms and resumed at 52 000 ms adds 12 000 to the total.
            mPausedDuration += (SystemClock.uptimeMillis() - mPausedTimeStamp);
            mPausedTimeStamp = 0l;
            NLTrackerLog.v(TAG, "mediaResume:[" + SystemClock.uptimeMillis() + "]" + " [" + mPausedDuration / MILL_SEC + "s]");
        }
    }

    public void switchBitrate(DataType.IdBitrate bitrate) {
        // A null or non-positive bitrate marks switching as automatic.
        mBitrateManual = bitrate != null && bitrate.bitrate > 0;
        NLTrackerLog.v(TAG, "switchBitrate " + (bitrate != null ? bitrate.bitrate / BITRATE_KBPS : ""));
    }

    public void collect() {
        if (mMediaPlayer != null) {
            boolean livestream = mMediaPlayer.isLive();
            // The live flag is refreshed on each poll, because the player may report a different
            // type than it did at prepare.
            if (mLiveStream != livestream) {
                NLTrackerLog.e(TAG, "mMediaPlayer.isLive =[" + livestream + "]");
                mLiveStream = livestream;
            }
            mFullScreenMode = mMediaPlayer.isFullScreen();
            mCurrentBitrate = getBitrate(mMediaPlayer, mDefaultBitrate);
            int dropFrameCount = mMediaPlayer.getDropFrameCount();
            // The drop count is reported as the increase since the last poll, so readings of 30
            // then 42 give 12.
            mDropCount = dropFrameCount - mLastDropCount;
            mLastDropCount = dropFrameCount;

            //drop count went backwards, so restart counting from zero
            if (mDropCount < 0) {
                // A reading of 5 after 42 gives 0 and restarts counting from 0, so a following
                // reading of 8 gives 8.
                mDropCount = 0;
                mLastDropCount = 0;
            }

            // Live position is seconds since prepare; before any prepare it falls back to now,
            // which gives 0.
            long openTimeStamp = mPrepareMediaTimestamp;
            if (openTimeStamp == 0) {
                openTimeStamp = SystemClock.uptimeMillis();
            }

            mCurrentPosition = getCurrentPosition(mMediaPlayer, mLiveStream, openTimeStamp);
        }
    }

    public NLTrackingMediaParams getTrackingParams() {
        NLTrackingMediaParams params = new NLTrackingMediaParams();
        // Each call polls the player, bumps _msgID and uses up any snapshot that a reset cached.
        params.putAll(getHashMap());
        return params;
    }

    //generate data map
    private HashMap<String, Object> getHashMap() {
        HashMap<String, Object> data = null;
        // Before the first open, or without a player, the report is an empty map.
        if (mPlayerStatus != MEDIA_STATUS_UNKNOWN && mMediaPlayer != null) {
            if (mResetMapData != null) {
                // The cached snapshot is returned once and then dropped, so later reports use live
                // data.
                data = new HashMap<String, Object>(mResetMapData);
                mResetMapData = null;
            } else {
                collect();
                data = makeCommonParams();
            }
            switch (mPlayerStatus) {
                case MEDIA_STATUS_PLAYING:
                case MEDIA_STATUS_PAUSED:
                    data.put("_mediaAction", "START");
                    break;
                case MEDIA_STATUS_STOP:
                    data.put("_mediaAction", "QUIT");
                    break;
                case MEDIA_STATUS_COMPLETE:
                    data.put("_mediaAction", "COMPLETE");
                    break;
                case MEDIA_STATUS_ERROR:
                    data.put("_mediaAction", "ERROR");
                    if (mMediaPlayer != null) {
                        MediaError error = mMediaPlayer.getLastError();
                        // Without a recorded error, code "-1" and message "UNKNOWN" are reported.
                        data.put("errorCode", (error != null ? error.extra : "-1"));
                        data.put("errorMsg", (error != null ? error.message : "UNKNOWN"));
                    }
                    break;
                case MEDIA_STATUS_RESET:
                    break;
                default:
                    NLTrackerLog.e(TAG, "mediaPlayStatus is error!");
                    break;
            }
        } else {
            data = new HashMap<String, Object>();
        }

        return data;
    }

    public HashMap<String, String> getCNDBytes() {
        HashMap<String, String> data;
        // Cached CDN bytes are returned once, like the map snapshot, and mMultiCDNBytes stays as
        // the reset left it.
        if (mResetBytesData != null) {
            data = new HashMap<String, String>(mResetBytesData);
            mResetBytesData = null;
        } else {
            data = new HashMap<String, String>();
            String multiCNDBytes = mMediaPlayer.getMultiCDNBytesString();
            if (!TextUtils.isEmpty(multiCNDBytes)) {
                parseCDNBytes(data, multiCNDBytes, mMultiCDNBytes);
            }
            // Stored even when empty, so the next call measures its deltas from this reading.
            mMultiCDNBytes = multiCNDBytes;
        }
        return data;
    }

    //report param
    private HashMap<String, Object> makeCommonParams() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("_viewID", mViewID);
        // Post-increment, so the first report of a collector has _msgID "0".
        data.put("_msgID", String.valueOf(mMsgID++));
        long startupTime = getStartupTime(mPrepareMediaTimestamp, mOpenMediaTimestamp);
        // A startup time set from outside overrides the difference of the stamps.
        if (mStartupTime != 0) {
            startupTime = mStartupTime;
        }
        data.put("_startupTime", String.valueOf(startupTime));
        data.put("_playTime", String.valueOf(mCurrentPosition));
        data.put("_streamLength", String.valueOf(mDuration));
        data.put("_bitrate", String.valueOf(mCurrentBitrate));
        data.put("_dropFrameCount", String.valueOf(mDropCount));
        data.put("streamType", formatStreamType(mLiveStream));
        data.put("_mediaStatus", formatMediaStatus(mLiveStream));
        data.put("_windowMode", formatWindowMode(mFullScreenMode));
        data.put("_switchMethod", (mBitrateManual ? CONST.OA.SWITCH_TYPE_MANUAL : CONST.OA.SWITCH_TYPE_AUTO));
        data.put("player", mPlayerInfo);
        data.put("playerVersion", "6.0225-1");
        data.put("_bandwidth", String.valueOf(mMediaPlayer.getBandwidth()));
        // Watched time is seconds since prepare minus pause time: the accumulated total, and
        // while paused the ongoing pause as well. Prepared at 10 000 ms, now 70 000 ms and paused
        // 15 000 ms gives 45.
        if (mPlayerStatus == MEDIA_STATUS_PAUSED) {
            long tempPausedDuration = 0;
            if (mPausedTimeStamp > 0) {
                tempPausedDuration = SystemClock.uptimeMillis() - mPausedTimeStamp;
            }
            data.put("_watchedTime", (SystemClock.uptimeMillis() - mPrepareMediaTimestamp - mPausedDuration - tempPausedDuration) / MILL_SEC);
        } else {
            data.put("_watchedTime", (SystemClock.uptimeMillis() - mPrepareMediaTimestamp - mPausedDuration) / MILL_SEC);
        }

        return data;
    }

    private void clear() {
        // mBitrateManual, mMsgID, mDuration, mCurrentPosition and mPlayerInfo are not touched here
        // and carry over until overwritten.
        mCurrentBitrate = 0;
        mDefaultBitrate = getDefaultBitrate(mMediaPlayer);
        mOpenMediaTimestamp = 0;
        mPrepareMediaTimestamp = 0;
        mCurrentBitrate = 0;
        mDropCount = 0;
        mLastDropCount = 0;
        mPausedDuration = 0;
        mPausedTimeStamp = 0;
        mStartupTime = 0;
        mMultiCDNBytes = null;
    }

    //Calculate every cnd byte increment
    private static void parseCDNBytes(HashMap<String, String> data, String cdnBytesStr, String oldCDNBytesStr) {
        MultiCDNBytes[] newMultiCDNBytes = MediaUtil.parseMultiCDNBytes(cdnBytesStr);
        MultiCDNBytes[] oldMultiCDNBytes = MediaUtil.parseMultiCDNBytes(oldCDNBytesStr);
        // Builds three parallel lists, joined with '|' in the order of the new reading. A CDN with
        // 100 bytes before and 250 now, plus a new one with 40, gives bytesLoaded "250|40" and
        // bytesLoadedDelta "150|40".
        StringBuilder cdnBuilder = new StringBuilder();
        StringBuilder bytesBuilder = new StringBuilder();
        StringBuilder bytesDeltaBuilder = new StringBuilder();
        long bytesLoaded;
        long tempBytesLoaded;
        for (int i = 0; i < newMultiCDNBytes.length; i++) {
            MultiCDNBytes cdnBytes = newMultiCDNBytes[i];
            bytesLoaded = cdnBytes.bytesLoaded;
            tempBytesLoaded = findCDNBytes(oldMultiCDNBytes, cdnBytes.cdnName);
            cdnBuilder.append(cdnBytes.cdnName);
            bytesBuilder.append(String.valueOf(cdnBytes.bytesLoaded));
            bytesDeltaBuilder.append(String.valueOf(bytesLoaded - tempBytesLoaded));
            if (i < newMultiCDNBytes.length - 1) {
                cdnBuilder.append("|");
                bytesBuilder.append("|");
                bytesDeltaBuilder.append("|");
            }
        }
        data.put("cdnName", cdnBuilder.toString());
        data.put("bytesLoaded", bytesBuilder.toString());
        data.put("bytesLoadedDelta", bytesDeltaBuilder.toString());
    }

    private static long findCDNBytes(MultiCDNBytes[] multiCDNBytes, String cdn) {
        // A CDN not found in the previous reading counts from 0, so its whole total becomes the
        // delta; with repeated names the first match wins.
        if (multiCDNBytes != null) {
            for (MultiCDNBytes multiCDNByte : multiCDNBytes) {
                if (cdn.equals(multiCDNByte.cdnName)) {
                    return multiCDNByte.bytesLoaded;
                }
            }
        }
        return 0;
    }

    private static long getCurrentPosition(MediaControl mediaPlayer, boolean live, long openTimeStamp) {
        // Live position ignores pauses and counts from openTimeStamp, while VOD position comes
        // from the player; both are in whole seconds.
        return live ? (SystemClock.uptimeMillis() - openTimeStamp) / MILL_SEC : mediaPlayer.getCurrentPosition() / MILL_SEC;
    }

    private static long getStartupTime(long prepareTimeStamp, long openTimeStamp) {
        // A prepare at 4 500 ms after an open at 1 000 ms gives 3.
        long startupTime = (prepareTimeStamp - openTimeStamp) / MILL_SEC;
        //log values outside the expected range, and never report a negative startup time
        if (startupTime < 0 || startupTime > 300) {
            NLTrackerLog.e(TAG, "getStartupTime: " + startupTime);
        }
        return Math.max(startupTime, 0);
    }

    private static int getDuration(MediaControl mediaPlayer, boolean live) {
        // Live streams report -1 as their length; VOD length is truncated to whole seconds.
        return live ? -1 : (int) (mediaPlayer.getDuration() / MILL_SEC);
    }

    private static int getBitrate(MediaControl mediaPlayer, int defaultBitrate) {
        DataType.IdBitrate iBitrate = mediaPlayer.getCurrentBitrate();
        // Without a current bitrate from the player, the configured default is reported.
        return iBitrate != null ? iBitrate.bitrate / BITRATE_KBPS : defaultBitrate;
    }

    private static int getDefaultBitrate(MediaControl mediaPlayer) {
        if (mediaPlayer != null) {
            MediaConfigurator config = mediaPlayer.getConfigurator();
            if (config != null) {
                // Returns 0 when there is no player or configurator, which also makes the
                // constructor treat switching as automatic.
                return config.getDefaultBandwidth() / BITRATE_KBPS;
            }
        }
        return 0;
    }

    private static String getPlayerInfo(MediaControl mediaPlayer) {
        if (mediaPlayer != null) {
            Map<String, String> info = mediaPlayer.getCodecInformation();
            if (info != null) {
                // Codec information is reported as the map's text form, or as "UNKNOWN" when the
                // player gives none.
                return info.toString();
            }
        }
        return "UNKNOWN";
    }

    public static String generateViewID() {
        return UUID.randomUUID().toString();
    }

    public static String formatWindowMode(boolean fullscreen) {
        return fullscreen ? "fullscreen" : "normal";

    }

    public static String formatStreamType(boolean live) {
        return String.valueOf(live ? CONST.OA.STREAM_TYPE_LIVE : CONST.OA.STREAM_TYPE_VOD);
    }

    public static String formatMediaStatus(boolean live) {
        return String.valueOf(live ? "LIVE" : "VOD");
    }
}
