/*
 * Covers app start from the splash screen: each test writes config through start, runs a
 * BackendServer and launches SplashActivity, then either follows it to MainActivity or reads the
 * dialog it raises and presses a button. AppDriver.runUntilDialog returns the dialog as title,
 * message and button labels, each ending in a newline, so each expected string lists them in that
 * order. tearDown stops a server only if one was started and always clears the stub.data property.
 */
package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListPopupWindow;

import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.BackendServer;

/**
 * The start-up chain from SplashActivity: the way to MainActivity (phone and tablet) and the
 * dialogs of its offline, invalid-version, system-alert and geo-block paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
   /**
    * Holds the latest server; tests that call start twice stop the first server before starting
    * the second, because start overwrites this field.
    */
   private BackendServer mServer;

   @After
   public void tearDown() {
      // The offline test never starts a server, so the field can still be null here.
      if (mServer != null) {
         mServer.stop();
      }
      System.clearProperty("stub.data");
   }

   private SplashActivity start(String config) throws Exception {
      // An empty second argument gives no user records, so these runs stay signed out.
      AppDriver.useData(config, "");
      mServer = BackendServer.start();
      return AppDriver.launch();
   }

   private static void press(int button) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      // Gives the click's effects (finishing, starting an activity) time to happen before the
      // caller asserts on them.
      AppDriver.run(100);
   }

   private static boolean opened(Activity from, Class<?> cls) {
      // Each call to getNextStartedActivity removes the intent it returns, so this drains the
      // queue, and a later call sees only activities started after it.
      for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
         // Implicit intents such as ACTION_VIEW have no component and are skipped.
         if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void reachesMainWithTheSportsTabs() throws Exception {
      final MainActivity main = AppDriver.follow(start(""), MainActivity.class);
      assertNotNull(main);
      assertTrue(AppDriver.runUntilShown(main.getWindow().getDecorView(), "Toronto Ice"));
      // The title bar names the selected tab; with nothing chosen it is "ALL SPORTS".
      assertEquals("ALL SPORTS", ((android.widget.TextView) main.findViewById(R.id.main_title_bar_sport)).getText());
      main.findViewById(R.id.main_title_bar_arrow).performClick();
      AppDriver.run(200);
      final ListPopupWindow tabs = (ListPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
      // The tab list opened from the arrow, read row by row.
      assertEquals("LIVE\nALL SPORTS\nHOCKEY\nBASKETBALL\nSOCCER\n", AppDriver.rows(tabs.getListView()));
      // The phone layout has no video pane.
      assertNull(main.findViewById(R.id.page_video_content_container));
   }

   @Test
   public void tabletShowsTheGamePaneBesideTheSchedule() throws Exception {
      RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-land");
      final MainActivity main = AppDriver.follow(start(""), MainActivity.class);
      assertNotNull(main);
      assertTrue(AppDriver.runUntilShown(main.getWindow().getDecorView(), "Toronto Ice"));
      assertNotNull(main.findViewById(R.id.page_video_content_container));
      // On a tablet the pane exists and already holds a fragment beside the schedule.
      assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.page_video_content_container));
   }

   @Test
   public void offlineShowsAnErrorWhoseButtonExits() throws Exception {
      // No server is started here, so the start-up requests fail and the offline error appears.
      final SplashActivity splash = AppDriver.launch();
      assertEquals("Error\nThe app cannot reach its server. Check the network connection and try again.\nExit\n",
            AppDriver.runUntilDialog("Exit"));
      press(DialogInterface.BUTTON_POSITIVE);
      assertTrue(splash.isFinishing());
      // Exit finishes the splash screen without opening MainActivity.
      assertFalse(opened(splash, MainActivity.class));
   }

   @Test
   public void invalidVersionOffersTheLinkOrAnOk() throws Exception {
      // A false validity flag plus a link gives a dialog with two buttons.
      final SplashActivity splash = start("isValid=false\ninvalidLink=http://localhost:18080/page/update");
      assertEquals("Update required\nThis version is no longer supported.\nNo thanks\nGet it now\n",
            AppDriver.runUntilDialog("Get it now"));
      press(DialogInterface.BUTTON_POSITIVE);
      // The positive button opens the link as an ACTION_VIEW intent and then finishes the splash
      // screen.
      final Intent link = shadowOf(splash).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, link.getAction());
      assertEquals("http://localhost:18080/page/update", link.getDataString());
      assertTrue(splash.isFinishing());
      // Stopped so the second start gets a fresh server.
      mServer.stop();

      final SplashActivity other = start("isValid=false");
      // Without a link the dialog has only OK.
      assertEquals("Update required\nThis version is no longer supported.\nOK\n", AppDriver.runUntilDialog("OK"));
      press(DialogInterface.BUTTON_POSITIVE);
      assertTrue(other.isFinishing());
   }

   @Test
   public void systemAlertShowsBeforeTheStartGoesOn() throws Exception {
      final SplashActivity splash = start("sysAlertMsg=Maintenance tonight at 11 PM");
      assertEquals("Alert\nMaintenance tonight at 11 PM\nOK\n", AppDriver.runUntilDialog("OK"));
      // 1.5 s with the alert still open, to show that the start does not go on by itself.
      AppDriver.run(1500);
      assertFalse(opened(splash, MainActivity.class));
      press(DialogInterface.BUTTON_POSITIVE);
      // Only after OK does the chain reach MainActivity.
      assertNotNull(AppDriver.follow(splash, MainActivity.class));
   }

   @Test
   public void geoBlockAndServerDownPagesShowTheirErrors() throws Exception {
      // This config key makes the server answer the sports feed with its geo-block page.
      final SplashActivity splash = start("stub.sportsFeed=geoblock");
      assertTrue(AppDriver.runUntilDialog("OK").contains("This service is not available in your region."));
      // The negative button closes the app without opening MainActivity.
      press(DialogInterface.BUTTON_NEGATIVE);
      assertTrue(splash.isFinishing());
      assertFalse(opened(splash, MainActivity.class));
      mServer.stop();

      // Only the dialog is checked here, so the returned splash screen is not kept.
      start("stub.sportsFeed=down");
      assertTrue(AppDriver.runUntilDialog("OK").contains("The server is down for now. Please try again later."));
   }
}
