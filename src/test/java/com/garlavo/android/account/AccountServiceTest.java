/*
 * Runs SportsNetAccountService against a local BackendServer through login, token login and
 * logout, stream URL lookup, an unpaid sign-in and error-code mapping. setUp loads user data,
 * starts the server and subscribes one user. It then clears cookies and the service singleton
 * before initializing the service and loading its config from the server, so each test starts
 * signed out. tearDown stops the server and clears the stub.data system property.
 */
package com.garlavo.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garlavo.android.account.common.bean.PublishPoint;
import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.android.sportsnet.AppDriver;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.AccountUtil;
import com.garlavo.common.connection.HttpDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import stub.BackendServer;

/**
 * The account calls against the stand-in server, with a paid user and one whose login answers an
 * unknown code added to a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountServiceTest {
   private BackendServer mServer;
   private Context mContext;
   private SportsNetAccountService mAccount;

   @Before
   public void setUp() throws Exception {
      // Each line reads e-mail|password|given name|code; the second user's fourth field is the
      // code its login returns, as checked in unknownCodeFallsBackToTheDefaultMessage.
      AppDriver.useData("", "paid@example.com|paid123|Pat|\nodd@example.com|odd123|Odd|loginodd");
      mServer = BackendServer.start();
      // The "1,3" list is what makes hasGameAccess("1") true in publishPointGivesTheGameStreamUrl.
      mServer.subscribe("paid@example.com", true, "1,3");

      mContext = RuntimeEnvironment.getApplication();
      HttpDataService.initialize(mContext);
      // Clearing cookies and destroying the singleton before getInstance keeps a session from an
      // earlier test from leaking in.
      HttpDataService.clearCookies();
      SportsNetAccountService.destroyAccountService();
      mAccount = SportsNetAccountService.getInstance();
      mAccount.initialize(mContext, true);
      // The config comes from the local server on port 18080, the same host the expected stream
      // URL uses.
      mAccount.loadAccountServerConfig("http://localhost:18080/account/config.xml");
   }

   @After
   public void tearDown() {
      mServer.stop();
      System.clearProperty("stub.data");
   }

   @Test
   public void loginTokenLoginAndLogout() throws Exception {
      // A wrong password first, so the test can show that a failure stores no token.
      LoginResult failed = mAccount.login(mContext, "paid@example.com", "wrong");
      assertEquals("loginfailed", failed.getCode());
      assertFalse(mAccount.isLogin());
      assertNull(mAccount.getAccToken(mContext));

      LoginResult result = mAccount.login(mContext, "paid@example.com", "paid123");
      assertEquals("loginsuccess", result.getCode());
      assertTrue(mAccount.isLogin());
      assertEquals("Pat", result.getGivenName());
      assertNotNull(result.getToken());
      assertEquals(result.getToken(), mAccount.getAccToken(mContext));
      assertTrue(mAccount.hasLiveAccess());

      // the next start: a fresh service and no cookies, signed in by the stored token
      HttpDataService.clearCookies();
      // The stored token outlives the destroyed service, since loginByToken below still finds it.
      SportsNetAccountService.destroyAccountService();
      mAccount = SportsNetAccountService.getInstance();
      // With cookies cleared, the server sees no session until loginByToken runs.
      assertFalse(mAccount.checkSessionpoll().isLoggedIn());
      assertEquals("loginsuccess", mAccount.loginByToken(mContext).getCode());
      assertTrue(mAccount.isAccountLogin());
      assertTrue(mAccount.checkSessionpoll().isLoggedIn());

      // Logout must end the login state, the stored token and the server session together.
      assertEquals("logout", mAccount.logout(mContext).getCode());
      assertFalse(mAccount.isAccountLogin());
      assertNull(mAccount.getAccToken(mContext));
      assertFalse(mAccount.checkSessionpoll().isLoggedIn());

      // a token the server no longer knows is dropped
      mAccount.setAccToken(mContext, result.getToken());
      assertEquals("loginfailed", mAccount.loginByToken(mContext).getCode());
      assertNull(mAccount.getAccToken(mContext));
   }

   @Test
   public void publishPointGivesTheGameStreamUrl() throws Exception {
      // Id g1, type game and gt archive become the path /stream/game/g1/archive.m3u8 asserted
      // below.
      PublishPoint publishPoint = new PublishPoint();
      publishPoint.setId("g1");
      publishPoint.setType("game");
      publishPoint.setGt("archive");
      // not signed in: no access, no URL
      assertNull(mAccount.fetchStreamsUrl(publishPoint));

      mAccount.login(mContext, "paid@example.com", "paid123");
      assertTrue(mAccount.hasGameAccess("1"));
      assertEquals("http://localhost:18080/stream/game/g1/archive.m3u8", mAccount.fetchStreamsUrl(publishPoint));
   }

   @Test
   public void unpaidLoginIsSignedOutAgain() throws Exception {
      // get() without create() gives an activity whose lifecycle never ran; it serves only as the
      // Context.
      LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).get();
      // The asserts below pass only if isHasSubscription is false here, so that the logout branch
      // runs.
      LoginResult result = mAccount.login(activity, "ann@example.com", "ann123");
      assertEquals("loginsuccess", result.getCode());
      assertNotNull(mAccount.getAccToken(activity));
      // as LoginActivity's login task does: the call must reach AccountService.logout(Context)
      if (!result.isHasSubscription())
         mAccount.logout(activity);
      assertFalse(mAccount.isAccountLogin());
      assertNull(mAccount.getAccToken(activity));
   }

   @Test
   public void unknownCodeFallsBackToTheDefaultMessage() throws Exception {
      String code = mAccount.login(mContext, "odd@example.com", "odd123").getCode();
      assertEquals("loginodd", code);
      // An unrecognised code is not treated as a successful login.
      assertFalse(mAccount.isLogin());
      // The code has no entry of its own, so callers fall back to the CODE_UNKNOW message checked
      // next.
      assertNull(AccountUtil.ERROR_CODE_MAP.get(code));
      assertEquals(R.string.ACCOUNT_CODE_UNHANDLER, (int) AccountUtil.ERROR_CODE_MAP.get(AccountUtil.CODE_UNKNOW));
      // forgotPassword for an address the server does not know returns a code mapped to the
      // not-found message.
      assertEquals(R.string.ACCOUNT_CODE_LOGINNOTFOUND,
            (int) AccountUtil.ERROR_CODE_MAP.get(mAccount.forgotPassword("nobody@example.com").getCode()));
   }
}
