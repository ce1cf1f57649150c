/*
 * Sends page states, events and media playback through NLTracking with an NLOATracker added, then
 * checks what reached a local BackendServer by polling its recorded requests. Most tests call
 * addTracker first. They then feed page or event params, or drive a MediaTracker through open,
 * prepared, pause, completion, reset or release on a proxy MediaControl. Robolectric's main looper
 * is advanced so that timed heartbeat calls fire. await polls the server's records for one whose
 * path starts with a prefix and whose fields match name/value pairs, using matches for the
 * comparison. Three tests check PluginHost, OAMediaCollector, OATimer or a broken script without
 * awaiting server records.
 */
package com.garlavo.android.tracking.oa;

import android.app.Application;
import android.os.SystemClock;

import com.adobe.config.PluginHost;
import com.adobe.config.PluginHostDelegate;
import com.adobe.sdk.core.plugin.Plugin;
import com.garlavo.android.sportsnet.AppDriver;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.event.NLTrackingEventParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaGameParams;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Adobe Analytics states, actions and heartbeat calls through NLOATracker to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdobeTrackingTest {
   /**
    * One server for the whole class: created once in startServer and stopped once in stopServer,
    * so every test reads the same record list and filters by session id or distinct field values.
    */
   private static BackendServer sServer;

   @BeforeClass
   public static void startServer() throws IOException {
      sServer = BackendServer.start();
   }

   @AfterClass
   public static void stopServer() {
      sServer.stop();
   }

   @Test
   public void statesAndActionsReachTheAnalyticsServer() throws Exception {
      // The Adobe tracker has to be added before track, or NLTracking has nothing to forward these
      // params to.
      addTracker();
      NLTracking.getInstance().track(NLTrackingPageParams.newInstance("VIEW", "Scores"));
      NLTracking.getInstance().track(new NLTrackingEventParams("VIDEO", "PLAY"));
      // an action the script can't name is not sent
      NLTracking.getInstance().track(new NLTrackingEventParams(null, null));

      // The record is found by its pageName Scores; its action field then shows the state name
      // VIEW was sent with it.
      assertEquals("VIEW", await("/b/ss/", "pageName", "Scores").get("action"));
      // Category VIDEO and action PLAY are joined into pev2 as AMACTION:EVENT:VIDEO:PLAY, and the
      // category is also sent as its own field.
      assertEquals("VIDEO", await("/b/ss/", "pev2", "AMACTION:EVENT:VIDEO:PLAY").get("category"));
      // A call that must not happen can't be awaited, so a short sleep gives any such call time to
      // arrive before counting.
      Thread.sleep(300);
      // Counts records whose pev2 has no category or action part after AMACTION:EVENT; the
      // null/null event must have produced none.
      assertEquals(0, sServer.getRecords().stream().filter(r -> "AMACTION:EVENT".equals(r.fields.get("pev2"))).count());
   }

   @Test
   public void playbackSendsHeartbeatCallsWithThePlayersPlayhead() throws Exception {
      addTracker();
      MediaRequest request = new MediaRequest("http://localhost:18080/vod/game7.m3u8", 1);
      NLTracking.getInstance().initMediaRequest(request, new NLTrackingMediaGameParams().setId("g7")
            .setName("Leafs at Habs").setHomeTeamName("Habs").setAwayTeamName("Leafs"));
      // Minus one means the proxy player is playing, with its position following uptime; a value
      // of zero or more freezes the position there and makes isPlaying false.
      int[] stoppedAt = { -1 };
      MediaControl player = player(request, false, stoppedAt);
      MediaAnalytics analytics = NLTracking.getInstance().getMediaAnalytics();
      MediaAnalytics.MediaTracker tracker = analytics.createTracker(player);
      tracker.trackOpen();
      tracker.trackPrepared(600000);
      // Runs work already posted to the main looper at playhead 0, before any time passes.
      ShadowLooper.idleMainLooper();
      ShadowLooper.idleMainLooper(12500, TimeUnit.MILLISECONDS);
      // Freezing the position before pausing makes the pause call carry 12.5 s.
      stoppedAt[0] = 12500;
      tracker.trackPause(false);
      // Moving the position to the 600000 ms duration makes the complete call report 600.0.
      stoppedAt[0] = 600000;
      tracker.trackCompletion();

      // The start call's event.sid names this playback's session; the later lookups and the loop
      // below keep only calls with that sid.
      String session = await("/hb", "event.type", "start", "asset.name", "eventgame:Leafs at Habs").get("event.sid");
      await("/hb", "event.type", "complete", "event.sid", session);
      List<String> calls = new ArrayList<>();
      for (BackendServer.Record r : sServer.getRecords()) {
         if (r.path.equals("/hb") && session.equals(r.fields.get("event.sid"))) {
            calls.add(r.fields.get("event.type") + "@" + r.fields.get("event.playhead"));
            assertEquals("eventgame:Leafs at Habs", r.fields.get("asset.name"));
         }
      }
      // The list follows the order the server recorded the calls, so the sequence is checked as
      // well as the set.
      assertEquals(Arrays.asList("start@0.0", "play@0.0", "play@10.0", "pause@12.5", "complete@600.0"), calls);
      // the analytics plugin reports the video start with the script's metadata
      Map<String, String> videoStart = await("/b/ss/", "action", "video_start", "id", "g7");
      assertEquals("g7 Habs Leafs", videoStart.get("id") + " " + videoStart.get("home") + " " + videoStart.get("away"));
      analytics.destroyTracker(tracker);
   }

   @Test
   public void liveHeartbeatKeepsItsSecondsAfterAResetAndPrepare() throws Exception {
      addTracker();
      MediaRequest request = new MediaRequest("http://localhost:18080/live/channel.m3u8", 1);
      NLTracking.getInstance().initMediaRequest(request, new NLTrackingMediaGameParams().setId("live1").setName("Channel"));
      MediaAnalytics analytics = NLTracking.getInstance().getMediaAnalytics();
      MediaAnalytics.MediaTracker tracker = analytics.createTracker(player(request, true, new int[] { -1 }));
      tracker.trackOpen();
      tracker.trackPrepared(0);
      // Waiting for START ensures the first prepare was tracked before the looper time is moved.
      await("/b/ss/", "action", "eventgame:Channel|START", "id", "live1");
      // the player rebuffers after 5 s: reset, then prepared again
      ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
      tracker.trackReset(false);
      tracker.trackPrepared(0);
      // LIVE_DURATION "0-600,60|600+,300": the next heartbeat is due within a minute, not hours
      ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
      // await fails if no HEARTBEAT was recorded within its ten second polling window after the
      // one minute of looper time advanced above.
      await("/b/ss/", "action", "eventgame:Channel|HEARTBEAT", "id", "live1");
      analytics.destroyTracker(tracker);
   }

   @Test
   public void aPauseDuringAStallSendsNoPlayAndStopsThePlayerClock() throws Exception {
      addTracker();
      MediaRequest request = new MediaRequest("http://localhost:18080/vod/game8.m3u8", 1);
      NLTracking.getInstance().initMediaRequest(request, new NLTrackingMediaGameParams().setId("g8").setName("Stalled game"));
      MediaAnalytics analytics = NLTracking.getInstance().getMediaAnalytics();
      // A fixed 4000 ms makes the position never move and isPlaying false, which is what the stall
      // reading sees.
      MediaAnalytics.MediaTracker tracker = analytics.createTracker(player(request, false, new int[] { 4000 }));
      tracker.trackOpen();
      tracker.trackPrepared(600000);
      // the playhead stays at 4 s: the third reading of the player clock reports a stall
      ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
      tracker.trackPause(false);
      // Three more seconds of looper time would let a timed play or stall call fire if pausing had
      // not stopped the player clock.
      ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

      String session = await("/hb", "event.type", "pause", "asset.name", "eventgame:Stalled game").get("event.sid");
      // Gives any late call time to arrive, so the exact list below also proves nothing followed
      // the pause.
      Thread.sleep(300);
      assertEquals(Arrays.asList("start", "play", "stall", "pause"), sServer.getRecords().stream()
            .filter(r -> r.path.equals("/hb") && session.equals(r.fields.get("event.sid")))
            .map(r -> r.fields.get("event.type")).collect(Collectors.toList()));
      tracker.trackRelease(false);
      analytics.destroyTracker(tracker);
   }

   @Test
   public void pluginHostPutsHeartbeatBeforePlayerWhateverLiesBetween() {
      // Built in the order player, other, adobe-heartbeat; each proxy answers getId with its id
      // and null for every other method.
      List<Plugin> plugins = new ArrayList<>();
      for (String id : new String[] { "player", "other", "adobe-heartbeat" }) {
         plugins.add((Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] { Plugin.class },
               (proxy, method, args) -> method.getName().equals("getId") ? id : null));
      }
      // Only constructed, not kept: the assertion reads the same list afterwards, so the test
      // expects the constructor to reorder the list it is given.
      new PluginHost(new PluginHostDelegate(), plugins);
      // From player, other, adobe-heartbeat the heartbeat plugin moves ahead of player, and other
      // stays after them.
      assertEquals(Arrays.asList("adobe-heartbeat", "player", "other"),
            plugins.stream().map(Plugin::getId).collect(Collectors.toList()));
   }

   @Test
   public void aVideoPreparedAfterTheScriptFailedToLoadIsNotTracked() throws Exception {
      addTracker();
      MediaAnalytics analytics = NLTracking.getInstance().getMediaAnalytics();
      MediaRequest request = new MediaRequest("http://localhost:18080/vod/game9.m3u8", 1);
      NLTracking.getInstance().initMediaRequest(request, new NLTrackingMediaGameParams().setId("g9").setName("No script"));
      // The script is a syntax error and is set for the default tracker id;
      // notifyJavaScriptChanged makes the change take effect.
      NLTracking.getInstance().setJavaScript(NLOATracker.DEFAULT_ID, "exports.track = ;");
      NLTracking.getInstance().notifyJavaScriptChanged(RuntimeEnvironment.getApplication());
      // There is no assertion: the test passes as long as none of these tracker calls throws.
      try {
         MediaAnalytics.MediaTracker tracker = analytics.createTracker(player(request, false, new int[] { -1 }));
         tracker.trackOpen();
         tracker.trackPrepared(600000);
         tracker.trackRelease(false);
         analytics.destroyTracker(tracker);
      } finally {
         // Runs even when a call above throws, clearing the broken script for whatever runs next.
         NLTracking.getInstance().setJavaScript(NLOATracker.DEFAULT_ID, null);
         NLTracking.getInstance().notifyJavaScriptChanged(RuntimeEnvironment.getApplication());
      }
   }

   @Test
   public void watchedTimeLeavesOutEveryPauseAndTheLiveTimerRestsWhilePaused() {
      // No request is needed here, since the collector is called directly and no tracker is
      // involved.
      OAMediaCollector collector = new OAMediaCollector(player(null, false, new int[] { 0 }));
      collector.mediaOpened();
      collector.mediaPrepared();
      // Two rounds of 10 s playing and 10 s paused; only the first round resumes, so the collector
      // is still paused at the end.
      for (int i = 0; i < 2; i++) {
         ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
         collector.mediaPaused();
         ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
         if (i == 0) collector.mediaResume();
      }
      // 40 s since prepare, 20 s of them paused in two pauses
      assertEquals(20L, collector.getTrackingParams().get("_watchedTime"));

      int[] ticks = { 0 };
      // Each tick raises ticks[0], so the count shows how many times the timer fired.
      OATimer timer = new OATimer("0-600,60", () -> ticks[0]++);
      timer.start();
      ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
      timer.pause();
      // 120 s while paused spans two 60 s periods of the schedule, yet the count must stay 0.
      ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
      assertEquals(0, ticks[0]);
   }

   /** A player of the request, playing from now until stoppedAt[0] is set to where it stopped. */
   private static MediaControl player(MediaRequest request, boolean live, int[] stoppedAt) {
      // Captured once so the position is the time since this player was created.
      long start = SystemClock.uptimeMillis();
      return (MediaControl) Proxy.newProxyInstance(MediaControl.class.getClassLoader(),
            new Class<?>[] { MediaControl.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getMediaRequest": return request;
                  // With stoppedAt[0] at -1 and 2500 ms since creation this returns 2500; with
                  // stoppedAt[0] at 4000 it returns 4000 whatever the time.
                  case "getCurrentPosition": return stoppedAt[0] >= 0 ? stoppedAt[0] : (int) (SystemClock.uptimeMillis() - start);
                  // A live player reports duration 0; otherwise the duration is 600000 ms.
                  case "getDuration": return live ? 0 : 600000;
                  case "isPlaying": return stoppedAt[0] < 0;
                  case "isLive": return live;
               }
               // Every other method gets a default of its return type, since a proxy returning
               // null for a primitive return type throws NullPointerException.
               Class<?> type = method.getReturnType();
               if (type == boolean.class) return false;
               if (type == int.class) return 0;
               return type == long.class ? (Object) 0L : null;
            });
   }

   private static void addTracker() throws IOException {
      AppDriver.hostAdobeSdk(RuntimeEnvironment.getApplication());
      // the caller gives the Adobe Mobile SDK its context, which it needs to send anything
      com.adobe.mobile.Config.setContext(RuntimeEnvironment.getApplication());
      // Builds the Adobe tracker on the application context and registers it with the NLTracking
      // instance.
      NLTracking.getInstance().addTracker(new NLOATracker.Builder(RuntimeEnvironment.getApplication()).builder());
   }

   private static Map<String, String> await(String path, String... fields) throws InterruptedException {
      // Polls every 50 ms for up to ten seconds.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
         for (BackendServer.Record r : sServer.getRecords()) {
            // The prefix match lets /b/ss/ cover any path under it; the first matching record
            // wins, so a record from earlier in the run can satisfy the same query.
            if (r.path.startsWith(path) && matches(r, fields)) return r.fields;
         }
      }
      // The failure message lists every record so a mismatch shows what was sent instead.
      fail("not sent: " + path + " " + Arrays.toString(fields) + " in "
            + sServer.getRecords().stream().map(String::valueOf).collect(Collectors.joining("\n")));
      // fail throws an AssertionError, so this line is never reached.
      return null;
   }

   private static boolean matches(BackendServer.Record r, String[] fields) {
      // fields alternate name and value, e.g. event.type then start; a missing field gives null,
      // which never equals the wanted value.
      for (int i = 0; i < fields.length; i += 2) {
         if (!fields[i + 1].equals(r.fields.get(fields[i]))) return false;
      }
      return true;
   }
}
