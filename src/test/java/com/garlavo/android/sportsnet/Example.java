/*
 * Runs each library call the app itself does not make against a BackendServer on the local
 * machine, then summarizes what that server recorded. The test method starts the server, then
 * calls tracking, account, location and skin in that order. It waits a second, then groups the
 * server's records into kinds, counted in first-seen order. The server is stopped in a finally
 * block, so it stops even when a step throws. The tracking step needs AppDriver.hostAdobeSdk
 * before its trackers are built, and the skin step builds the zip that ZipUtil then unpacks.
 */
package com.garlavo.android.sportsnet;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.garlavo.android.account.common.bean.BillingInfo;
import com.garlavo.android.account.common.bean.UserInfo;
import com.garlavo.android.account.location.LocationService;
import com.garlavo.android.account.location.LocationUtil;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.event.NLTrackingEventParams;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaGameParams;
import com.garlavo.android.tracking.oa.NLOATracker;
import com.garlavo.android.tracking.qos.NLQoSTracker;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.theme.skin.bean.SkinInfo;
import com.garlavo.theme.util.MD5Util;
import com.garlavo.theme.util.ResUtil;
import com.garlavo.theme.util.ThemeFileUtil;
import com.garlavo.theme.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stub.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README example: the library calls the app does not make itself (tracking, account, location,
 * skins), each made as a caller would against the stand-in server, printing what came back. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Example {
   /**
    * Base of every URL handed to the libraries below, for the tracking, account, geo and skin
    * requests alike.
    */
   private static final String HOST = "http://localhost:18080";

   @Test
   public void run() throws Exception {
      // Because @Config names the plain Application class, Robolectric creates that class, not the
      // app's own Application.
      final Application context = RuntimeEnvironment.getApplication();
      // The server is started before any library call and stopped only in the finally block below.
      final BackendServer server = BackendServer.start();
      try {
         tracking(context);
         account(context);
         location(context);
         skin(context);
         // Waits a second of real time before reading the records, so hits still being sent have
         // time to arrive.
         Thread.sleep(1000);
         System.out.println("== records the stand-in kept");
         // each kind of record once, in the order first sent, with how many were kept
         Map<String, Integer> kinds = new LinkedHashMap<>();
         for (BackendServer.Record r : server.getRecords()) {
            // Builds one key per record. /b/ss/ paths are keyed by pageName and action, /hb by
            // event type and playhead, and anything else goes to the /qos branch. That branch uses
            // type, or mediatype when type is absent, and action, or category when action is
            // absent. merge with Integer::sum counts repeats, so a key met three times ends at 3.
            kinds.merge(r.path.startsWith("/b/ss/") ? "/b/ss/ pageName=" + r.fields.get("pageName") + " action="
                  + r.fields.get("action") : r.path.equals("/hb") ? "/hb " + r.fields.get("event.type") + "@"
                  + r.fields.get("event.playhead") : "/qos " + r.fields.getOrDefault("type", r.fields.get("mediatype")) + " " + r.fields.getOrDefault("action",
                  r.fields.get("category")),
                  1, Integer::sum);
         }
         // The LinkedHashMap keeps first-seen order, and a count is printed only above one, for
         // example "(x3)".
         kinds.forEach((kind, n) -> System.out.println(kind + (n > 1 ? " (x" + n + ")" : "")));
      } finally {
         server.stop();
      }
   }

   /**
    * hostAdobeSdk must come before the OA tracker is built. Config.setContext is also called
    * first, so that tracker has the context from the start.
    */
   private static void tracking(Context context) throws Exception {
      AppDriver.hostAdobeSdk(context);

      NLTracking tracking = NLTracking.getInstance();
      tracking.addTracker(new NLQoSTracker.Builder(context).setSiteId("sportsnet").setProductId("android")
            .setServerUrl(HOST + "/qos").setUpdateInterval(10000).build());
      com.adobe.mobile.Config.setContext(context);
      tracking.addTracker(new NLOATracker.Builder(context).builder());

      // onActivityStart opens the session that the page, event and media calls below report into;
      // onActivityStop closes it at the end.
      tracking.onActivityStart();
      tracking.track(NLTrackingPageParams.newInstance("VIEW", "Scores"));
      tracking.track(new NLTrackingEventParams("VIDEO", "PLAY"));

      MediaRequest request = new MediaRequest(HOST + "/vod/game7.m3u8", 1);
      tracking.initMediaRequest(request, new NLTrackingMediaGameParams().setId("g7").setName("Leafs at Habs")
            .setHomeTeamName("Habs").setAwayTeamName("Leafs"));
      // Baseline for the proxy's getCurrentPosition, which reports the uptime elapsed since here.
      // After the 11-second idle below, it reports about 11000.
      final long start = SystemClock.uptimeMillis();
      // A dynamic proxy plays the player. It answers four methods and gives every other method a
      // default based on its return type.
      MediaControl player = (MediaControl) Proxy.newProxyInstance(MediaControl.class.getClassLoader(),
            new Class<?>[] { MediaControl.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getMediaRequest": return request;
                  case "getCurrentPosition": return (int) (SystemClock.uptimeMillis() - start);
                  case "getDuration": return 600000;
                  case "isPlaying": return true;
               }
               Class<?> type = method.getReturnType();
               // The (Object) cast keeps the conditional from being promoted to long. Without it,
               // int methods would get a boxed Long 0 instead of an Integer, and the proxy's
               // result would fail to convert.
               return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? (Object) 0L : null;
            });
      MediaAnalytics analytics = tracking.getMediaAnalytics();
      // The tracker goes through open, prepared with the same 600000 duration that getDuration
      // returns, eleven seconds of play, pause and release. Only then is it destroyed.
      MediaAnalytics.MediaTracker tracker = analytics.createTracker(player);
      tracker.trackOpen();
      tracker.trackPrepared(600000);
      // Moves the main looper clock, and SystemClock with it, eleven seconds ahead and runs the
      // tasks that fall due.
      ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
      tracker.trackPause(false);
      tracker.trackRelease(false);
      analytics.destroyTracker(tracker);
      tracking.onActivityStop();
   }

   private static void account(Context context) throws Exception {
      // HttpDataService is initialized before the account service that issues requests; the server
      // config is then loaded from HOST.
      HttpDataService.initialize(context);
      SportsNetAccountService account = SportsNetAccountService.getInstance();
      account.initialize(context, true);
      account.loadAccountServerConfig(HOST + "/account/config.xml");
      UserInfo user = new UserInfo("cat@example.com", "cat123", "Cat");
      System.out.println("== account");
      // Each call's result code is printed in the order a new user would go through the steps:
      // register, check name, log in, order, subscribe, billing, session poll.
      System.out.println("register: " + account.register(user).getCode());
      System.out.println("checkUsername: " + account.checkUsername(user.username).getCode());
      System.out.println("login: " + account.login(context, user.username, user.password).getCode());
      System.out.println("order: " + account.order("p1", user).getCode());
      System.out.println("subscription: " + account.subscription("sn-monthly", user).getCode());
      BillingInfo billing = account.getBillingInfo();
      System.out.println("billing: " + billing.getCode() + ", hasSubscription " + billing.isHasSubscription());
      System.out.println("sessionpoll: isLoggedIn " + account.checkSessionpoll().isLoggedIn());
   }

   private static void location(Application context) throws Exception {
      // The permission, an enabled GPS provider and a last known fix are set up before
      // requestLocation runs, so a fix is already available when it asks.
      shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(43.65);
      fix.setLongitude(-79.38);
      fix.setTime(System.currentTimeMillis());
      shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
      shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

      LocationUtil.requestLocation(context, true);
      // Robolectric plays the host that runs the started service
      Intent started = shadowOf(context).getNextStartedService();
      // Robolectric records started services without running them. The recorded intent is
      // therefore used to build LocationService, with flags 0 and start id 1 passed to
      // onStartCommand.
      Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
      LocationUtil.setGeoCoord();
      System.out.println("== location: " + LocationUtil.getLat() + "," + LocationUtil.getLon()
            + "; request through HttpDataService, the stand-in prints the header it saw:");
      HttpDataService.getRemoteData(HOST + "/page/geo");
   }

   private static void skin(Context context) throws Exception {
      // A blank 7x5 PNG, so the drawable printed at the end can be checked against those
      // dimensions.
      BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      byte[] color = "<color>#FF0000</color>".getBytes("UTF-8");
      // the skin as downloaded, and the MD5 its server gives: paths below the folder and bytes, sorted
      SkinInfo skin = new SkinInfo(HOST + "/skins/dark.zip");
      File zip = ThemeFileUtil.getSkinZipFile(context, skin);
      zip.getParentFile().mkdirs();
      // The MD5 covers each entry's name bytes followed by its data. The entries are added in
      // sorted path order, so the digest follows that order.
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         put(out, md5, "color/text_main.xml", color);
         put(out, md5, "drawable/bg.png", png.toByteArray());
      }
      StringBuilder hex = new StringBuilder();
      // Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32 characters.
      for (byte b : md5.digest()) hex.append(String.format("%02x", b));

      // Unpacks the zip written at getSkinZipFile's location; the returned folder is then checked
      // against the digest.
      File installed = ZipUtil.upZipSkin(context, skin);
      System.out.println("== skin installed in files/" + installed.getName() + ", MD5 " + hex + " matches: "
            + MD5Util.checkFileMD5(installed, hex.toString()));
      // initData runs before uploadResources loads the installed folder, so the isContainsResource
      // checks look at this skin.
      ResUtil.initData();
      ResUtil.uploadResources(installed, null);
      Drawable bg = ResUtil.getDrawableFromStorage(context, installed + "/drawable/bg.png", null);
      System.out.println("skin has /drawable/bg: " + ResUtil.isContainsResource("/drawable/bg") + ", /color/text_main: "
            + ResUtil.isContainsResource("/color/text_main") + "; bg: " + bg.getClass().getSimpleName() + " "
            + bg.getIntrinsicWidth() + "x" + bg.getIntrinsicHeight());
   }

   /**
    * putNextEntry closes the previous entry, and closing the stream closes the last one, so no
    * explicit closeEntry is needed.
    */
   private static void put(ZipOutputStream out, MessageDigest md5, String name, byte[] data) throws Exception {
      out.putNextEntry(new ZipEntry(name));
      out.write(data);
      md5.update(name.getBytes("UTF-8"));
      md5.update(data);
   }
}
