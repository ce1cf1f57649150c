/*
 * Drives session-related flows end to end under Robolectric, each test launching the app through
 * AppDriver, following it to MainActivity and then working the settings popup, the sign-in screen,
 * the game screen or saved state while a local BackendServer answers. setUp writes config and user
 * data through AppDriver.useData, writes a one-game schedule, starts the server, subscribes the
 * user and drops the account service singleton so no session survives from an earlier test.
 * tearDown stops the server and clears the stub.data property. The helpers wait by calling
 * AppDriver.run in 50 ms steps with a cap of 100 steps instead of sleeping for a fixed time.
 */
package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SingleFragmentActivity;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stub.BackendServer;

/**
 * Live scores, partner sign-in, sign-out, session kick-out, banner ad and restore, each started
 * from SplashActivity against the stand-in, whose data copy has a paid user, a poll every second,
 * an ad unit and one finished game (g1, away Montreal Frost 2, home Toronto Ice 3).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
   /**
    * Data directory returned by useData; setGame rewrites games.txt inside it while the server
    * runs, and the live-score test depends on the server reading the change on its next request.
    */
   private Path mData;
   private BackendServer mServer;

   @Before
   public void setUp() throws Exception {
      // The second argument holds a single pipe-separated user record, and the first is
      // newline-separated key=value config.
      mData = AppDriver.useData("adSiteId=/1/sn\naccount.sessionPollInterval=1", "pat@example.com|pat123|Pat|");
      // Written before the server starts, so the very first schedule it serves already carries the
      // final score.
      setGame("3-2");
      mServer = BackendServer.start();
      mServer.subscribe("pat@example.com", true, "1,3");
      // Without this the singleton could keep a login from a previous test in the same JVM, and
      // the isAccountLogin checks below would start from the wrong state.
      SportsNetAccountService.destroyAccountService();
   }

   @After
   public void tearDown() {
      mServer.stop();
      // Cleared so the next test's useData sets its own data location.
      System.clearProperty("stub.data");
   }

   /** g1 ended a minute ago, so its score is the final one. */
   private void setGame(String score) throws Exception {
      // Files.write replaces the whole file, so each call leaves exactly one game line. The score
      // is the last field: "3-2" is asserted as away 2 and home 3, and "3-4" as away 4 and home 3,
      // so the home score comes first.
      Files.write(mData.resolve("games.txt"), ("g1|1|now-1|1|10|11|" + score + "\n").getBytes(StandardCharsets.UTF_8));
   }

   private static MainActivity start() {
      final MainActivity main = AppDriver.follow(AppDriver.launch(), MainActivity.class);
      assertNotNull(main);
      // The team name appearing in the schedule list is the sign that the first feed request has
      // finished and the list is filled.
      assertTrue(AppDriver.runUntilShown(main.findViewById(R.id.comp_content_sports_list), "Toronto Ice"));
      return main;
   }

   /**
    * Reuses the popup when it is already showing; otherwise it taps the settings button. Before
    * any popup has been shown getLatestPopupWindow returns null, and the null check sends that
    * case to the click.
    */
   private static View settings(MainActivity main, int id) {
      PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      if (popup == null || !popup.isShowing()) {
         main.findViewById(R.id.main_title_bar_settings).performClick();
         popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      }
      assertTrue(popup.isShowing());
      // The entries live in the popup's content view, outside the activity's view tree, so
      // main.findViewById would not find them.
      return popup.getContentView().findViewById(id);
   }

   private static String settingsLabel(MainActivity main) {
      final String text = AppDriver.texts(settings(main, R.id.comp_main_title_settings_signin));
      // Dismissed after reading so the next settings() call opens a new popup whose label reflects
      // the login state at that moment.
      shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
      return text;
   }

   /** Opens the sign-in screen from the settings popup. */
   private static LoginActivity loginScreen(MainActivity main) {
      settings(main, R.id.comp_main_title_settings_signin).performClick();
      return AppDriver.follow(main, LoginActivity.class);
   }

   /** Fills the partner's or the e-mail panel, taps its button and waits for the end or an alert. */
   private static void signIn(LoginActivity login, boolean rogers, String user, String password) {
      ((EditText) login.findViewById(rogers ? R.id.page_login_rogers_id : R.id.page_login_sportsnet_email)).setText(user);
      ((EditText) login.findViewById(rogers ? R.id.page_login_rogers_password : R.id.page_login_sportsnet_password))
            .setText(password);
      login.findViewById(rogers ? R.id.page_login_rogers_signin : R.id.page_login_sportsnet_signin).performClick();
      // Keeps running while the screen is open and the latest dialog is either a progress dialog
      // (request in flight) or not showing. It stops at the first other dialog that is showing,
      // such as an error alert, or when the login screen finishes. The cap is 100 steps of 50 ms.
      for (int i = 0; i < 100 && !login.isFinishing() && (ShadowDialog.getLatestDialog() instanceof ProgressDialog
            || !ShadowDialog.getLatestDialog().isShowing()); i++)
         AppDriver.run(50);
   }

   private static void waitFor(String dialogText) {
      // Polls up to 100 steps of 50 ms; the assertion's message is the full list of dialog texts,
      // which shows what appeared in place of the expected one.
      for (int i = 0; i < 100 && !AppDriver.dialogTexts().contains(dialogText); i++)
         AppDriver.run(50);
      assertTrue(AppDriver.dialogTexts(), AppDriver.dialogTexts().contains(dialogText));
   }

   @Test
   public void liveScoresRefreshTheScheduleAndTheSwitchShowsThem() throws Exception {
      final MainActivity main = start();
      final View list = main.findViewById(R.id.comp_content_sports_list);
      // With scores off, each row gives the two team names, each followed by a newline and no
      // score.
      assertTrue(AppDriver.texts(list).contains("Montreal Frost\nToronto Ice\n"));

      settings(main, R.id.main_title_bar_score_switch).performClick();
      AppDriver.run(200);
      // With scores on, each team name is followed by its score, away team first.
      assertTrue(AppDriver.texts(list).contains("Montreal Frost\n2\nToronto Ice\n3\n"));

      // the away side's score is corrected: the games state says refresh, the scoreboard brings it
      setGame("3-4");
      // Waits rather than running a fixed time, because the new score arrives only on a later poll
      // of the games state.
      assertTrue(AppDriver.runUntilShown(list, "Montreal Frost\n4\nToronto Ice\n3\n"));

      settings(main, R.id.main_title_bar_score_switch).performClick();
      AppDriver.run(200);
      assertTrue(AppDriver.texts(list).contains("Montreal Frost\nToronto Ice\n"));
   }

   @Test
   public void partnerSignInAndSignOut() {
      final MainActivity main = start();
      final LoginActivity login = loginScreen(main);
      signIn(login, true, "ann@example.com", "ann123");
      // The server rejects the partner account because it has no subscription: the alert shows,
      // the login screen stays open and no session exists.
      waitFor("This Rogers account has no subscription.");
      assertFalse(login.isFinishing());
      assertFalse(SportsNetAccountService.getInstance().isAccountLogin());
      // Dismissing matters: signIn's wait loop ends as soon as a non-progress dialog is showing,
      // so a leftover alert would end the next sign-in's wait at once.
      ShadowDialog.getLatestDialog().dismiss();

      signIn(login, true, "pat@example.com", "pat123");
      assertTrue(login.isFinishing());
      assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());
      AppDriver.run(100);
      // A partner sign-in shows no name before the label, while the e-mail sign-in in the next
      // test shows one.
      assertEquals("Sign out\n", settingsLabel(main));

      // While signed in, the same settings entry signs out; the loop waits until the account
      // service reports no login.
      settings(main, R.id.comp_main_title_settings_signin).performClick();
      for (int i = 0; i < 100 && SportsNetAccountService.getInstance().isAccountLogin(); i++)
         AppDriver.run(50);
      // Extra time so the toast and the popup label catch up with the changed state.
      AppDriver.run(100);
      assertEquals("You are signed out.", ShadowToast.getTextOfLatestToast());
      assertEquals("Sign in\n", settingsLabel(main));
   }

   @Test
   public void sessionEndedOnTheServerKicksOutOfTheGameScreenWithItsAd() throws Exception {
      final MainActivity main = start();
      final LoginActivity login = loginScreen(main);
      signIn(login, false, "pat@example.com", "pat123");
      assertTrue(AppDriver.dialogTexts(), login.isFinishing());
      assertEquals("Pat - Sign out\n", settingsLabel(main));

      final ListView list = main.findViewById(R.id.comp_content_sports_list);
      // On a phone, tapping the first row opens the game screen as a separate activity.
      list.performItemClick(list.getChildAt(0), 0, 0);
      final SingleFragmentActivity game = AppDriver.follow(main, SingleFragmentActivity.class);
      assertTrue(AppDriver.runUntilShown(game.findViewById(R.id.comp_game_ad_container), "Ad"));

      // the stand-in restarts and so forgets the session; the next games-state check says so
      mServer.stop();
      // A freshly started server holds no sessions, so the app's next games-state check finds its
      // session unknown.
      mServer = BackendServer.start();
      waitFor("You have been signed out because this account signed in elsewhere.");
      assertFalse(SportsNetAccountService.getInstance().isAccountLogin());
      // the notice shows on the game screen and on the list under it (not paused here); OK on each
      for (Dialog dialog : ShadowDialog.getShownDialogs())
         if (dialog.isShowing())
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      AppDriver.run(100);
      assertTrue(game.isFinishing());
   }

   @Test
   public void tabletShowsTheBannerUnderTheVideoPane() {
      // Large-landscape qualifiers select the tablet layout, where the ad container sits in
      // MainActivity itself.
      RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-land");
      final MainActivity main = start();
      assertTrue(AppDriver.runUntilShown(main.findViewById(R.id.comp_game_ad_container), "Ad"));
   }

   @Test
   public void mainScreenIsRestoredInAFreshProcess() {
      final MainActivity first = start();
      // A second MainActivity with the same intent, taken through the full setup so its saved
      // state is that of a fully shown screen.
      final ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
      final Bundle saved = new Bundle();
      // Follows the order of a device: pause, save state, then stop and destroy.
      old.pause().saveInstanceState(saved).stop().destroy();
      final Parcel parcel = Parcel.obtain();
      // Writing the bundle to a Parcel and reading it back keeps only what survives parceling, as
      // state handed to a new process would.
      saved.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      final Bundle state = Bundle.CREATOR.createFromParcel(parcel);

      // a new process: no config, no custom data, nothing initialized
      final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
      // These three steps clear the custom data, terminate the application and load an empty
      // config, leaving the app uninitialized.
      app.notifyCustomDataCreated(null);
      app.onTerminate();
      ConfigManager.load(new ConfigManager.Config());
      assertFalse(app.isInitialized());

      // setup(state) passes the restored bundle to onCreate; the following asserts show that
      // MainActivity itself re-initializes the application and custom data.
      final Activity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup(state).get();
      assertTrue(app.isInitialized());
      assertNotNull(CustomData.getCurrentInstance());
      assertTrue(AppDriver.runUntilShown(main.findViewById(R.id.comp_content_sports_list), "Toronto Ice"));
      assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("ALL SPORTS"));
   }
}
