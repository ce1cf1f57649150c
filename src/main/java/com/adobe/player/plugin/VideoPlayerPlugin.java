/*
 * Tracks a video player's state and turns the player integration's calls into named events passed
 * to the inherited a(String, Object) call. trackVideoLoad must come first, and the other track
 * methods start a session on their own through ensureSessionActive. A playhead clock runs while
 * playing, and its tick handler treats repeated unchanged readings as a stall: it sends a pause,
 * then a play once the playhead moves again. The resolver stored in d answers a list of keys such
 * as video.id, ad.isInAd or qos.bitrate, using per-key resolvers that read VideoInfo, AdInfo,
 * AdBreakInfo, ChapterInfo and QoSInfo from the PlayerPluginDelegate. It asks the delegate for
 * each kind of data at most once per request. The track methods, the tick handler and the idle
 * handlers share the load, session, ad and stall flags.
 */
package com.adobe.player.plugin;

import com.adobe.a.a.b;
import com.adobe.a.a.e;
import com.adobe.a.a.a.a;
import com.adobe.a.a.a.d;
import com.adobe.a.a.a.f;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerPlugin extends a {

    /**
     * Passed as the interval each time resetPlayheadTimer recreates the clock, so the tick handler
     * compares playhead readings spaced this far apart.
     */
    private final double timerInterval = 1; // 1 second
    /**
     * Compared with == in the tick handler, so the stall is reported once, when the count of
     * repeats reaches exactly this value.
     */
    private final int stallThreshold = 2; // 2 consecutive unchanged playhead readings trigger a stall

    /**
     * Set by trackVideoLoad and cleared by trackVideoUnload; every track method except
     * trackVideoLoad returns early while it is false.
     */
    private boolean videoLoaded;
    /**
     * True from the first video_start of a load until the next load or unload; while it is false,
     * ensureSessionActive calls trackSessionStart.
     */
    private boolean sessionStarted;
    /**
     * Makes the tick handler skip stall checks during an ad; only the idle-resume handler and
     * trackSeekComplete set it true, and trackSeekComplete or a tick that finds ad.isInAd false
     * clears it.
     */
    private boolean inAd;
    /**
     * Cleared on unload and at the end of every idle resume, so a resume re-sends events only
     * after an idle start.
     */
    private boolean idleStarted; // Whether the heartbeat reported an idle start.

    /**
     * Registered under handleVideoIdleStart; it only records the idle state, and idleResumeHandler
     * later re-sends the events that follow from it.
     */
    private b idleStartHandler = new b() {
        @Override
        public Object a(Object arg) {
            b.b(a, "#_cmdVideoIdleStart()");
            idleStarted = true;
            return null;
        }
    };

    /**
     * Registered under handleVideoIdleResume. After an idle start it re-sends video_start and
     * video_resume, then ad_start and chapter_start if the delegate still reports an ad or a
     * chapter; without an idle start it only clears the flag.
     */
    private b idleResumeHandler = new b() {
        @Override
        public Object a(Object arg) {
            b.b(a, "#_cmdVideoIdleResume()");

            if (idleStarted) {
                VideoPlayerPlugin.this.a("video_start", null);
                VideoPlayerPlugin.this.a("video_resume", null);

                // Re-trigger events for ad and chapter that were started when we were idle.

                ArrayList<String> vars = new ArrayList<>();
                vars.add("ad.isInAd");
                vars.add("chapter.isInChapter");
                HashMap<String, Object> retData = (HashMap<String, Object>)VideoPlayerPlugin.this.a(vars);

                // inAd is set so that the tick handler skips stall detection for the ad that was
                // just re-announced.
                if (retData.containsKey("ad.isInAd") && (Boolean)retData.get("ad.isInAd")) {
                    VideoPlayerPlugin.this.a("ad_start", null);
                    inAd = true;
                }

                if (retData.containsKey("chapter.isInChapter") && (Boolean)retData.get("chapter.isInChapter")) {
                    VideoPlayerPlugin.this.a("chapter_start", null);
                }
            }

            // Cleared even when no idle start was seen, so a second resume in a row sends nothing.
            idleStarted = false;

            return null;
        }
    };

    /**
     * Last playhead seen by the tick handler, and -1 after resetPlayheadState; Java's default 0.0
     * applies until the first trackVideoLoad.
     */
    private double lastPlayhead;
    /**
     * Counts repeats of the same playhead reading; trackExitStall zeroes it on any changed
     * reading, and trackPlayheadStall zeroes it when the stall is reported.
     */
    private int stalledPlayheadCount;
    /**
     * True between a reported stall and trackExitStall; it blocks repeated stall reports and is
     * read back through video.playheadStalled.
     */
    private boolean playheadStalled;
    /**
     * Turns repeated calls to startPlayheadTimer and stopPlayheadTimer into no-ops, and decides
     * whether trackExitStall sends a play.
     */
    private boolean playheadTimerRunning; // Whether player timer is running.
    /**
     * Never null after construction; every data resolver reads from it.
     */
    private PlayerPluginDelegate playerDelegate; // SDK integration code.

    /**
     * Requires a non-null delegate; the check throws an Error, not an exception.
     */
    public VideoPlayerPlugin(PlayerPluginDelegate pluginDelegate)
    {
        super("player");

        if (pluginDelegate == null) {
            throw new Error("PlayerPluginDelegate cannot be NULL");
        }

        playerDelegate = pluginDelegate;
        videoLoaded = false;
        sessionStarted = false;
        inAd = false;
        idleStarted = false;

        // Runs after all field initializers, so the resolver fields used inside initDataResolvers
        // are already set.
        initDataResolvers();
    }

    /**
     * Accepts only a VideoPlayerPluginConfig and throws an Error for null or any other type; the
     * debugLogging flag picks between b.a() and b.b().
     */
    @Override
    public void a(d configData) {

        if (configData == null) {
            throw new Error("Reference tp the configuration data cannot be NULL.");
        }

        if (configData instanceof VideoPlayerPluginConfig == false) {
            throw new Error("Expected config data to be instance of VideoPlayerPluginConfig.");
        }

        VideoPlayerPluginConfig cfg = (VideoPlayerPluginConfig)configData;

        if(cfg.debugLogging)
            b.a();
        else
            b.b();

        b.a(a, "configure(debugLogging=" + cfg.debugLogging + ")");
    }

    /**
     * Calls super.a first, then registers the three handlers by name and subscribes the listeners
     * that use the same names.
     */
    @Override
    public void a(f pluginManager) {

        super.a(pluginManager);
        registerEventHandlers();
        registerEventListeners();
    }

    /**
     * Start a session.
     */
    public void trackSessionStart() {

        b.b(a, "#trackSessionStart()");
        if (c() == false) {
            return;
        }

        // A session needs a loaded video, so trackVideoLoad must come first.
        if (videoLoaded == false) {
            b.c(a, "#trackSessionStart() > No active tracking session.");
            return;
        }

        // Repeat calls during one load are ignored; only trackVideoLoad or trackVideoUnload
        // clear sessionStarted.
        if (sessionStarted) {
            b.b(a, "#trackSessionStart() > Tracking session already started.");
            return;
        }

        // Flagged before video_start is passed on, so a call to trackSessionStart made during that
        // call returns at the check above.
        sessionStarted = true;

        a("video_start", null);

        ArrayList<String> vars = new ArrayList<>();
        vars.add("video.resumed");
        // video.resumed resolves to false when the delegate has no VideoInfo; a true value adds
        // video_resume right after video_start.
        HashMap<String, Object> retData = (HashMap<String, Object>)a(vars);

        if(retData.containsKey("video.resumed") && (Boolean)retData.get("video.resumed")) {
            a("video_resume", null);
        }
    }

    /**
     * Marks a video as loaded and resets the playhead tracking state.
     */
    public void trackVideoLoad() {

        b.b(a, "#trackVideoLoad()");
        if (c() == false) {
            return;
        }

        // There is no videoLoaded check here: a second load without an unload sends video_load
        // again, and the next track call starts a fresh session.
        a("video_load", null);
        videoLoaded = true;
        sessionStarted = false; // Note that sessionStarted is not incremental - it is true/false only.
        // Clears the stall and timer flags directly rather than through stopPlayheadTimer, so no
        // play is sent for a stall left from the previous video; it also recreates the clock.
        resetPlayheadState();
    }

    /**
     * Stops the playhead timer and ends the tracking session of the loaded video.
     */
    public void trackVideoUnload() {

        b.b(a, "#trackVideoUnload()");
        if (c() == false) {
            return;
        }

        if (videoLoaded == false) {
            b.c(a, "#trackVideoUnload() > No active tracking session.");
            return;
        }

        // The clock stops before video_unload is sent, ending any reported stall first.
        stopPlayheadTimer();

        a("video_unload", null);
        videoLoaded = false;
        sessionStarted = false; // Note that sessionStarted is not incremental - it is true/false only.
        // Clearing idleStarted keeps a later idle resume from re-sending start events for the
        // unloaded video.
        idleStarted = false;
    }

    public void trackPlay() {

        b.b(a, "#trackPlay()");
        // ensureSessionActive may run trackSessionStart here, so a play with no started session is
        // preceded by the video_start call.
        if ((c() == false) || (ensureSessionActive("trackPlay") == false)) {
            return;
        }

        // The timer starts before play is passed on; if it is already running, startPlayheadTimer
        // does nothing.
        startPlayheadTimer();
        a("play", null);
    }

    public void trackPause() {

        b.b(a, "#trackPause()");
        if ((c() == false) || (ensureSessionActive("trackPause") == false)) {
            return;
        }

        // Stopping the clock also ends any reported stall without a play, because
        // stopPlayheadTimer clears the running flag before it calls trackExitStall.
        stopPlayheadTimer();

        // Pause events from the player are not filtered from reports.

        Map<String, Boolean> eventDetails = new HashMap<>();
        eventDetails.put("filter_report", false);
        a("pause", eventDetails);
    }

    public void trackSeekStart() {

        b.b(a, "#trackSeekStart()");
        if ((c() == false) || (ensureSessionActive("trackSeekStart") == false)) {
            return;
        }

        // Same stop as trackPause: the clock is recreated and any stall ends without a play.
        stopPlayheadTimer();
        a("seek_start", null);
    }

    public void trackSeekComplete() {

        b.b(a, "#trackSeekComplete()");
        if ((c() == false) || ensureSessionActive("trackSeekComplete") == false) {
            return;
        }

        a("seek_complete", null);
        // The clock restarts only after seek_complete is passed on; inAd is then refreshed so the
        // next tick knows whether the seek landed in an ad.
        startPlayheadTimer();

        ArrayList<String> vars = new ArrayList<>();
        vars.add("ad.isInAd");
        HashMap<String, Object> retData = (HashMap<String, Object>)a(vars);

        // A missing key counts as not being in an ad.
        if(retData.containsKey("ad.isInAd") == false) {
            inAd = false;
        } else {
            inAd = (Boolean)retData.get("ad.isInAd");
        }
    }

    @SuppressWarnings("unchecked")
    public void trackComplete(b callbackFunc)
    {
        b.b(a, "#trackComplete()");
        if ((c() == false) || (ensureSessionActive("trackComplete") == false)) {
            return;
        }

        // The callback, possibly null, travels in the details map under the key callback; the
        // clock is stopped before video_complete goes out.
        Map<String, b> eventDetails = new HashMap<>();
        eventDetails.put("callback", callbackFunc);

        stopPlayheadTimer();

        a("video_complete", eventDetails);
    }

    public void trackChapterStart() {

        b.b(a, "#trackChapterStart()");
        if ((c() == false) || (ensureSessionActive("trackChapterStart") == false)) {
            return;
        }

        // Only the event name goes out here; chapter values come separately through the chapter.*
        // resolvers built in initDataResolvers.
        a("chapter_start", null);
    }

    public void trackChapterComplete() {

        b.b(a, "trackChapterComplete()");
        if ((c() == false) || (ensureSessionActive("trackChapterComplete") == false)) {
            return;
        }

        a("chapter_complete", null);
    }

    public void trackBitrateChange() {

        b.b(a, "#trackBitrateChange()");
        if ((c() == false) || (ensureSessionActive("trackBitrateChange") == false)) {
            return;
        }

        // As with chapters, no details are attached; bitrate values come from the qos.* resolvers.
        a("bitrate_change", null);
    }

    /**
     * Registers client-received errors with error id, can be called before trackSessionStart.
     *
     * @param errorId The error id string.
     */
    public void trackVideoPlayerError(String errorId) {

        b.b(a, "#trackVideoPlayerError(errorId=" + errorId + ")");
        // The auto-start in ensureSessionActive lets this run before trackSessionStart, but a
        // video must still be loaded.
        if (ensureSessionActive("trackVideoPlayerError") == false) {
            return;
        }

        // errorId is stored as given, null included, next to a fixed source value.
        Map<String, String> eventDetails = new HashMap<>();
        eventDetails.put("source", "sourceErrorSDK");
        eventDetails.put("error_id", errorId);

        a("track_error", eventDetails);
    }

    /*
     * Event Listener Registration and setup
     **********************************************/
    private void registerEventHandlers()
	{
		// Method: handleVideoPlayerTimerTick()
		// Handler function for clock tick
        e.a(this, "handleVideoPlayerTimerTick", playheadTimerHandler);

        // These names are the same strings that registerEventListeners subscribes with, so
        // renaming one side means renaming the other.
        e.a(this, "handleVideoIdleStart", idleStartHandler);

        e.a(this, "handleVideoIdleResume", idleResumeHandler);
	}

    /**
     * Subscribes to the clock's tick, whose event name begins with the clock name given in
     * resetPlayheadTimer and resumePlayheadTimer, and to two idle events; the handler names repeat
     * those in registerEventHandlers.
     */
    private void registerEventListeners()
    {
        // Register listener for tick from clock.
        e.a(new e("service.clock", "adobe-player.tick"), this, "handleVideoPlayerTimerTick", null);

        // Register listener to handle call for pausing player clock.
        e.a(new e("adobe-heartbeat", "video_idle_start"), this, "handleVideoIdleStart", null);

        // Register listener to handle call for re-triggering heartbeat events after exiting idle state.
        e.a(new e("adobe-heartbeat", "video_idle_resume"), this, "handleVideoIdleResume", null);
    }

    /*
     * Data sync between plugins
     **********************************************/
    private b videoInfoResolver = new b() {
        // args is the shared cachedData map. The first video.* key in a request calls getVideoInfo
        // and stores the result, null included, and later keys reuse it. With a delegate that does
        // not override getVideoInfo, the call throws IllegalAccessError.
        @Override
        public Object a(Object args) {

            Object retVal;

            HashMap<String, Object> events = (HashMap<String, Object>) args;

            // The test uses containsKey rather than a null check, so a null VideoInfo is also
            // cached and the delegate is asked only once per request.
            if (events.containsKey("video")) {
                retVal = events.get("video");
            } else {
                VideoInfo videoInfo = playerDelegate.getVideoInfo();
                events.put("video", videoInfo);
                b.b(a, "Data from delegate > VideoInfo: " + events.get("video"));
                retVal = events.get("video");
            }

            return retVal;
        }
    };

    /**
     * Same caching as videoInfoResolver, under the key ad, for every ad.* key except
     * ad.isInAdBreak.
     */
    private b adInfoResolver = new b() {
        @Override
        public Object a(Object args) {

            Object retVal;
            HashMap<String, Object> events = (HashMap<String, Object>) args;

            if (events.containsKey("ad")) {
                retVal = events.get("ad");
            } else {
                AdInfo adInfo = playerDelegate.getAdInfo();
                events.put("ad", adInfo);
                b.b(a, "Data from delegate > AdInfo: " + events.get("ad"));
                retVal = events.get("ad");
            }

            return retVal;
        }
    };

    /**
     * Cached under the key pod; it serves the pod.* keys and ad.isInAdBreak.
     */
    private b adBreakInfoResolver = new b() {
        @Override
        public Object a(Object args) {

            Object retVal;
            HashMap<String, Object> events = (HashMap<String, Object>) args;

            if (events.containsKey("pod")) {
                retVal = events.get("pod");
            } else {
                AdBreakInfo adBreakInfo = playerDelegate.getAdBreakInfo();
                events.put("pod", adBreakInfo);
                b.b(a, "Data from delegate > AdBreakInfo: " + events.get("pod"));
                retVal = events.get("pod");
            }

            return retVal;
        }
    };

    /**
     * Same pattern under the key chapter; the base delegate returns null, which every chapter.*
     * resolver treats as no chapter.
     */
    private b chapterInfoResolver = new b() {
        @Override
        public Object a(Object args) {

            Object retVal;
            HashMap<String, Object> events = (HashMap<String, Object>) args;

            if (events.containsKey("chapter")) {
                retVal = events.get("chapter");
            } else {
                ChapterInfo chapterInfo = playerDelegate.getChapterInfo();
                events.put("chapter", chapterInfo);
                b.b(a, "Data from delegate > ChapterInfo: " + events.get("chapter"));
                retVal = events.get("chapter");
            }

            return retVal;
        }
    };

    /**
     * Same pattern under the key qos, for the qos.* resolvers.
     */
    private b qosInfoResolver = new b() {
        @Override
        public Object a(Object args) {

            Object retVal;
            HashMap<String, Object> events = (HashMap<String, Object>) args;

            if (events.containsKey("qos")) {
                retVal = events.get("qos");
            } else {
                QoSInfo qosInfo = playerDelegate.getQoSInfo();
                events.put("qos", qosInfo);
                b.b(a, "Data from delegate > QoSInfo: " + events.get("qos"));
                retVal = events.get("qos");
            }

            return retVal;
        }
    };

    /**
     * Builds the key-to-resolver table and stores the request resolver in d; the inner classes
     * capture fnMap and cachedData, and both live as long as the plugin.
     */
    private void initDataResolvers() {

        final Map<String, b> fnMap = new HashMap<>();
        // Cleared at the start of each request, so delegate data is fetched fresh for each request
        // but read only once within it.
        final Map<String, Object> cachedData = new HashMap<>();

        /*
         * VideoInfo accesors.
         */
        fnMap.put("video.id", new b() {
            @Override
            public Object a(Object args) {
                // Every video.* resolver reads the same cached VideoInfo; a null result from the
                // delegate gives null here.
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                String retVal = null;
                if (videoInfo != null) retVal = videoInfo.b;
                b.a(a, "Resolving video.id: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.name", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                String retVal = null;
                if (videoInfo != null) retVal = videoInfo.c;
                b.a(a, "Resolving video.name: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.length", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                Double retVal = null;
                if (videoInfo != null) retVal = videoInfo.d;
                b.a(a, "Resolving video.length: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.playerName", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                String retVal = null;
                if (videoInfo != null) retVal = videoInfo.a;
                b.a(a, "Resolving video.playerName: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.streamType", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                String retVal = null;
                if (videoInfo != null) retVal = videoInfo.f;
                b.a(a, "Resolving video.streamType: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.playhead", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                // Defaults to 0 rather than null when there is no VideoInfo, so the tick handler's
                // Double cast always gets a number; repeated 0 readings can therefore count as a
                // stall.
                Double retVal = 0d;
                if (videoInfo != null) retVal  = videoInfo.e.doubleValue();
                b.a(a, "Resolving video.playhead: " + retVal);
                return retVal;
            }
        });

        fnMap.put("video.resumed", new b() {
            @Override
            public Object a(Object args) {
                VideoInfo videoInfo = (VideoInfo) videoInfoResolver.a(cachedData);
                boolean retVal = false;
                // Read by trackSessionStart; it stays false when there is no VideoInfo.
                if (videoInfo != null) retVal = videoInfo.g;
                b.a(a, "Resolving video.resumed: " + retVal);
                return retVal;
            }
        });

        /*
         * Internal State accesors
         */
        fnMap.put("video.playheadStalled", new b() {
            @Override
            public Object a(Object args) {
                // Returns this plugin's own stall flag, not delegate data, so no cache is
                // involved.
                return playheadStalled;
            }
        });

        /*
         * AdBreakInfo (aka, pod) accesors.
         */
        fnMap.put("pod.name", new b() {
            @Override
            public Object a(Object args) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) adBreakInfoResolver.a(cachedData);
                String retVal = null;
                if (adBreakInfo != null) retVal = adBreakInfo.b;
                b.a(a, "Resolving pod.name: " + retVal);
                return retVal;
            }
        });

        fnMap.put("pod.playerName", new b() {
            @Override
            public Object a(Object args) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) adBreakInfoResolver.a(cachedData);
                String retVal = null;
                if (adBreakInfo != null) retVal = adBreakInfo.a;
                b.a(a, "Resolving pod.playerName: " + retVal);
                return retVal;
            }
        });

        fnMap.put("pod.position", new b() {
            @Override
            public Object a(Object args) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) adBreakInfoResolver.a(cachedData);
                Long retVal = null;
                if (adBreakInfo != null) retVal = adBreakInfo.c;
                b.a(a, "Resolving pod.position: " + retVal);
                return retVal;
            }
        });

        fnMap.put("pod.startTime", new b() {
            @Override
            public Object a(Object args) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) adBreakInfoResolver.a(cachedData);
                Double retVal = null;
                if (adBreakInfo != null) retVal = adBreakInfo.d;
                b.a(a, "Resolving pod.startTime: " + retVal);
                return retVal;
            }
        });

        fnMap.put("ad.isInAdBreak", new b() {
            @Override
            public Object a(Object args) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) adBreakInfoResolver.a(cachedData);
                // True whenever the delegate returns any AdBreakInfo, whatever its field values.
                boolean retVal = adBreakInfo != null? true : false;
                b.a(a, "Resolving ad.isInAdBreak: " + retVal);
                return retVal;
            }
        });

        /*
         * AdInfo accesors.
         */
        fnMap.put("ad.isInAd", new b() {
            @Override
            public Object a(Object args) {

                AdInfo adInfo = (AdInfo)adInfoResolver.a(cachedData);
                // Any non-null AdInfo counts as being in an ad; the idle-resume handler,
                // trackSeekComplete and the tick handler all read this key.
                boolean retVal = adInfo != null ? true : false;
                b.a(a, "Resolving ad.isInAd: " + retVal);

                return retVal;
            }
        });

        fnMap.put("ad.id", new b() {
            @Override
            public Object a(Object args) {
                AdInfo adInfo = (AdInfo) adInfoResolver.a(cachedData);
                String retVal = null;
                if (adInfo != null) retVal = adInfo.a;
                b.a(a, "Resolving ad.id: " + retVal);
                return retVal;
            }
        });

        fnMap.put("ad.name", new b() {
            @Override
            public Object a(Object args) {
                AdInfo adInfo = (AdInfo) adInfoResolver.a(cachedData);
                String retVal = null;
                if (adInfo != null) retVal = adInfo.b;
                b.a(a, "Resolving ad.name: " + retVal);
                return retVal;
            }
        });

        fnMap.put("ad.length", new b() {
            @Override
            public Object a(Object args) {
                AdInfo adInfo = (AdInfo) adInfoResolver.a(cachedData);
                Double retVal = null;
                if (adInfo != null) retVal = adInfo.c;
                b.a(a, "Resolving ad.length: " + retVal);
                return retVal;
            }
        });

        fnMap.put("ad.position", new b() {
            @Override
            public Object a(Object args) {
                AdInfo adInfo = (AdInfo) adInfoResolver.a(cachedData);
                Long retVal = null;
                if (adInfo != null) retVal = adInfo.d;
                b.a(a, "Resolving ad.position: " + retVal);
                return retVal;
            }
        });

        /*
         * ChapterInfo accesors.
         */
        fnMap.put("chapter.isInChapter", new b() {
            @Override
            public Object a(Object args) {
                ChapterInfo chapterInfo = (ChapterInfo) chapterInfoResolver.a(cachedData);
                // Any non-null ChapterInfo counts as being in a chapter; the idle-resume handler
                // reads this key.
                boolean retVal = chapterInfo != null ? true : false;
                b.a(a, "Resolving chapter.isInChapter: " + retVal);
                return retVal;
            }
        });

        fnMap.put("chapter.name", new b() {
            @Override
            public Object a(Object args) {
                ChapterInfo chapterInfo = (ChapterInfo) chapterInfoResolver.a(cachedData);
                String retVal = null;
                if (chapterInfo != null) retVal = chapterInfo.a;
                b.a(a, "Resolving chapter.name: " + retVal);
                return retVal;
            }
        });

        fnMap.put("chapter.length", new b() {
            @Override
            public Object a(Object args) {
                ChapterInfo chapterInfo = (ChapterInfo) chapterInfoResolver.a(cachedData);
                Double retVal = null;
                if (chapterInfo != null) retVal = chapterInfo.b;
                b.a(a, "Resolving chapter.length: " + retVal);
                return retVal;
            }
        });

        fnMap.put("chapter.position", new b() {
            @Override
            public Object a(Object args) {
                ChapterInfo chapterInfo = (ChapterInfo) chapterInfoResolver.a(cachedData);
                // Unlike the other chapter fields, this one defaults to 0 rather than null when
                // there is no chapter.
                Long retVal = 0L;
                if (chapterInfo != null) retVal = chapterInfo.c.longValue();
                b.a(a, "Resolving chapter.position: " + retVal);
                return retVal;
            }
        });

        fnMap.put("chapter.startTime", new b() {
            @Override
            public Object a(Object args) {
                ChapterInfo chapterInfo = (ChapterInfo) chapterInfoResolver.a(cachedData);
                Double retVal = null;
                if (chapterInfo != null) retVal = chapterInfo.d;
                b.a(a, "Resolving chapter.startTime: " + retVal);
                return retVal;
            }
        });

        /*
         * QoSInfo accesors
         */
        fnMap.put("qos.bitrate", new b() {
            @Override
            public Object a(Object args) {
                QoSInfo qosInfo = (QoSInfo) qosInfoResolver.a(cachedData);
                Long retVal = null;
                if (qosInfo != null) retVal = qosInfo.a;
                b.a(a, "Resolving qos.bitrate: " + retVal);
                return retVal;
            }
        });

        fnMap.put("qos.fps", new b() {
            @Override
            public Object a(Object args) {
                QoSInfo qosInfo = (QoSInfo) qosInfoResolver.a(cachedData);
                Double retVal = null;
                if (qosInfo != null) retVal = qosInfo.b;
                b.a(a, "Resolving qos.fps: " + retVal);
                return retVal;
            }
        });

        fnMap.put("qos.droppedFrames", new b() {
            @Override
            public Object a(Object args) {
                QoSInfo qosInfo = (QoSInfo) qosInfoResolver.a(cachedData);
                Long retVal = null;
                if (qosInfo != null) retVal = qosInfo.c;
                b.a(a, "Resolving qos.droppedFrames: " + retVal);
                return retVal;
            }
        });

        fnMap.put("qos.startupTime", new b() {
            @Override
            public Object a(Object args) {
                QoSInfo qosInfo = (QoSInfo) qosInfoResolver.a(cachedData);
                Double retVal = null;
                // Example: a startup time of 1.5 gives 1500.0.
                if (qosInfo != null) retVal = qosInfo.d * 1000; // Startup time is in seconds. Convert to ms.
                b.a(a, "Resolving qos.startupTime: " + retVal);
                return retVal;
            }
        });

        // Given a list of keys, returns a map with one entry per key, holding null for any key not
        // in fnMap; a null or empty list returns null rather than an empty map.
        d = new b() {
            @Override
            public Object a(Object args)
            {
                @SuppressWarnings("unchecked") ArrayList<String> variables = (ArrayList<String>) args;

                if ((variables == null) || variables.size() == 0) {
                    return null;
                }

                // Setup the retData hash. Data will be retrieved from
                // registered providers, and cached in the cachedData hash.
                cachedData.clear();

                Map<String, Object> retData = new HashMap<>();

                // Example: for [ad.isInAd, video.playhead], with no AdInfo and a VideoInfo at
                // 12.0, the result is {ad.isInAd=false, video.playhead=12.0}, and getAdInfo and
                // getVideoInfo are each called once.
                for (String variable : variables) {

                    // Resolving primitive values.
                    b resolverFn = fnMap.containsKey(variable)? fnMap.get(variable) : null;
                    // The resolvers ignore the argument passed here and read the captured
                    // cachedData instead.
                    retData.put(variable, resolverFn != null? resolverFn.a(this) : null);
                }

                return retData;
            }
        };
    }

    /*
     * Helper functions
     **********************************************/
    /**
     * Examines if state is ready for tracking.
     */
    private boolean ensureSessionActive(String caller) {

        // True whenever a video is loaded, even if the auto-start below returns early; false only
        // when nothing is loaded.
        boolean retValue = false;

        if (videoLoaded == false) {
            b.c(a, "#" + caller + "() > No active tracking session.");
        }
        else {

            retValue = true;

            if (sessionStarted == false) {
                // Internally auto start a tracking session.
                b.b(a, "#" + caller + "() > Tracking session auto-start.");
                // trackSessionStart never calls back into this method, so the auto-start cannot
                // recurse.
                trackSessionStart();
            }
        }

        return retValue;
    }

    /**
     * Reset playhead state
     */
    private void resetPlayheadState() {
        // The stall branch of the tick handler requires lastPlayhead >= 0, so the first tick after
        // a load only records its reading.
        lastPlayhead = -1;
        stalledPlayheadCount = 0;
        playheadStalled = false;
        // Cleared without going through stopPlayheadTimer, so no trackExitStall runs here.
        playheadTimerRunning = false;
        resetPlayheadTimer();
    }

    /**
     * Reset player clock for heartbeat
     * @internal
     */
    private void resetPlayheadTimer() {

        b.a(a, "_resetTimer().");

        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "adobe-player");
        params.put("interval", timerInterval);
        // Recreating the clock with the interval is also how stopPlayheadTimer stops it;
        // resumePlayheadTimer later resumes the same name with reset set to true.
        e.a("service.clock", "create", params);
    }

    /**
     * Starts the player clock for heartbeat
     * @internal
     */
    private void resumePlayheadTimer() {

        b.a(a, "_resumeTimer().");

        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "adobe-player");
        params.put("reset",true);
        e.a("service.clock", "resume", params);
    }

    /**
     * Stalled reported when playhead isn't updated, cleared when playhead starts changing again
     */
    private void trackPlayheadStall() {

        if(c() == false) {
            return;
        }

        if(playheadStalled) {
            return;
        }

        b.a(a, "#_trackPlayheadStall(), _playheadStalled: " + playheadStalled);

        // The count starts over; while playheadStalled stays true, reaching the threshold again
        // sends nothing.
        stalledPlayheadCount = 0;

        // The stall is reported as a plain pause event.
        playheadStalled = true;
        // Sent without event details, unlike trackPause, which adds filter_report set to false.
        a("pause", null);
    }

    private void trackExitStall() {

        if(c() == false) {
            return;
        }

        // Any changed reading restarts the count, even when no stall was reported.
        stalledPlayheadCount = 0;

        if(playheadStalled == false) {
            return;
        }
        b.a(a, "#_trackExitStall calling trackPlay(), previous: " + lastPlayhead + ", stalledPlayheadCount: " + stalledPlayheadCount + ", playheadStalled: " + playheadStalled);

        // While the clock runs, the stall ends with a play event sent through trackPlay. A stall
        // ended by stopping the clock (pause, seek, complete, unload) sends none and keeps it stopped.
        playheadStalled = false;
        // trackPlay goes through ensureSessionActive and startPlayheadTimer; since the timer is
        // already running, only the play event results.
        if (playheadTimerRunning) trackPlay();
    }

    /**
     * Handle play-seek event, start the player clock for heartbeat
     */
    private void startPlayheadTimer() {

        b.a(a, "#_startPlayheadTimer(), playheadTimerRunning: " + playheadTimerRunning);
        // Repeated plays or seek completions therefore resume the clock only once.
        if(playheadTimerRunning == false) {
            /*
             * Set player timer started flag
             */
            playheadTimerRunning = true;
            resumePlayheadTimer();
        }
    }

    /**
     * Handle pause-seek event.
     * Stop the player clock for heartbeat.
     */
    private void stopPlayheadTimer() {

        b.a(a, "#_stopPlayheadTimer(), playheadTimerRunning: " + playheadTimerRunning);
        if(playheadTimerRunning) {
            resetPlayheadTimer();
            // The flag is cleared before trackExitStall, so a stall ended by stopping does not
            // call trackPlay, which would restart the clock.
            playheadTimerRunning = false;
            trackExitStall();
        }
    }

    /**
     * Clock tick handler: consecutive unchanged playhead readings are tracked as a stall.
     */
    private b playheadTimerHandler = new b() {

        @Override
        public Object a(Object args)
        {
            if(c() == false) {
                return null;
            }

            double currentPlayhead;

            ArrayList<String> variables = new ArrayList<>();
            variables.add("ad.isInAd");
            variables.add("video.playhead");
            HashMap<String, Object> retData = (HashMap<String, Object>)VideoPlayerPlugin.this.a(variables);

            // The branch depends on the inAd field, not on the fresh ad.isInAd reading, which can
            // only clear the field. An ad that begins without an idle resume or a seek completion
            // never enters here.
            if(inAd) {
                // Clear playhead stall if an ad starts, so that lastPlayhead is checked for exit stall right after ad end.
                if(playheadStalled) {
                    trackExitStall();
                }

                // If an ad had started, but it has since ended, then unset inAd flag.
                if(retData.containsKey("ad.isInAd") && !(Boolean)retData.get("ad.isInAd")) {
                    inAd = false;
                }

                // Returning before the update below leaves lastPlayhead at its pre-ad value for
                // the first comparison after the ad.
                return null;
            }

            // Unboxes the resolved Double, which is 0 when there is no VideoInfo.
            currentPlayhead = (Double)retData.get("video.playhead");

            // Any change, including the first reading after -1, ends a stall and restarts the
            // count.
            if(currentPlayhead != lastPlayhead) {
                // Normal playback, make sure all flags are cleared.
                trackExitStall();

            } else if((lastPlayhead >= 0) && currentPlayhead == lastPlayhead) {
                // Playhead hasn't moved, let's track a stall if none is detected.

                stalledPlayheadCount++;
                // Example with one-unit ticks: readings 10, 10, 10 give counts 1 and then 2, so
                // the third equal reading reaches stallThreshold and reports the stall.
                // trackPlayheadStall then zeroes the count. Later equal readings can reach the
                // threshold again, but playheadStalled blocks a second report.
                if(stalledPlayheadCount == stallThreshold && !playheadStalled) {

                    b.a(a, "#_playheadTimer calling trackPlayheadStall(), previous: " + lastPlayhead + ", current: " + currentPlayhead + ", stalledPlayheadCount: " + stalledPlayheadCount + ", playheadStalled: " + playheadStalled);

                    trackPlayheadStall();
                }
            }

            // Stored on both branches, so each tick compares with the tick before it.
            lastPlayhead = currentPlayhead;
            return null;
        }
    };
}
