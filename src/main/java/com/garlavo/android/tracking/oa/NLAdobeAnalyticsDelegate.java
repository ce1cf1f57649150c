/*
 * Connects media player lifecycle events to Adobe video-tracking plugins. The constructor asks the
 * JS tracking module for the analytics channel, builds the video player, analytics and heartbeat
 * plugins, and registers all three with a PluginHost. trackPrepared fills the player delegate's
 * video and chapter info and the analytics plugin's metadata from separate JS trackMedia lookups,
 * then reports load, play, chapter start and session start. Later track calls forward completion,
 * error, release, pause, resume, seek and bitrate events to the video player plugin. The nested
 * delegate answers the plugin's getters, refreshing position, bitrate and dropped-frame counts
 * from MediaControl on each call.
 */
package com.garlavo.android.tracking.oa;

import android.os.Handler;
import android.text.TextUtils;

import com.adobe.analytics.plugin.AdobeAnalyticsPlugin;
import com.adobe.analytics.plugin.AdobeAnalyticsPluginConfig;
import com.adobe.analytics.plugin.AdobeAnalyticsPluginDelegate;
import com.adobe.config.PluginHost;
import com.adobe.config.PluginHostDelegate;
import com.adobe.config.Settings;
import com.adobe.heartbeat.plugin.AdobeHeartbeatPlugin;
import com.adobe.heartbeat.plugin.AdobeHeartbeatPluginConfig;
import com.adobe.heartbeat.plugin.AdobeHeartbeatPluginDelegate;
import com.adobe.player.plugin.AdBreakInfo;
import com.adobe.player.plugin.AdInfo;
import com.adobe.player.plugin.ChapterInfo;
import com.adobe.player.plugin.PlayerPluginDelegate;
import com.adobe.player.plugin.QoSInfo;
import com.adobe.player.plugin.VideoInfo;
import com.adobe.player.plugin.VideoPlayerPlugin;
import com.adobe.player.plugin.VideoPlayerPluginConfig;
import com.adobe.sdk.core.plugin.Plugin;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.android.tracking.js.JSTrackingModule;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.core.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NLAdobeAnalyticsDelegate {

    /**
     * Receives every lifecycle call in this class; it is also one of the plugins registered with
     * the PluginHost.
     */
    private VideoPlayerPlugin mVideoPlayerPlugin;

    /**
     * Kept so trackPrepared can set video and chapter metadata on it after construction.
     */
    private AdobeAnalyticsPlugin mAdobeAnalyticsPlugin;

    private JSTrackingModule mJSTrackingModule;

    private NLTrackingBasicParams mTrackingBasicParams;

    /**
     * Shared with mVideoPlayerPlugin, which was built around it; trackPrepared writes its video
     * and chapter info and setStartupTime its startup time.
     */
    private NLVideoPlayerPluginDelegate mPlayerPluginDelegate;

    /**
     * True only when the latest trackPrepared got a non-null ChapterInfo; false before
     * trackPrepared has run.
     */
    private boolean mChapterEnabled;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * posted plays and session starts run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The player delegate is created first because newVideoPlayerPlugin needs it, and the channel
     * is fetched first because the analytics plugin config takes it.
     */
    public NLAdobeAnalyticsDelegate(MediaControl mediaPlayer, JSTrackingModule jsTrackingModule,
            OAConfig oaConfig, NLTrackingBasicParams trackingBasicParams) {
        mJSTrackingModule = jsTrackingModule;
        mTrackingBasicParams = trackingBasicParams;
        mPlayerPluginDelegate = new NLVideoPlayerPluginDelegate(mediaPlayer);
        boolean debugEnabled = oaConfig.isDebug();
        String channel = getOmnitureChannel(jsTrackingModule, trackingBasicParams);
        List<Plugin> plugins = new ArrayList<Plugin>();
        mVideoPlayerPlugin = newVideoPlayerPlugin(oaConfig, mPlayerPluginDelegate);
        plugins.add(mVideoPlayerPlugin);
        mAdobeAnalyticsPlugin = newAdobeAnalyticsPlugin(oaConfig, channel);
        plugins.add(mAdobeAnalyticsPlugin);
        plugins.add(newAdobeHeartbeatPlugin(oaConfig));
        // Plugins go to the host in list order: video player, analytics, heartbeat.
        PluginHost pluginHost = new PluginHost(new PluginHostDelegate(), plugins);
        Settings settings = new Settings();
        // The host setting follows the same debug flag that each plugin config receives as
        // debugLogging.
        settings.enabled = debugEnabled;
        pluginHost.applyConfig(settings);
    }

    /**
     * The long is narrowed to int, so values past Integer.MAX_VALUE wrap: 3000000000 becomes
     * -1294967296. getQoSInfo later reports the stored value as a double.
     */
    public void setStartupTime(long startupTime) {
        mPlayerPluginDelegate.setStartupTime((int)startupTime);
    }

    /**
     * Call once the media is prepared. The basic params are merged into params first, because all
     * four JS lookups below read them. The chapter result sets mChapterEnabled, which
     * trackCompletion and trackRelease check before calling trackChapterComplete().
     */
    public void trackPrepared(long duration, NLTrackingMediaParams params) {
        // This changes the caller's params object, not a copy.
        params.putAll(mTrackingBasicParams);
        mPlayerPluginDelegate.setVideoInfo(getVideoInfo(mJSTrackingModule, params));
        ChapterInfo chapterInfo = getChapterInfo(mJSTrackingModule, params);
        mChapterEnabled = chapterInfo != null;
        mPlayerPluginDelegate.setChapterInfo(chapterInfo);
        mAdobeAnalyticsPlugin.setVideoMetadata(getVideoMetadata(mJSTrackingModule, params));
        mVideoPlayerPlugin.trackVideoLoad();
        // trackPlay() is posted instead of called directly, so it runs on a later pass of the handler's
        // looper, after trackVideoLoad() has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoPlayerPlugin.trackPlay();
            }
        });
        // When trackPrepared runs on the handler's own thread, trackChapterStart reaches the
        // plugin before the posted trackPlay does.
        if(mChapterEnabled) {
            // This is a second CHAPTER_START lookup with the same input as getChapterInfo, this
            // time keeping only the chapterMetadata keys.
            mAdobeAnalyticsPlugin.setChapterMetadata(getChapterMetadata(mJSTrackingModule, params));
            mVideoPlayerPlugin.trackChapterStart();
        }
        // The delay is in milliseconds, so trackSessionStart() runs one second after prepare.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoPlayerPlugin.trackSessionStart();
            }
        }, 1000);
    }

    /**
     * The chapter is closed between completion and unload, and only if trackPrepared found one.
     */
    public void trackCompletion() {
        mVideoPlayerPlugin.trackComplete(null);
        if(mChapterEnabled) {
            mVideoPlayerPlugin.trackChapterComplete();
        }
        mVideoPlayerPlugin.trackVideoUnload();
    }

    /**
     * Every error is reported with the same fixed text "error".
     */
    public void trackError(boolean scStreamResponder) {
        mVideoPlayerPlugin.trackVideoPlayerError("error");
    }

    /**
     * The chapter is closed before the video is unloaded, in the same order as trackCompletion.
     */
    public void trackRelease(boolean isPreparing) {
        if(mChapterEnabled) {
            mVideoPlayerPlugin.trackChapterComplete();
        }
        mVideoPlayerPlugin.trackVideoUnload();
    }

    public void trackPause(boolean force) {
        mVideoPlayerPlugin.trackPause();
    }

    public void trackResume(boolean fromCompleted) {
        // Only a resume from the completed state calls trackPlay(). Other resumes send nothing here.
        if(fromCompleted) {
            mVideoPlayerPlugin.trackPlay();
        }
    }

    public void trackSeek(long seekto) {
        mVideoPlayerPlugin.trackSeekStart();
    }

    public void trackSeekCompleted() {
        mVideoPlayerPlugin.trackSeekComplete();
        // trackPlay() follows, the same call trackPrepared posts after trackVideoLoad().
        mVideoPlayerPlugin.trackPlay();
    }

    public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
        mVideoPlayerPlugin.trackBitrateChange();
    }

    private static VideoPlayerPlugin newVideoPlayerPlugin(OAConfig oaConfig,
            NLVideoPlayerPluginDelegate playerPluginDelegate) {
        // The plugin is built around the shared delegate, then given a config whose debugLogging
        // follows oaConfig through a(...).
        VideoPlayerPlugin videoPlayerPlugin = new VideoPlayerPlugin(playerPluginDelegate);
        VideoPlayerPluginConfig videoPlayerPluginConfig = new VideoPlayerPluginConfig();
        videoPlayerPluginConfig.debugLogging = oaConfig.isDebug();
        videoPlayerPlugin.a(videoPlayerPluginConfig);
        return videoPlayerPlugin;
    }

    /**
     * Builds the analytics plugin with the channel from getOmnitureChannel and hands it its config
     * through a(...).
     */
    private static AdobeAnalyticsPlugin newAdobeAnalyticsPlugin(OAConfig oaConfig, String channel) {
        AdobeAnalyticsPlugin adobeAnalyticsPlugin
                = new AdobeAnalyticsPlugin(new AdobeAnalyticsPluginDelegate());
        AdobeAnalyticsPluginConfig analyticsPluginConfig = new AdobeAnalyticsPluginConfig();
        analyticsPluginConfig.channel = channel;
        analyticsPluginConfig.debugLogging = oaConfig.isDebug();
        adobeAnalyticsPlugin.a(analyticsPluginConfig);
        return adobeAnalyticsPlugin;
    }

    /**
     * The heartbeat config takes the server and publisher from oaConfig; the publisher is null
     * unless Builder.setPublisher was called, because OAConfig returns null for absent keys.
     */
    private static AdobeHeartbeatPlugin newAdobeHeartbeatPlugin(OAConfig oaConfig) {
        AdobeHeartbeatPlugin adobeHeartbeatPlugin
                = new AdobeHeartbeatPlugin(new AdobeHeartbeatPluginDelegate());
        AdobeHeartbeatPluginConfig heartbeatPluginConfig
                = new AdobeHeartbeatPluginConfig(oaConfig.getHeartbeatServer(), oaConfig.getPublisher());
        heartbeatPluginConfig.ovp = "NLTracking-ovp";
        heartbeatPluginConfig.sdk = "NLTracking-sdk";
        heartbeatPluginConfig.ssl = false;
        heartbeatPluginConfig.debugLogging = oaConfig.isDebug();
        adobeHeartbeatPlugin.a(heartbeatPluginConfig);
        return adobeHeartbeatPlugin;
    }

    /**
     * Runs the basic params through the JS module as an INIT media event and reads the channel
     * from the "aaPlugin.channel" entry.
     */
    private static String getOmnitureChannel(JSTrackingModule jsTrackingModule,
            NLTrackingBasicParams params) {
        Map<String, Object> map = params.toMap();
        map.put("_mediaAction", "INIT");
        map.put("_mediaTrackType", "MEDIA_PLUGIN");
        return jsTrackingModule.trackMedia(map).get("aaPlugin.channel");
    }

    /**
     * Keeps only result keys starting with "videoMetadata" and cuts off those 13 characters, so
     * "videoMetadata.genre" is stored as ".genre". Returns null, not an empty map, when the result
     * is null, empty or has no matching key.
     */
    private static HashMap<String, String> getVideoMetadata(JSTrackingModule jsTrackingModule,
            NLTrackingMediaParams params) {
        Map<String, Object> map = params.toMap();
        map.put("_mediaAction", "START");
        map.put("_mediaTrackType", "MEDIA_PLUGIN");
        HashMap<String, String> videoMetaData = null;
        Map<String, String> result = jsTrackingModule.trackMedia(map);
        if (result != null && result.size() > 0) {
            for (String key : result.keySet()) {
                if (key.startsWith("videoMetadata")) {
                    if (videoMetaData == null) {
                        videoMetaData = new HashMap<String, String>();
                    }
                    videoMetaData.put(key.substring("videoMetadata".length()), result.get(key));
                }
            }
        }
        return videoMetaData;
    }

    /**
     * A null or empty JS result gives null, leaving the delegate without VideoInfo. Missing
     * numeric entries become 0 through parse2Double, while missing string entries stay null.
     */
    private static VideoInfo getVideoInfo(JSTrackingModule jsTrackingModule,
            NLTrackingMediaParams params) {
        Map<String, Object> map = params.toMap();
        map.put("_mediaAction", "START");
        map.put("_mediaTrackType", "MEDIA_PLUGIN");
        VideoInfo videoInfo = null;
        Map<String, String> result = jsTrackingModule.trackMedia(map);
        if (result != null && result.size() > 0) {
            videoInfo = new VideoInfo();
            videoInfo.b = result.get(VIDEOINFO.VIDEO_ID);
            videoInfo.c = result.get(VIDEOINFO.NAME);
            videoInfo.f = result.get(VIDEOINFO.STREAM_TYPE);
            // The field filled from the playhead entry is overwritten with the live position each
            // time the nested delegate's getVideoInfo runs.
            videoInfo.e =  parse2Double(result.get(VIDEOINFO.PLAY_HEAD));
            videoInfo.d =  parse2Double(result.get(VIDEOINFO.LENGTH));
            videoInfo.a = result.get(VIDEOINFO.PLAYER_NAME);
        }
        return videoInfo;
    }

    /**
     * Uses the same CHAPTER_START request as getChapterInfo, but collects keys with the
     * "chapterMetadata" prefix, with the prefix removed.
     */
    private static HashMap<String, String> getChapterMetadata(JSTrackingModule jsTrackingModule,
            NLTrackingMediaParams params) {
        Map<String, Object> map = params.toMap();
        map.put("_mediaAction", ACTION.CHAPTER_START);
        map.put("_mediaTrackType", "MEDIA_PLUGIN");
        HashMap<String, String> chapterMetaData = null;
        Map<String, String> result = jsTrackingModule.trackMedia(map);
        if (result != null && result.size() > 0) {
            // A two-entry result whose errorCode is "EVENTUNDEFINED" means no chapter event and
            // yields null; the same code in a three-entry result is scanned for metadata keys like
            // any other.
            if(result.size() == 2) {
                String errorCode = result.get("errorCode");
                if(!TextUtils.isEmpty(errorCode) && errorCode.equals("EVENTUNDEFINED")) {
                    return null;
                }
            }
            for (String key : result.keySet()) {
                if (key.startsWith("chapterMetadata")) {
                    if (chapterMetaData == null) {
                        chapterMetaData = new HashMap<String, String>();
                    }
                    chapterMetaData.put(key.substring("chapterMetadata".length()), result.get(key));
                }
            }
        }
        return chapterMetaData;
    }

    /**
     * Returns null for a null, empty or two-entry EVENTUNDEFINED result, which turns chapters off
     * in trackPrepared. Any other non-empty result creates a ChapterInfo, even one with no chapter
     * keys, which gives a null name and zero numbers.
     */
    private static ChapterInfo getChapterInfo(JSTrackingModule jsTrackingModule,
            NLTrackingMediaParams params) {
        Map<String, Object> map = params.toMap();
        map.put("_mediaAction", ACTION.CHAPTER_START);
        map.put("_mediaTrackType", "MEDIA_PLUGIN");
        ChapterInfo chapterInfo = null;
        Map<String, String> result = jsTrackingModule.trackMedia(map);
        if (result != null && result.size() > 0) {
            if(result.size() == 2) {
                String errorCode = result.get("errorCode");
                if(!TextUtils.isEmpty(errorCode) && errorCode.equals("EVENTUNDEFINED")) {
                    return null;
                }
            }
            chapterInfo = new ChapterInfo();
            chapterInfo.a =result.get(CHAPTERINFO.NAME);
            chapterInfo.d = parse2Double(result.get(CHAPTERINFO.START_TIME));
            chapterInfo.c = parse2Long(result.get(CHAPTERINFO.POSITION));
            chapterInfo.b = parse2Double(result.get(CHAPTERINFO.LENGTH));
        }
        return chapterInfo;
    }

    /**
     * Null or empty text gives 0; non-numeric text such as "abc" throws NumberFormatException,
     * which propagates out of trackPrepared.
     */
    private static Double parse2Double(String s) {
        return TextUtils.isEmpty(s) ? Double.valueOf(0) : Double.valueOf(s);
    }

    /**
     * Only whole numbers parse: "12" gives 12, while "12.5" throws NumberFormatException.
     */
    private static Long parse2Long(String s) {
        return TextUtils.isEmpty(s) ? Long.valueOf(0) : Long.valueOf(s);
    }

    /**
     * Value sent as _mediaAction by both chapter lookups.
     */
    private static class ACTION {

        static String CHAPTER_START = "CHAPTER_START";

    }

    /**
     * Keys read from the JS result to fill VideoInfo.
     */
    private static class VIDEOINFO {

        static String VIDEO_ID = "videoInfo.videoId";
        static String NAME = "videoInfo.name";
        static String PLAYER_NAME = "videoInfo.playerName";
        static String LENGTH = "videoInfo.length";
        static String PLAY_HEAD = "videoInfo.playhead";
        static String STREAM_TYPE = "videoInfo.streamType";

    }

    /**
     * Keys read from the JS result to fill ChapterInfo.
     */
    private static class CHAPTERINFO {

        static String NAME = "chapterInfo.name";
        static String LENGTH = "chapterInfo.length";
        static String POSITION = "chapterInfo.position";
        static String START_TIME = "chapterInfo.startTime";

    }

    /**
     * Stores the info objects the video player plugin reads through the overridden getters. Video
     * and chapter positions are refreshed from MediaControl on each get, and a single QoSInfo is
     * created lazily and updated in place.
     */
    static class NLVideoPlayerPluginDelegate extends PlayerPluginDelegate {

        private AdInfo mAdInfo;

        private AdBreakInfo mAdBreakInfo;

        private VideoInfo mVideoInfo;

        private ChapterInfo mChapterInfo;

        private QoSInfo mQoSInfo;

        private MediaControl mMediaPlayer;

        /**
         * Set through setStartupTime and reported as a double by getQoSInfo.
         */
        private int mStartupTime;

        public NLVideoPlayerPluginDelegate(MediaControl mediaPlayer) {
            mMediaPlayer = mediaPlayer;
        }

        public void setStartupTime(int startupTime) {
            mStartupTime = startupTime;
        }

        @Override
        public AdInfo getAdInfo() {
            return mAdInfo;
        }

        @Override
        public AdBreakInfo getAdBreakInfo() {
            return mAdBreakInfo;
        }

        @Override
        public VideoInfo getVideoInfo() {
            if (mVideoInfo != null && mMediaPlayer != null) {
                // Multiplying by 1.0 first makes this floating-point division, so 12345 becomes
                // 12.345.
                mVideoInfo.e = 1.0D * mMediaPlayer.getCurrentPosition() / 1000;
            }
            return mVideoInfo;
        }

        @Override
        public ChapterInfo getChapterInfo() {
            if (mChapterInfo != null && mMediaPlayer != null) {
                // Integer division drops the fraction here, so 12345 becomes 12.
                mChapterInfo.c = mMediaPlayer.getCurrentPosition() / 1000L;
            }
            return mChapterInfo;
        }

        @Override
        public QoSInfo getQoSInfo() {
            // One QoSInfo is created on the first call and reused afterwards; when mMediaPlayer is
            // null it is returned with no values filled in.
            if(mQoSInfo == null) {
                mQoSInfo = new QoSInfo();
            }
            if (mMediaPlayer != null) {
                DataType.IdBitrate bitrate = mMediaPlayer.getCurrentBitrate();
                mQoSInfo.c = (long) mMediaPlayer.getDropFrameCount();
                // A bitrate of 2500000 is reported as 2500; a null bitrate gives 0.
                mQoSInfo.a = (bitrate != null) ? bitrate.bitrate / 1000L : 0L;
                mQoSInfo.b = 0D;
                mQoSInfo.d = (double) mStartupTime;
            }
            return mQoSInfo;
        }

        public void setAdInfo(AdInfo adInfo) {
            mAdInfo = adInfo;
        }

        public void setAdBreakInfo(AdBreakInfo adBreakInfo) {
            mAdBreakInfo = adBreakInfo;
        }

        public void setVideoInfo(VideoInfo videoInfo) {
            mVideoInfo = videoInfo;
        }

        public void setChapterInfo(ChapterInfo chapterInfo) {
            mChapterInfo = chapterInfo;
        }

        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }
    }
}
