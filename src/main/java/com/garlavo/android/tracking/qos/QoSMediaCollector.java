/*
 * Tracks the quality-of-service state of one media playback and turns it into flat key/value maps
 * for reporting. Lifecycle callbacks such as open, prepare, pause, resume, reset, complete,
 * release and error move an integer status and record uptime timestamps. getHashMap then polls the
 * player through collect and builds a snapshot whose _mediaAction follows that status. getCNDBytes
 * reports the bytes loaded per CDN and the change since its previous call. mediaReset takes a
 * snapshot of both maps, so the next call to each getter returns the pre-reset data once before
 * live polling resumes.
 */
package com.garlavo.android.tracking.qos;

import android.os.SystemClock;
import android.text.TextUtils;

import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.media.control.MediaConfigurator;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaError;
import com.garlavo.media.control.MultiCDNBytes;
import com.garlavo.media.control.util.MediaUtil;
import com.garlavo.media.core.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class QoSMediaCollector {

    private static final String TAG = "QoS_MediaCollector";

    private static final String SWITCH_TYPE_AUTO = "0";
    private static final String SWITCH_TYPE_MANUAL = "1";
    private static final String MEDIA_STATUS_LIVE = "LIVE";
    private static final String MEDIA_STATUS_VOD = "VOD";

    private static final int MEDIA_STATUS_UNKNOWN = 0;
    private static final int MEDIA_STATUS_OPEN = 1;
    private static final int MEDIA_STATUS_PLAYING = 2;
    private static final int MEDIA_STATUS_STOP = 3;
    private static final int MEDIA_STATUS_COMPLETE = 4;
    private static final int MEDIA_STATUS_ERROR = 5;
    private static final int MEDIA_STATUS_RESET = 6;
    private static final int MEDIA_STATUS_PAUSED = 7;
    private static final int STREAM_TYPE_LIVE = 0;
    private static final int STREAM_TYPE_VOD = 1;
    private static final int BITRATE_KBPS = 1000;
    private static final String WINDOWS_MODE_FULLSCREEN = "fullscreen";
    private static final String WINDOWS_MODE_NORMAL = "normal";

    private static final long MILL_SEC = 1000;
    public static final String SEPERATOR_DATA = "|";

    /**
     * Live maps to "0" and VOD to "1"; this numeric form is sent as streamType.
     */
    public static String formatStreamType(boolean isLiveMedia) {
        return String.valueOf(isLiveMedia ? STREAM_TYPE_LIVE : STREAM_TYPE_VOD);
    }

    /**
     * Unlike formatStreamType this yields text labels, which are sent as _mediaStatus.
     */
    public static String formatMediaStatus(boolean isLiveMedia) {
        return isLiveMedia ? MEDIA_STATUS_LIVE : MEDIA_STATUS_VOD;
    }

    /**
     * A manual switch is reported as "1" and an automatic one as "0"; the value is sent as
     * _switchMethod.
     */
    static String formatSwitchType(boolean isManual) {
        return isManual ? SWITCH_TYPE_MANUAL : SWITCH_TYPE_AUTO;
    }

    public static String formatWindowMode(boolean isFullScreen) {
        return isFullScreen ? WINDOWS_MODE_FULLSCREEN : WINDOWS_MODE_NORMAL;
    }

    /**
     * Playback position in whole seconds, refreshed by collect.
     */
    private long mCurrentPosition;
    /**
     * Length in whole seconds for VOD, or -1 for a live stream.
     */
    private int mDuration;
    // stored as kbps
    private int mDefaultBitrate;
    // stored as kbps
    private int mCurrentBitrate;
    /**
     * Holds one of the MEDIA_STATUS_* int codes; it stays UNKNOWN until mediaOpened, and while
     * UNKNOWN getHashMap returns an error map.
     */
    private int mPlayerStatus;
    /**
     * A random UUID made on each mediaOpened, so every report of one playback shares it.
     */
    private String mViewID;
    /**
     * Uptime millis at open and at prepare; their difference gives the startup time, and zero
     * means the value is not yet set.
     */
    private long mOpenMediaTimestamp;
    private long mPrepareMediaTimestamp;
    private MediaControl mMediaPlayer;
    /**
     * Incremented for every freshly built map, giving _msgID a running count; clear does not reset
     * it.
     */
    private int mMsgID;
    private boolean mLiveStream;
    /**
     * True when a manual bitrate applies; it is set from a positive configured default and again
     * by each switchBitrate.
     */
    private boolean mBitrateManual;
    private boolean mFullScreenMode;
    /**
     * Uptime when the current pause began, or zero when no pause is open; mPausedDuration sums
     * finished pauses in millis.
     */
    private long mPausedTimeStamp;
    private long mPausedDuration;
    /**
     * Dropped frames since the previous collect; mLastDropCount holds the player's running total
     * as of that call.
     */
    private int mDropCount;
    private int mLastDropCount;
    private String mPlayerInfo;
    /**
     * Raw CDN bytes string from the previous live getCNDBytes read, used as the baseline for the
     * deltas.
     */
    private String mMultiCDNBytes;
    /**
     * Buffer times queued by trackOnBufferTime until the next freshly built map sends them and
     * empties the list.
     */
    private List<Long> mBufferList;

    /**
     * Snapshots taken by mediaReset; each one is handed out by the next call to its getter and
     * then cleared.
     */
    private HashMap<String, Object> mResetMapData;
    private HashMap<String, String> mResetBytesData;

    /**
     * A positive default bandwidth from the player's configurator marks the bitrate as manually
     * chosen from the start.
     */
    public QoSMediaCollector(MediaControl mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mPlayerStatus = MEDIA_STATUS_UNKNOWN;
        mDefaultBitrate = getDefaultBitrate(mediaPlayer);
        mBitrateManual = mDefaultBitrate > 0;
        mBufferList = new ArrayList<>();
    }

    /**
     * Starts a new playback view: clear wipes the timing, drop, pause, CDN and buffer state of the
     * previous view before the new ID and open time are set.
     */
    public synchronized void mediaOpened() {
        clear();
        mPlayerStatus = MEDIA_STATUS_OPEN;
        mViewID = UUID.randomUUID().toString();
        mOpenMediaTimestamp = SystemClock.uptimeMillis();
        NLTrackerLog.i(TAG, "mediaOpen at [" + mOpenMediaTimestamp / MILL_SEC + "]");
    }

    public synchronized void mediaPrepared() {
        boolean isReset = mPlayerStatus == MEDIA_STATUS_RESET;
        mPlayerStatus = MEDIA_STATUS_PLAYING;
        mLiveStream = mMediaPlayer.isLive();
        // After a reset, the earlier prepare time, duration and player info are kept, so startup
        // and watched time still measure from the first prepare; they are retaken only when no
        // prepare time exists yet.
        if (!isReset || mPrepareMediaTimestamp == 0) {
            mPrepareMediaTimestamp = SystemClock.uptimeMillis();
            mDuration = getDuration(mMediaPlayer, mLiveStream);
            mPlayerInfo = getPlayerInfo(mMediaPlayer);
            NLTrackerLog.i(TAG, "mediaPrepared at [" + mPrepareMediaTimestamp / MILL_SEC + "]");
        }
        // Example: an open at 10000 ms and a prepare at 13500 ms log a startup of 3 s, because
        // integer division truncates.
        long startupTime = (mPrepareMediaTimestamp - mOpenMediaTimestamp) / MILL_SEC;
        NLTrackerLog.i(TAG, "mediaStartupTime [" + startupTime + "s]");
        NLTrackerLog.i(TAG, "media type:[" + (mLiveStream ? "live" : "vod") + "]");
    }

    public synchronized void mediaComplete() {
        mPlayerStatus = MEDIA_STATUS_COMPLETE;
        NLTrackerLog.i(TAG, "mediaComplete");
    }

    public synchronized void mediaRelease() {
        mPlayerStatus = MEDIA_STATUS_STOP;
        NLTrackerLog.i(TAG, "mediaRelease");
    }

    public synchronized void mediaError() {
        mPlayerStatus = MEDIA_STATUS_ERROR;
        NLTrackerLog.i(TAG, "mediaError");
    }

    public synchronized void mediaReset() {
        mPlayerStatus = MEDIA_STATUS_RESET;
        NLTrackerLog.i(TAG, "mediaReset");
        // The status is set to RESET first, so the snapshot map gets no _mediaAction; building it
        // also runs collect, uses up a _msgID and drains the buffer list.
        mResetMapData = getHashMap();
        mResetBytesData = getCNDBytes();
        // Clearing the baseline leaves the next live CDN reading with no earlier string to
        // subtract from.
        mMultiCDNBytes = null;
    }

    /**
     * The status moves to PAUSED only from PLAYING, but the pause timestamp is taken in any state.
     */
    public synchronized void mediaPaused() {
        if (mPlayerStatus == MEDIA_STATUS_PLAYING) {
            mPlayerStatus = MEDIA_STATUS_PAUSED;
        }
        mPausedTimeStamp = SystemClock.uptimeMillis();
        NLTrackerLog.i(TAG, "mediaPaused:[" + mPausedTimeStamp + "]");
    }

    public synchronized void mediaResume() {
        // Paused time is counted only when the status is PAUSED; a missing pause timestamp is set
        // to now, which adds zero. Example: a pause at 20000 ms and a resume at 26000 ms add 6000
        // ms to mPausedDuration.
        if (mPlayerStatus == MEDIA_STATUS_PAUSED) {
            mPlayerStatus = MEDIA_STATUS_PLAYING;
            if (mPausedTimeStamp == 0) {
                mPausedTimeStamp = SystemClock.uptimeMillis();
            }
            mPausedDuration += (SystemClock.uptimeMillis() - mPausedTimeStamp);
            mPausedTimeStamp = 0;
            NLTrackerLog.i(TAG, "mediaResume:[" + SystemClock.uptimeMillis() + "] [" + mPausedDuration / MILL_SEC + "s]");
        }
    }

    public synchronized void switchBitrate(DataType.IdBitrate idBitrate) {
        // A null or non-positive bitrate marks the switch as automatic.
        mBitrateManual = idBitrate != null && idBitrate.bitrate > 0;
        NLTrackerLog.i(TAG, "switchBitrate " + (idBitrate != null ? idBitrate.bitrate / BITRATE_KBPS : ""));
    }

    /**
     * Entries stay queued until makeCommonParams joins them into _bufferTime.
     */
    public synchronized void trackOnBufferTime(long bufferTime) {
        mBufferList.add(bufferTime);
        NLTrackerLog.v(TAG, "trackOnBufferTime " + bufferTime);
    }

    /**
     * Refreshes the live flag, full-screen mode, bitrate, drop count and position from the player.
     * Example: drop totals of 40 and then 55 give 15, while a falling total such as 55 and then 10
     * gives 0 and resets the baseline to 0, so the next reading counts the player's whole total.
     */
    public void collect() {
        if (mMediaPlayer != null) {
            boolean isLive = mMediaPlayer.isLive();
            if (mLiveStream != isLive) {
                NLTrackerLog.e(TAG, "mMediaPlayer.isLive =[" + isLive + "]");
                mLiveStream = isLive;
            }
            mFullScreenMode = mMediaPlayer.isFullScreen();
            // Falls back to the configured default in kbps when the player reports no current
            // bitrate.
            mCurrentBitrate = getBitrate(mMediaPlayer, mDefaultBitrate);
            int cur = mMediaPlayer.getDropFrameCount();
            mDropCount = cur - mLastDropCount;
            mLastDropCount = cur;
            if (mDropCount < 0) {
                mDropCount = 0;
                mLastDropCount = 0;
            }
            mCurrentPosition = getCurrentPosition(mMediaPlayer, mLiveStream, getPrepareTimestamp());
        }
    }

    /**
     * Returns an error map until mediaOpened has set a status. A pending reset snapshot is
     * returned once in place of fresh data; otherwise collect runs before makeCommonParams so the
     * map holds current player values. _mediaAction is then added from the current status, so a
     * snapshot taken at reset gets the action of whatever state follows it.
     */
    public synchronized HashMap<String, Object> getHashMap() {
        HashMap<String, Object> data;
        if (mPlayerStatus != MEDIA_STATUS_UNKNOWN && mMediaPlayer != null) {
            if (mResetMapData != null) {
                data = new HashMap<>(mResetMapData);
                mResetMapData = null;
            } else {
                collect();
                data = makeCommonParams();
            }
            switch (mPlayerStatus) {
                case MEDIA_STATUS_PLAYING:
                case MEDIA_STATUS_PAUSED:
                    data.put("_mediaAction", "HEARTBEAT");
                    break;
                case MEDIA_STATUS_COMPLETE:
                    data.put("_mediaAction", "COMPLETE");
                    break;
                case MEDIA_STATUS_STOP:
                    data.put("_mediaAction", "QUIT");
                    break;
                case MEDIA_STATUS_ERROR:
                    data.put("_mediaAction", "ERROR");
                    if (mMediaPlayer != null) {
                        MediaError err = mMediaPlayer.getLastError();
                        // errorCode is an Integer when an error exists and the String "-1" when
                        // none does, so the value type differs between the two cases.
                        data.put("errorCode", err != null ? Integer.valueOf(err.extra) : "-1");
                        data.put("errorMsg", err != null ? err.message : "UNKNOWN");
                    }
                    break;
                case MEDIA_STATUS_RESET:
                    break;
                default:
                    NLTrackerLog.e(TAG, "mediaPlayStatus is error!");
                    break;
            }
        } else {
            data = new HashMap<>();
            data.put("errorCode", "EVENTUNDEFINED");
            data.put("errorMsg", "playerStatus:" + mPlayerStatus);
        }
        return data;
    }

    /**
     * Returns cdnName, bytesLoaded and bytesLoadedDelta, or an empty map when the player gives no
     * CDN string. After every live read the raw string is saved, even when empty, so each delta
     * covers the span since the previous call. A reset snapshot is returned once instead of a live
     * read.
     */
    public HashMap<String, String> getCNDBytes() {
        HashMap<String, String> data;
        if (mResetBytesData != null) {
            data = new HashMap<>(mResetBytesData);
            mResetBytesData = null;
        } else {
            data = new HashMap<>();
            String multiCDNBytes = mMediaPlayer.getMultiCDNBytesString();
            if (!TextUtils.isEmpty(multiCDNBytes)) {
                parseCDNBytes(data, multiCDNBytes, mMultiCDNBytes);
            }
            mMultiCDNBytes = multiCDNBytes;
        }
        return data;
    }

    /**
     * Builds three parallel "|"-joined lists in the order of the current parse. Example: current
     * A=500 and B=200 against a previous A=300 give cdnName "A|B", bytesLoaded "500|200" and
     * bytesLoadedDelta "200|200", because a name with no previous entry counts as 0.
     */
    private static void parseCDNBytes(HashMap<String, String> out, String multiCDNBytes, String tempBytes) {
        MultiCDNBytes[] list = MediaUtil.parseMultiCDNBytes(multiCDNBytes);
        MultiCDNBytes[] tempList = MediaUtil.parseMultiCDNBytes(tempBytes);
        StringBuilder cdnNames = new StringBuilder();
        StringBuilder bytesCounts = new StringBuilder();
        StringBuilder bytesDeltaCounts = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            MultiCDNBytes b = list[i];
            long current = b.bytesLoaded;
            long temp = findCDNBytes(tempList, b.cdnName);
            cdnNames.append(b.cdnName);
            bytesCounts.append(String.valueOf(b.bytesLoaded));
            bytesDeltaCounts.append(String.valueOf(current - temp));
            if (i < list.length - 1) {
                cdnNames.append(SEPERATOR_DATA);
                bytesCounts.append(SEPERATOR_DATA);
                bytesDeltaCounts.append(SEPERATOR_DATA);
            }
        }
        out.put("cdnName", cdnNames.toString());
        out.put("bytesLoaded", bytesCounts.toString());
        out.put("bytesLoadedDelta", bytesDeltaCounts.toString());
    }

    /**
     * Returns the bytes of the first entry with a matching name, or 0 when the array is null or
     * holds no such name.
     */
    private static long findCDNBytes(MultiCDNBytes[] bytes, String cdnName) {
        long bytesLoaded = 0;
        if (bytes != null) {
            for (MultiCDNBytes b : bytes) {
                if (cdnName.equals(b.cdnName)) {
                    bytesLoaded = b.bytesLoaded;
                    break;
                }
            }
        }
        return bytesLoaded;
    }

    /**
     * Fills the fields shared by every report, using the values collect has just refreshed; each
     * call advances _msgID.
     */
    private HashMap<String, Object> makeCommonParams() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("_viewID", mViewID);
        data.put("_msgID", String.valueOf(mMsgID++));
        data.put("_startupTime", String.valueOf(getStartupTime(mPrepareMediaTimestamp, mOpenMediaTimestamp)));
        data.put("_playTime", String.valueOf(mCurrentPosition));
        data.put("_streamLength", String.valueOf(mDuration));
        data.put("_bitrate", String.valueOf(mCurrentBitrate));
        data.put("_dropFrameCount", String.valueOf(mDropCount));
        data.put("streamType", formatStreamType(mLiveStream));
        data.put("_mediaStatus", formatMediaStatus(mLiveStream));
        data.put("_windowMode", formatWindowMode(mFullScreenMode));
        data.put("_switchMethod", formatSwitchType(mBitrateManual));
        data.put("player", mPlayerInfo);
        data.put("playerVersion", "6.0225-1");
        data.put("_bandwidth", String.valueOf(mMediaPlayer.getBandwidth()));//当前播放点实时带宽

        // Buffer times are sent once and then dropped; when none are queued the key is left out.
        String buffers = getBufferTime(mBufferList);
        if (!TextUtils.isEmpty(buffers)) {
            data.put("_bufferTime", buffers);
            mBufferList.clear();
        }
        // _watchedTime is the seconds since prepare minus all paused time, including a pause still
        // open. Example: prepared at 0, now at 100000 ms, 20000 ms of earlier pauses and a pause
        // begun at 90000 ms give (100000 - 0 - 20000 - 10000) / 1000 = 70.
        long prepareTimestamp = getPrepareTimestamp();
        if (mPlayerStatus == MEDIA_STATUS_PAUSED) {
            long pausedTime = 0;
            if (mPausedTimeStamp > 0) {
                pausedTime = SystemClock.uptimeMillis() - mPausedTimeStamp;
            }
            data.put("_watchedTime", (SystemClock.uptimeMillis() - prepareTimestamp - mPausedDuration - pausedTime) / MILL_SEC);
        } else {
            data.put("_watchedTime", (SystemClock.uptimeMillis() - prepareTimestamp - mPausedDuration) / MILL_SEC);
        }
        return data;
    }

    /**
     * Before prepare the current time stands in for the prepare time.
     */
    private long getPrepareTimestamp() {
        // Keeps the live position and watched time near zero before prepare, instead of measuring
        // them from an uptime of zero.
        return mPrepareMediaTimestamp == 0 ? SystemClock.uptimeMillis() : mPrepareMediaTimestamp;
    }

    /**
     * Resets per-playback state for mediaOpened; mMsgID, the bitrate mode, the reset snapshots,
     * the duration and the player info are left as they are.
     */
    private void clear() {
        mCurrentBitrate = 0;
        mOpenMediaTimestamp = 0;
        mPrepareMediaTimestamp = 0;
        mCurrentBitrate = 0;
        mDropCount = 0;
        mLastDropCount = 0;
        mPausedDuration = 0;
        mPausedTimeStamp = 0;
        mMultiCDNBytes = null;
        mBufferList.clear();
    }

    /**
     * Joins the entries with "|", so [120, 45] becomes "120|45"; returns null for a null or empty
     * list.
     */
    private static String getBufferTime(List<Long> bufferList) {
        String data = null;
        if (bufferList != null && bufferList.size() != 0) {
            int size = bufferList.size();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                sb.append(bufferList.get(i));
                if (i < size - 1) {
                    sb.append(SEPERATOR_DATA);
                }
            }
            data = sb.toString();
        }
        return data;
    }

    /**
     * A live position is the seconds since the given timestamp, which collect passes as the
     * prepare time; a VOD position is the player's position divided by 1000.
     */
    private static long getCurrentPosition(MediaControl mediaPlayer, boolean isLive, long openMediaTimestamp) {
        return isLive ? (SystemClock.uptimeMillis() - openMediaTimestamp) / MILL_SEC
                : mediaPlayer.getCurrentPosition() / MILL_SEC;
    }

    /**
     * A startup below zero or above 300 s is logged; a negative value is reported as 0, while a
     * long one is kept.
     */
    private static long getStartupTime(long prepareMediaTimestamp, long openMediaTimestamp) {
        long startupTime = (prepareMediaTimestamp - openMediaTimestamp) / MILL_SEC;
        if (startupTime < 0 || startupTime > 5 * 60) {
            NLTrackerLog.e(TAG, "getStartupTime: " + startupTime);
        }
        return Math.max(startupTime, 0);
    }

    /**
     * -1 marks a live stream, which has no fixed length.
     */
    private static int getDuration(MediaControl mediaPlayer, boolean isLive) {
        return isLive ? -1 : (int) (mediaPlayer.getDuration() / MILL_SEC);
    }

    /**
     * Player bitrates are divided by 1000, so 2500000 becomes 2500.
     */
    private static int getBitrate(MediaControl mediaPlayer, int defaultBitrate) {
        DataType.IdBitrate currentBitrate = mediaPlayer.getCurrentBitrate();
        return currentBitrate != null ? (currentBitrate.bitrate / BITRATE_KBPS) : defaultBitrate;
    }

    /**
     * Returns 0 when there is no player or no configurator, which leaves the bitrate mode
     * automatic.
     */
    private static int getDefaultBitrate(MediaControl mediaPlayer) {
        if (mediaPlayer != null) {
            MediaConfigurator configurator = mediaPlayer.getConfigurator();
            if (configurator != null) {
                return configurator.getDefaultBandwidth() / BITRATE_KBPS;
            }
        }
        return 0;
    }

    /**
     * Uses the string form of the codec map, or "UNKNOWN" when there is none.
     */
    private static String getPlayerInfo(MediaControl mediaPlayer) {
        if (mediaPlayer != null) {
            Map<String, String> map = mediaPlayer.getCodecInformation();
            if (map != null) {
                return map.toString();
            }
        }
        return "UNKNOWN";
    }
}
