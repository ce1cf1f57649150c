package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SingleFragmentActivity;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.media.control.impl.CommonVideoController;
import com.garlavo.media.control.impl.CommonVideoControllerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stub.BackendServer;

/**
 * The video jobs from SplashActivity against the stand-in: a game and the 24x7 channel through
 * their gates to playback, the programme guide, the player's controls and the QoS events. Test
 * data adds pat (paid: NHL and NBA, channel) and sam (paid: NBA only, no channel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommonVideoControllerTest.CaptionMediaPlayer.class)
public class VideoJobsTest {
   private static final String HOST = "http://localhost:18080";
   private static final String TABLET = "+sw600dp-w960dp-h600dp-land";
   private BackendServer mServer;

   @Before
   public void setUp() throws Exception {
      Path data = Paths.get("target/stub-data-video");
      data.toFile().mkdirs();
      for (File file : new File("stubs/data").listFiles()) {
         String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
         text = file.getName().equals("users.txt") ? text + "\npat@example.com|pat123|Pat|true|true|1,3|"
               + "\nsam@example.com|sam123|Sam|true|false|3|\n" : text.replace("qosPeriodTime=30", "qosPeriodTime=1");
         Files.write(data.resolve(file.getName()), text.getBytes(StandardCharsets.UTF_8));
      }
      System.setProperty("stub.data", data.toString());
      mServer = BackendServer.start();
      SportsNetAccountService.destroyAccountService();
      HttpDataService.clearCookies();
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
      CommonVideoController player = (CommonVideoController) pane.findViewById(R.id.d_video_controller);

      tapGame(main, "g10");
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_UPCOMING_GAME)));
      tapGame(main, "g8");
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_NEED_LOGIN_VIDEO)));
      assertTrue(AppDriver.texts(pane).contains("Calgary Peaks VS Toronto Ice"));

      // sam's subscription has the NBA only: the NHL game g8 stays shut
      pane.findViewById(R.id.bt_sign_in).performClick();
      signIn(main, "sam");
      assertTrue(AppDriver.runUntilShown(pane, main.getString(R.string.VIDEO_NEED_ACCESS)));
      assertEquals(View.GONE, pane.findViewById(R.id.bt_sign_in).getVisibility());

      playable(main, HOST + "/stream/game/g9/live.m3u8", 3600000);
      tapGame(main, "g9");
      assertPlays(player, HOST + "/stream/game/g9/live.m3u8");
      assertTrue(player.isLive());
   }

   /** Launches the app and follows it to MainActivity. */
   private static MainActivity start() {
      MainActivity main = AppDriver.follow(AppDriver.launch(), MainActivity.class);
      assertNotNull(AppDriver.dialogTexts(), main);
      AppDriver.run(1000);
      return main;
   }

   private static void tapGame(MainActivity main, String id) {
      ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      for (int i = 0; i < 200 && list.getCount() < 2; i++) {
         AppDriver.run(50);
      }
      for (int i = 0; i < list.getCount(); i++) {
         if (list.getItemAtPosition(i) instanceof Game && id.equals(((Game) list.getItemAtPosition(i)).getId())) {
            list.performItemClick(null, i, i);
            AppDriver.run(200);
            return;
         }
      }
      throw new AssertionError("no game " + id);
   }

   /** Signs the user in on the login screen from opened, as the user would. */
   private static void signIn(Activity from, String user) {
      LoginActivity login = AppDriver.follow(from, LoginActivity.class);
      assertNotNull(login);
      ((EditText) login.findViewById(R.id.page_login_sportsnet_email)).setText(user + "@example.com");
      ((EditText) login.findViewById(R.id.page_login_sportsnet_password)).setText(user + "123");
      login.findViewById(R.id.page_login_sportsnet_signin).performClick();
      for (int i = 0; i < 200 && !login.isFinishing(); i++) {
         AppDriver.run(50);
      }
      assertTrue(AppDriver.dialogTexts(), login.isFinishing());
      AppDriver.run(200);
   }

   /** What the device reads from the stream: its length. */
   private static void playable(Activity activity, String url, int duration) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
            new ShadowMediaPlayer.MediaInfo(duration, 0));
   }

   private static void assertPlays(CommonVideoController player, String url) {
      for (int i = 0; i < 200 && !player.isPlaying(); i++) {
         AppDriver.run(50);
      }
      assertTrue(player.isPlaying());
      assertEquals(url, player.getMediaRequest().getDataSource());
   }
}
