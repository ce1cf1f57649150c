/*
 * Adds an NLQoSTracker posting to a local BackendServer's /qos path, drives app events, activity
 * start and stop, and a live media tracker, then polls the recorded posts for matching fields.
 * Each test gets a fresh server, started in setUp and stopped in tearDown. await and count share
 * matches, which also requires the path to be exactly /qos. Other tests check QoSMediaCollector,
 * QoSHttpConnection's connection pool, an EpgHelper round trip and the JS engine's strict mode
 * directly.
 */
package com.garlavo.android.tracking.qos;

import android.app.Application;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.bean.EpgHelper;
import com.garlavo.android.tracking.core.param.event.NLTrackingEventParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaChannelParams;
import com.garlavo.android.tracking.js.JSTrackingEngine;
import com.garlavo.android.tracking.js.JSTrackingException;
import com.garlavo.android.tracking.js.JSTrackingModule;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** QoS events through js/qos.js to the stand-in's /qos endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QoSTrackingTest {
   private static final String QOS = "http://localhost:18080/qos";
   /**
    * Replaced for every test, so records never carry over between tests.
    */
   private BackendServer mServer;

   @Before
   public void setUp() {
      mServer = BackendServer.start();
   }

   @After
   public void tearDown() {
      mServer.stop();
   }

   @Test
   public void firstLaunchAndMediaEventsArriveWithMappedFieldsUndefinedEventsDoNot() throws Exception {
      // The 30000 ms interval is reported as "30" in the launch post, i.e. in seconds.
      addTracker(30000);
      // Nothing but addTracker precedes this, so the first-launch post follows from adding the
      // tracker.
      Map<String, String> launch = await("type", "APP", "action", "FIRSTLAUNCH");
      assertEquals("sportsnet", launch.get("siteid"));
      assertEquals("android", launch.get("productid"));
      assertEquals("30", launch.get("interval"));
      assertNotNull(launch.get("sessionid"));
      assertNotNull(launch.get("network"));
      // No posted field name may start with an underscore; the message lists the keys when one
      // does.
      assertFalse(launch.keySet().toString(), launch.keySet().stream().anyMatch(k -> k.startsWith("_")));

      // APP/CRASH is not an event the script defines
      NLTracking.getInstance().track(new NLTrackingEventParams("APP", null, "CRASH"));

      String url = "http://localhost:18080/stream/channel/sn247/live.m3u8";
      MediaRequest request = new MediaRequest(url, 2);
      NLTracking.getInstance().initMediaRequest(request, new NLTrackingMediaChannelParams("1", "24x7 Live"));
      MediaAnalytics analytics = NLTracking.getInstance().getMediaAnalytics();
      MediaAnalytics.MediaTracker tracker = analytics.createTracker(livePlayer(request));
      tracker.trackOpen();
      // Prepared with duration 0, as a live stream has none.
      tracker.trackPrepared(0);
      tracker.trackCompletion();
      tracker.trackRelease(false);
      analytics.destroyTracker(tracker);

      // The viewid of the channel heartbeat ties the START, COMPLETE and PCT lookups below to this
      // one view.
      String view = await("action", "HEARTBEAT", "mediatype", "CHANNEL", "status", "LIVE").get("viewid");
      await("type", "VIDEO", "action", "START", "mediaid", "1", "medianame", "24x7 Live", "url", url, "viewid", view);
      Map<String, String> complete = await("action", "COMPLETE", "mediaid", "1", "viewid", view);
      // A live view's COMPLETE reports length -1.
      assertEquals("-1", complete.get("length"));
      await("action", "PCT", "pct", "100", "viewid", view);
      // Counts are read without waiting, so this only checks the posts already recorded.
      assertEquals(0, count("action", "CRASH") + count("action", "QUIT"));
   }

   @Test
   public void heartbeatTicksOnTheMainLooperOnlyInForeground() throws Exception {
      // A 1000 ms interval makes one second of looper time enough for one heartbeat.
      addTracker(1000);
      NLTracking.getInstance().onActivityStart();
      // The heartbeat runs on the main looper, so it only fires when looper time is advanced.
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      await("type", "APP", "action", "HEARTBEAT");
      NLTracking.getInstance().onActivityStop();
      await("type", "APP", "action", "STOP");
      // Three seconds would give three more heartbeats if stopping the activity had not stopped
      // the timer.
      ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
      // Lets any late post arrive before counting.
      Thread.sleep(300);
      assertEquals(1, count("type", "APP", "action", "HEARTBEAT"));
   }

   @Test
   public void aViewQuitBeforePrepareWatchedNothing() {
      QoSMediaCollector collector = new QoSMediaCollector(livePlayer(null));
      collector.mediaOpened();
      // Five seconds pass between open and release, but with no prepare none of them count as
      // watched.
      ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
      collector.mediaRelease();
      assertEquals(0L, collector.getHashMap().get("_watchedTime"));
   }

   @Test
   public void aPostGivesItsConnectionBackToThePool() throws Exception {
      NLTracking.getInstance().setDebugMode(false);
      // The client is a private static field, reached by reflection to get its ConnectionPool.
      Field client = QoSHttpConnection.class.getDeclaredField("sOkHttpClient");
      client.setAccessible(true);
      ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
      // Emptying the pool first means any idle connection counted below came from this post.
      pool.evictAll();
      QoSHttpConnection.connect(QOS, Collections.singletonMap("type", "PING"));
      await("type", "PING");
      // The connection can go back to the pool after the server has recorded the post, so idle
      // connections are polled for up to two seconds.
      for (long end = System.currentTimeMillis() + 2000; pool.idleConnectionCount() == 0 && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
      assertTrue(pool.idleConnectionCount() > 0);
   }

   @Test
   public void anEpgDateFormatsToTextThatParsesBack() {
      // Formatting then parsing must give back the same millisecond value.
      assertEquals(1700000000000L, EpgHelper.parse(EpgHelper.format(1700000000000L)));
   }

   @Test
   public void aScriptWithoutSettingsLoadsAndStrictModeRaisesItsError() {
      JSTrackingEngine engine = JSTrackingEngine.getInstance(RuntimeEnvironment.getApplication());
      // A module with no settings, whose track always throws and whose trackMedia returns its
      // input.
      engine.provideModule("js/nosettings", "exports.track = function (d) { throw 'no track'; };"
            + " exports.trackMedia = function (d) { return d; };");
      JSTrackingModule module = engine.require("js/nosettings");
      // A module without settings answers null for a missing setting rather than failing to load.
      assertNull(module.getSettings("LIVE_DURATION"));
      engine.setStrict(true);
      try {
         module.track(Collections.singletonMap("_trackType", "APP"));
         fail("the script's error is raised in strict mode");
      } catch (JSTrackingException expected) {
      } finally {
         // Restores non-strict mode on the engine getInstance returned, even if the assertion
         // fails.
         engine.setStrict(false);
      }
   }

   private static void addTracker(long interval) {
      NLTracking.getInstance().addTracker(new NLQoSTracker.Builder(RuntimeEnvironment.getApplication())
            .setSiteId("sportsnet").setProductId("android").setServerUrl(QOS)
            .setUpdateInterval(interval).build());
   }

   /** A live player that is playing; every other member answers zero or null. */
   private static MediaControl livePlayer(MediaRequest request) {
      return (MediaControl) Proxy.newProxyInstance(MediaControl.class.getClassLoader(),
            new Class<?>[] { MediaControl.class }, (proxy, method, args) -> {
               Class<?> type = method.getReturnType();
               if (method.getName().equals("getMediaRequest")) return request;
               // Only isLive and isPlaying answer true; every other boolean method answers false.
               if (type == boolean.class) return method.getName().matches("isLive|isPlaying");
               if (type == int.class) return 0;
               if (type == long.class) return 0L;
               return null;
            });
   }

   private Map<String, String> await(String... fields) throws InterruptedException {
      // Polls every 50 ms for up to ten seconds; the first match wins.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
         for (BackendServer.Record r : mServer.getRecords()) {
            if (matches(r, fields)) return r.fields;
         }
      }
      fail("not posted: " + Arrays.toString(fields) + " in " + mServer.getRecords());
      return null;
   }

   /**
    * Counts the posts recorded so far, without waiting for more.
    */
   private int count(String... fields) {
      return (int) mServer.getRecords().stream().filter(r -> matches(r, fields)).count();
   }

   private static boolean matches(BackendServer.Record r, String[] fields) {
      for (int i = 0; i < fields.length; i += 2) {
         if (!fields[i + 1].equals(r.fields.get(fields[i]))) return false;
      }
      // A post matches only when every name/value pair matches and its path is exactly /qos.
      return r.path.equals("/qos");
   }
}
