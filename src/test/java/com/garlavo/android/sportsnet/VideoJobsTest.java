/*
 * Plays video through the UI: each test launches to MainActivity, taps games or opens the LIVE
 * tab, signs in on LoginActivity when the player asks, registers stream data with
 * ShadowMediaPlayer and asserts on CommonVideoController. setUp gives two users different
 * subscriptions, a 1 s QoS period, a fresh account service, no cookies and uninitialized tracking,
 * so each test starts signed out with new trackers. The CaptionMediaPlayer shadow named in @Config
 * stands in for the media player in every test here. The QoS test reads the records the server
 * collected.
 */
package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SingleFragmentActivity;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaGameParams;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.media.control.impl.CommonVideoController;
import com.garlavo.media.control.impl.CommonVideoControllerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;

import stub.BackendServer;

/**
 * The video jobs from SplashActivity against the stand-in: a game and the 24x7 channel through
 * their gates to playback, the programme guide, the player's controls and the QoS events. Test
 * data adds pat (paid: NHL and NBA, channel) and sam (paid: NBA only, no channel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommonVideoControllerTest.CaptionMediaPlayer.class)
public class VideoJobsTest {
   /**
    * Base of every stream URL; assertPlays compares the full URL with the player's data source, so
    * it must match what the app requests.
    */
   private static final String HOST = "http://localhost:18080";
   /**
    * The leading "+" adds these qualifiers to the current ones, selecting the large-landscape
    * tablet layout.
    */
   private static final String TABLET = "+sw600dp-w960dp-h600dp-land";
   private BackendServer mServer;

   @Before
   public void setUp() throws Exception {
      AppDriver.useData("qosPeriodTime=1", "pat@example.com|pat123|Pat|\nsam@example.com|sam123|Sam|");
      mServer = BackendServer.start();
      mServer.subscribe("pat@example.com", true, "1,3");
      mServer.subscribe("sam@example.com", false, "3,13");
      SportsNetAccountService.destroyAccountService();
      // Cleared so a session cookie from the previous test is not sent.
      HttpDataService.clearCookies();
      // the trackers are set up once a process: again here, with this data's 1 s QoS period
      NLTracking.getInstance().setInitialized(false);
   }

   @After
   public void tearDown() {
      mServer.stop();
      System.clearProperty("stub.data");
   }

   @Test
   public void watchGameOnTabletThroughTheGates() {
      RuntimeEnvironment.setQualifiers(TABLET);
      MainActivity main = start();
      View pane = main.findViewById(R.id.page_video_content_container);
      // On a tablet the player lives inside MainActivity's pane rather than in a separate screen.
      CommonVideoController player = (CommonVideoController) pane.findViewById(R.id.d_video_controller);

      tapGame(main, "g10");
      // An upcoming game shows its notice instead of playing.
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_UPCOMING_GAME)));
      tapGame(main, "g8");
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_NEED_LOGIN_VIDEO)));
      // The login prompt also names both teams.
      assertTrue(AppDriver.texts(pane).contains("Calgary Peaks VS Toronto Ice"));

      // sam's subscription has the NBA and a league 13: the NHL game g8 (league 1) stays shut
      pane.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "sam");
      // A signed-in user without the needed league sees the access message, and the sign-in button
      // is gone.
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_NEED_ACCESS)));
      assertEquals(View.GONE, pane.findViewById(R.id.bt_sign_in).getVisibility());

      // Registered before the tap so the shadow player can prepare this URL; 3600000 ms is one
      // hour.
      playable(main, HOST + "/stream/game/g9/live.m3u8", 3600000);
      tapGame(main, "g9");
      assertPlays(player, HOST + "/stream/game/g9/live.m3u8");
      // The live stream reports itself as live.
      assertTrue(player.isLive());
   }

   @Test
   public void watchGameOnPhone() {
      MainActivity main = start();
      tapGame(main, "g10");
      // On a phone an upcoming game opens no screen.
      assertNull(shadowOf(main).getNextStartedActivity());
      tapGame(main, "g7");
      // Tapping a game while signed out opens LoginActivity directly, which signIn follows.
      signIn(main, "pat");
      String url = HOST + "/stream/game/g7/dvr.m3u8";
      // 600000 ms is ten minutes; the seek test relies on this length.
      playable(main, url, 600000);
      // A second tap, now signed in, opens the game screen.
      tapGame(main, "g7");
      SingleFragmentActivity screen = AppDriver.follow(main, SingleFragmentActivity.class);
      CommonVideoController player = (CommonVideoController) screen.findViewById(R.id.d_video_controller);
      assertPlaysUntilBack(screen, player, url, false);
   }

   @Test
   public void liveChannelOnPhoneAsksForSignInThenAccess() {
      // Stored before start so MainActivity opens on the channel tab.
      SettingsUtil.setSelectedSport(RuntimeEnvironment.getApplication(), "sn", "LIVE");
      MainActivity main = start();
      View root = main.getWindow().getDecorView();
      assertTrue(AppDriver.runUntilShown(root, main.getString(R.string.VIDEO_NEED_LOGIN_LIVE)));
      root.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "sam");
      assertTrue(AppDriver.runUntilShown(root, main.getString(R.string.LIVE_NO_ACCESS)));
   }

   @Test
   public void liveChannelOnTabletPlaysWithTheProgrammeNowOnAir() throws Exception {
      RuntimeEnvironment.setQualifiers(TABLET);
      SettingsUtil.setSelectedSport(RuntimeEnvironment.getApplication(), "sn", "LIVE");
      MainActivity main = start();
      View pane = main.findViewById(R.id.page_video_content_container);
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_NEED_LOGIN_LIVE)));
      TextView onAir = (TextView) pane.findViewById(R.id.comp_live_des);
      // The result is ignored; the next line asserts and prints the actual text if it does not
      // match.
      AppDriver.runUntilShown(pane, onAirNow());
      assertTrue(onAir.getText().toString(), onAir.getText().toString().startsWith(onAirNow()));

      String url = HOST + "/stream/channel/sn247/live.m3u8";
      // Registered before sign-in, because playback starts right after it with no further tap.
      playable(main, url, 3600000);
      pane.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "pat");
      CommonVideoController player = (CommonVideoController) pane.findViewById(R.id.d_video_controller);
      assertPlaysUntilBack(main, player, url, true);
   }

   @Test
   public void programmeGuideByDay() {
      SettingsUtil.setSelectedSport(RuntimeEnvironment.getApplication(), "sn", "LIVE");
      MainActivity main = start();
      // The root view covers both the calendar bar and the guide list.
      View guide = main.findViewById(R.id.comp_content_live_list).getRootView();
      assertTrue(AppDriver.runUntilShown(guide, "Overnight Highlights - Best of the week 6 hrs"));
      String today = ((TextView) main.findViewById(R.id.comp_game_calendar_date)).getText().toString();

      main.findViewById(R.id.comp_game_calendar_previous).performClick();
      String yesterday = ((TextView) main.findViewById(R.id.comp_game_calendar_date)).getText().toString();
      // The previous day has no guide data, so the message names that day's date label.
      assertTrue(AppDriver.runUntilShown(guide, main.getString(R.string.EPG_NO_DATA, yesterday)));
      main.findViewById(R.id.comp_game_calendar_next).performClick();
      assertEquals(today, ((TextView) main.findViewById(R.id.comp_game_calendar_date)).getText().toString());
      // Moving forward restores today's date and its rows, with start and end times on separate
      // lines.
      assertTrue(AppDriver.runUntilShown(guide, "12:00 AM -\n6:00 AM"));
   }

   @Test
   public void playerControlsOnTablet() {
      RuntimeEnvironment.setQualifiers(TABLET);
      MainActivity main = start();
      View pane = main.findViewById(R.id.page_video_content_container);
      CommonVideoController player = (CommonVideoController) pane.findViewById(R.id.d_video_controller);
      String url = HOST + "/stream/game/g7/dvr.m3u8";
      playable(main, url, 600000);
      tapGame(main, "g7");
      pane.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "pat");
      assertPlays(player, url);

      player.findViewById(R.id.m_play_pause).performClick();
      // One tap pauses and a second resumes.
      assertFalse(player.isPlaying());
      player.findViewById(R.id.m_play_pause).performClick();
      assertTrue(player.isPlaying());

      View seekBar = player.findViewById(R.id.m_position_seek_bar);
      long now = SystemClock.uptimeMillis();
      // A down and up at half the bar's width; the media is 600000 ms long, so this should land at
      // 300000 ms. The 30000 ms tolerance covers the bar's padding and thumb offset.
      seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, 5, 0));
      seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, 5, 0));
      AppDriver.run(100);
      assertTrue(String.valueOf(player.getCurrentPosition()), Math.abs(player.getCurrentPosition() - 300000) < 30000);

      // the device reads one caption track from the stream (CaptionMediaPlayer): the switch turns it on
      ImageButton captions = (ImageButton) player.findViewById(R.id.m_closed_caption);
      captions.performClick();
      // The button shows its state by drawable level; level 1 after one tap.
      assertEquals(1, captions.getDrawable().getLevel());

      // The schedule container hides while the player is full screen.
      View list = main.findViewById(R.id.page_sport_content_container);
      player.findViewById(R.id.m_full_screen).performClick();
      assertTrue(player.isFullScreen());
      assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
      assertEquals(View.GONE, list.getVisibility());
      // The first Back only leaves full screen: the activity stays, the window flag clears, the
      // list returns and playback continues.
      back(main);
      assertFalse(main.isFinishing());
      assertFalse(player.isFullScreen());
      assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
      assertEquals(View.VISIBLE, list.getVisibility());
      assertTrue(player.isPlaying());
      // A second Back finishes MainActivity, and back() then destroys it.
      back(main);
      assertTrue(main.isDestroyed());
   }

   @Test
   public void qosEventsOfAPlaybackReachTheServer() {
      RuntimeEnvironment.setQualifiers(TABLET);
      MainActivity main = start();
      View pane = main.findViewById(R.id.page_video_content_container);
      CommonVideoController player = (CommonVideoController) pane.findViewById(R.id.d_video_controller);
      playable(main, HOST + "/stream/game/g9/live.m3u8", 3600000);
      playable(main, HOST + "/stream/game/g8/live.m3u8", 3600000);
      tapGame(main, "g9");
      pane.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "pat");
      assertPlays(player, HOST + "/stream/game/g9/live.m3u8");
      // 2.5 s with a 1 s QoS period leaves room for heartbeats on g9 before the switch, and
      // switching to g8 ends g9's view.
      AppDriver.run(2500);
      tapGame(main, "g8");
      assertPlays(player, HOST + "/stream/game/g8/live.m3u8");
      // media params handed on while g8 plays reach its events
      NLTrackingMediaGameParams update = new NLTrackingMediaGameParams();
      update.setHomeTeamName("Toronto Ice II");
      // Only the home team name is set in the update.
      NLTracking.getInstance().updateMediaParams(update);
      AppDriver.run(2500);

      // The START record's view id links the later heartbeat and QUIT records to this playback.
      String view = record("type", "VIDEO", "action", "START", "mediaid", "g9", "status", "LIVE").get("viewid");
      // g9's heartbeats carry the home name from its own game data, unaffected by the later
      // update.
      assertNotNull(record("action", "HEARTBEAT", "viewid", view, "home", "Toronto Bricks"));
      assertNotNull(record("action", "QUIT", "viewid", view));
      view = record("type", "VIDEO", "action", "START", "mediaid", "g8").get("viewid");
      // On failure the message prints every record the server got.
      assertNotNull(String.valueOf(mServer.getRecords()), record("action", "HEARTBEAT", "viewid", view, "home", "Toronto Ice II"));
   }

   /** Launches the app and follows it to MainActivity. */
   private static MainActivity start() {
      MainActivity main = AppDriver.follow(AppDriver.launch(), MainActivity.class);
      assertNotNull(AppDriver.dialogTexts(), main);
      // Waits a fixed second instead of for text, and leaves the list-filling wait to tapGame.
      AppDriver.run(1000);
      return main;
   }

   private static void tapGame(MainActivity main, String id) {
      ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      // Waits, up to 200 steps of 50 ms, until the list holds at least two items.
      for (int i = 0; i < 200 && list.getCount() < 2; i++) {
         AppDriver.run(50);
      }
      for (int i = 0; i < list.getCount(); i++) {
         // Rows that are not Game objects are skipped.
         if (list.getItemAtPosition(i) instanceof Game && id.equals(((Game) list.getItemAtPosition(i)).getId())) {
            // A null view is enough here; position and id are both the index.
            list.performItemClick(null, i, i);
            AppDriver.run(200);
            return;
         }
      }
      throw new AssertionError("no game " + id);
   }

   /** Signs the user in on the login screen from opened, as the user would. */
   private static void signIn(Activity from, String user) {
      // Assumes the next activity started from `from` is LoginActivity.
      LoginActivity login = AppDriver.follow(from, LoginActivity.class);
      assertNotNull(login);
      ((EditText) login.findViewById(R.id.page_login_sportsnet_email)).setText(user + "@example.com");
      ((EditText) login.findViewById(R.id.page_login_sportsnet_password)).setText(user + "123");
      login.findViewById(R.id.page_login_sportsnet_signin).performClick();
      for (int i = 0; i < 200 && !login.isFinishing(); i++) {
         AppDriver.run(50);
      }
      assertTrue(AppDriver.dialogTexts(), login.isFinishing());
      // More time after finishing, so the screen that asked for sign-in can react.
      AppDriver.run(200);
   }

   /** Presses Back; an activity that finishes goes through pause, stop and destroy as on a device. */
   private static void back(Activity activity) {
      // Under Robolectric onBackPressed only marks the activity as finishing; the controller read
      // from the shadow then drives the rest of the lifecycle, so isDestroyed becomes true.
      activity.onBackPressed();
      if (activity.isFinishing()) {
         ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).pause().stop().destroy();
      }
      AppDriver.run(200);
   }

   /** The line of epg.txt on air now in the stand-in's time zone, as the tablet shows it. */
   private static String onAirNow() throws Exception {
      LocalTime now = LocalTime.now(ZoneId.of("America/Toronto"));
      // Minute of the day: 14:30 gives 870.
      int minute = now.getHour() * 60 + now.getMinute();
      for (String line : Files.readAllLines(Paths.get("stubs/data/epg.txt"))) {
         String[] f = line.split("\\|");
         // Lines starting with # get -1 and are skipped. Otherwise f[0] is a start time and f[1] a
         // length in minutes: a line starting at 00:00 with length 360 covers minutes 0 through
         // 359.
         int start = line.startsWith("#") ? -1 : LocalTime.parse(f[0]).toSecondOfDay() / 60;
         if (start >= 0 && minute >= start && minute < start + Integer.parseInt(f[1])) {
            // Title and description joined by " - ", as the pane shows them.
            return f[2] + " - " + f[3];
         }
      }
      // No line covers the current minute; the message is the time checked.
      throw new AssertionError(now);
   }

   /** The player plays the stream; Back leaves the screen and stops it. */
   private static void assertPlaysUntilBack(Activity screen, CommonVideoController player, String url, boolean live) {
      assertPlays(player, url);
      assertEquals(live, player.isLive());
      back(screen);
      assertTrue(screen.isDestroyed());
      assertFalse(player.isPlaying());
   }

   /** The fields of the first QoS record sent with these field values, or null. */
   private Map<String, String> record(String... fields) {
      for (BackendServer.Record record : mServer.getRecords()) {
         // Fields come in name,value pairs; a missing field compares unequal, and records on any
         // other path never match.
         boolean match = record.path.equals("/qos");
         for (int i = 0; i < fields.length; i += 2) {
            match &= fields[i + 1].equals(record.fields.get(fields[i]));
         }
         if (match) {
            // The first match in the order the server received the records.
            return record.fields;
         }
      }
      return null;
   }

   /** What the device reads from the stream: its length. */
   private static void playable(Activity activity, String url, int duration) {
      // The second MediaInfo argument is the preparation delay; 0 lets the shadow finish preparing
      // at once.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
            new ShadowMediaPlayer.MediaInfo(duration, 0));
   }

   private static void assertPlays(CommonVideoController player, String url) {
      for (int i = 0; i < 200 && !player.isPlaying(); i++) {
         AppDriver.run(50);
      }
      assertTrue(player.isPlaying());
      // Confirms both that it plays and that the player was handed this exact URL.
      assertEquals(url, player.getMediaRequest().getDataSource());
   }
}
