/*
 * Drives the sign-in screen end to end through MainActivity and LoginActivity against a local
 * BackendServer holding one subscribed user. The helpers open the sign-in screen from the settings
 * popup, fill in and submit the form, and read a field's error text. Every request is
 * asynchronous, so the tests step the app with AppDriver.run, looping up to 100 rounds until a
 * condition holds. Each test resets the account singleton and cookies before the server starts.
 */
package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SingleFragmentActivity;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.fragment.component.content.GameVideoContentFragment;
import com.garlavo.common.connection.HttpDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in screen's jobs from SplashActivity: e-mail sign-in (an unpaid user is signed out
 * again; empty fields are refused), forgot password, and opening a game on a phone through the
 * sign-in gate with a paid user that only this test adds.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
   private BackendServer mServer;

   @Before
   public void setUp() throws Exception {
      // Resetting first means no login or cookie from an earlier test survives into this one.
      SportsNetAccountService.destroyAccountService();
      HttpDataService.clearCookies();
      AppDriver.useData("", "paid@example.com|paid123|Pat|");
      mServer = BackendServer.start();
      // The "1,3" list grants the game access that the phone test needs.
      mServer.subscribe("paid@example.com", true, "1,3");
   }

   @After
   public void tearDown() {
      mServer.stop();
      System.clearProperty("stub.data");
   }

   /**
    * Clicks settings, picks "Sign in" in the popup, and returns the LoginActivity started from
    * main; the tests check the result for null.
    */
   private static LoginActivity openLogin(MainActivity main) {
      main.findViewById(R.id.main_title_bar_settings).performClick();
      // The popup is taken from the application shadow as the latest one, so the settings click
      // must be what opened it.
      final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      MainJobsTest.findText(popup.getContentView(), "Sign in").performClick();
      return AppDriver.follow(main, LoginActivity.class);
   }

   /**
    * Fills both fields and clicks without waiting; callers run the looper themselves.
    */
   private static void signIn(LoginActivity login, String email, String password) {
      ((EditText) login.findViewById(R.id.page_login_sportsnet_email)).setText(email);
      ((EditText) login.findViewById(R.id.page_login_sportsnet_password)).setText(password);
      login.findViewById(R.id.page_login_sportsnet_signin).performClick();
   }

   private static String error(LoginActivity login, int field) {
      // String.valueOf turns a missing error into "null", so the comparison fails as text instead
      // of throwing.
      return String.valueOf(((EditText) login.findViewById(field)).getError());
   }

   @Test
   public void signInRefusesEmptyFieldsAndSignsAnUnpaidUserOutAgain() {
      final MainActivity main = MainJobsTest.startMain();
      final LoginActivity login = openLogin(main);
      assertNotNull(login);
      signIn(login, "", "ann123");
      assertEquals("Enter your e-mail address.", error(login, R.id.page_login_sportsnet_email));
      // A password of only a space is refused like an empty one.
      signIn(login, "ann@example.com", " ");
      assertEquals("Enter your password.", error(login, R.id.page_login_sportsnet_password));
      // No dialog at all means validation stopped both attempts before any request.
      assertEquals("", AppDriver.dialogTexts());

      signIn(login, "ann@example.com", "ann123");
      // Waits for a dialog containing "OK" and returns its title, message and button, one per
      // line.
      final String message = AppDriver.runUntilDialog("OK");
      assertEquals("Info\nAn unknown account error occurred.\nOK\n", message);
      // The unpaid user ends up signed out, and the screen stays open to show the message.
      assertFalse(login.isFinishing());
      assertFalse(SportsNetAccountService.getInstance().isAccountLogin());
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      login.findViewById(R.id.page_login_close).performClick();
      assertTrue(login.isFinishing());

      // Reopening shows the e-mail from the last attempt already filled in.
      final LoginActivity again = openLogin(main);
      assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.page_login_sportsnet_email)).getText().toString());
   }

   @Test
   public void forgotPasswordSendsTheRequestAndShowsTheResult() {
      final LoginActivity login = openLogin(MainJobsTest.startMain());
      // The forgot link swaps forms within the same activity: the title changes and the sign-in
      // container hides.
      login.findViewById(R.id.page_login_sportsnet_forgot).performClick();
      final TextView title = (TextView) login.findViewById(R.id.page_login_title);
      assertEquals("Reset your password", title.getText().toString());
      assertFalse(login.findViewById(R.id.page_login_sportsnet_container).isShown());
      ((EditText) login.findViewById(R.id.page_login_forgot_pwd_email)).setText("bob@example.com");
      login.findViewById(R.id.page_login_forgot_pwd_submit).performClick();
      assertEquals("Info\nA new password has been sent to your e-mail address.\nOK\n",
            AppDriver.runUntilDialog("A new password"));
      // Submit stays disabled while the result is shown.
      assertFalse(login.findViewById(R.id.page_login_forgot_pwd_submit).isEnabled());
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // After the dismissal, running the looper lets the screen switch back to the sign-in form.
      AppDriver.run(100);
      assertEquals("Sign in", title.getText().toString());
      assertTrue(login.findViewById(R.id.page_login_sportsnet_container).isShown());
   }

   @Test
   public void phoneOpensAGameOnItsOwnScreenAfterSigningIn() {
      final MainActivity main = MainJobsTest.startMain();
      final ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      // Waits until the list shows the team, that is until the server's content has loaded.
      assertTrue(AppDriver.runUntilShown(list, "Toronto Ice"));
      // Clicking the first game while signed out leads to LoginActivity rather than the game.
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      final LoginActivity login = AppDriver.follow(main, LoginActivity.class);
      assertNotNull(login);
      signIn(login, "paid@example.com", "paid123");
      // A successful paid sign-in finishes LoginActivity; the loop waits for that for at most 100
      // rounds.
      for (int i = 0; i < 100 && !login.isFinishing(); i++) {
         AppDriver.run(50);
      }
      assertTrue(login.isFinishing());
      assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());

      // The same click, now signed in, opens the game in a SingleFragmentActivity on this phone
      // layout.
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      final SingleFragmentActivity game = AppDriver.follow(main, SingleFragmentActivity.class);
      assertNotNull(game);
      assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GameVideoContentFragment);
      // The player reports g1's archive stream (which Robolectric's player can't play) to QoS.
      final String stream = "url=http://localhost:18080/stream/game/g1/archive.m3u8";
      // Polls the server's records until a QoS report names the stream; a failure prints all the
      // records.
      for (int i = 0; i < 100 && !mServer.getRecords().toString().contains(stream); i++) {
         AppDriver.run(50);
      }
      assertTrue(mServer.getRecords().toString(), mServer.getRecords().toString().contains(stream));
      // No "Sign in" text anywhere in the game window shows the gate did not appear again.
      assertFalse(AppDriver.texts(game.getWindow().getDecorView()).contains("Sign in"));
   }
}
