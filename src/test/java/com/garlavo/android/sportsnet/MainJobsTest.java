/*
 * Drives MainActivity through its jobs, each starting from SplashActivity through AppDriver
 * against a fresh BackendServer. startMain, rows, pick and findText are shared helpers. Each test
 * reads the screen through AppDriver's text collectors and waits with runUntilShown or fixed runs
 * while worker threads load data. Setup clears the account service and starts the server, and
 * teardown stops whichever server is current and clears stub.data.
 */
package com.garlavo.android.sportsnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.fragment.component.content.GameVideoContentFragment;
import com.garlavo.android.sportsnet.fragment.component.content.SportsContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

import stub.BackendServer;

/**
 * MainActivity's jobs, each from SplashActivity against the stand-in: picking a sport (kept at the
 * next start), the schedule's week change and league filter, the settings popup, and opening a game
 * on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
   /**
    * Replaced whenever a test restarts the server, so tearDown stops the instance that is current
    * at the end.
    */
   private BackendServer mServer;

   @Before
   public void setUp() {
      // Called before the server starts, so each test begins without the account service a
      // previous test set up.
      SportsNetAccountService.destroyAccountService();
      mServer = BackendServer.start();
   }

   @After
   public void tearDown() {
      mServer.stop();
      // Clears the folder set by useData, so one test's data does not reach the next.
      System.clearProperty("stub.data");
   }

   static MainActivity startMain() {
      // Fails at once when MainActivity is never started; the extra 500 ms lets its first loads
      // run.
      final MainActivity main = AppDriver.follow(AppDriver.launch(), MainActivity.class);
      assertNotNull(main);
      AppDriver.run(500);
      return main;
   }

   /** The texts of every schedule row, as each shows when scrolled to. */
   static String rows(MainActivity main) {
      final ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      final StringBuilder texts = new StringBuilder();
      // The footer count is subtracted so the loading row is not read. A null convertView makes
      // the adapter build every row, even rows off screen.
      for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
         texts.append(AppDriver.texts(list.getAdapter().getView(i, null, list)));
      }
      return texts.toString();
   }

   private static String week(int fromToday) {
      final DateTimeFormatter format = DateTimeFormatter.ofPattern("MMM d");
      // The label for the seven days centred on the day fromToday days ahead in Toronto time, for
      // example D-3 to D+3 for week(0). A week(7) label is the same range shifted by seven days.
      final LocalDate day = LocalDate.now(ZoneId.of("America/Toronto")).plusDays(fromToday);
      return format.format(day.minusDays(3)) + " - " + format.format(day.plusDays(3));
   }

   private static void pick(MainActivity main, String label) {
      main.findViewById(R.id.main_title_bar_arrow).performClick();
      AppDriver.run(200);
      final ListPopupWindow tabs = (ListPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
      // The labels are read from the drop-down's rows, and the clicked position is the label's
      // index among them.
      final String[] labels = AppDriver.rows(tabs.getListView()).split("\n");
      tabs.performItemClick(Arrays.asList(labels).indexOf(label));
      // Choosing a tab must also dismiss the drop-down.
      assertFalse(tabs.isShowing());
   }

   @Test
   public void pickedSportShowsItsGamesAndIsKeptAtTheNextStart() {
      final MainActivity main = startMain();
      assertTrue(rows(main).contains("Toronto Bricks"));
      pick(main, "HOCKEY");
      assertTrue(AppDriver.runUntilShown(main.findViewById(R.id.main_title_bar_sport), "HOCKEY"));
      AppDriver.run(1000);
      assertTrue(rows(main).contains("Hamilton Forge"));
      assertFalse(rows(main).contains("Toronto Bricks"));
      assertEquals("All leagues", ((TextView) main.findViewById(R.id.comp_game_leagues_name)).getText().toString());

      // A second start in the same test shows whether the chosen sport was kept from the first.
      final MainActivity again = startMain();
      assertEquals("HOCKEY", ((TextView) again.findViewById(R.id.main_title_bar_sport)).getText().toString());
      assertTrue(rows(again).contains("Toronto Ice"));
      assertFalse(rows(again).contains("Toronto Bricks"));
   }

   @Test
   public void scheduleChangesWeekAndFiltersByLeague() {
      final MainActivity main = startMain();
      final View root = main.getWindow().getDecorView();
      assertTrue(AppDriver.runUntilShown(root, week(0)));
      main.findViewById(R.id.comp_game_calendar_next).performClick();
      assertTrue(AppDriver.runUntilShown(root, week(7)));
      assertTrue(AppDriver.runUntilShown(root, "No games to show."));
      main.findViewById(R.id.comp_game_calendar_previous).performClick();
      assertTrue(AppDriver.runUntilShown(root, week(0)));
      assertTrue(AppDriver.runUntilShown(root, "Toronto Ice"));

      pick(main, "HOCKEY");
      AppDriver.run(1000);
      final long now = SystemClock.uptimeMillis();
      // The league label gets a raw ACTION_UP at its origin instead of a click.
      main.findViewById(R.id.comp_game_leagues_name).dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
      AppDriver.run(200);
      assertEquals("League\nAll leagues\nNHL\nAHL\n", AppDriver.dialogTexts());
      final ListView leagues = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      // Position 2 is AHL: the title "League" is not a row, so All leagues is 0, NHL 1 and AHL 2.
      leagues.performItemClick(leagues.getChildAt(2), 2, 2);
      AppDriver.run(1000);
      assertEquals("AHL", ((TextView) main.findViewById(R.id.comp_game_leagues_name)).getText().toString());
      final String rows = rows(main);
      assertTrue(rows, rows.contains("Hamilton Forge") && rows.contains("Laval Comets"));
      assertFalse(rows, rows.contains("Toronto Ice"));
   }

   @Test
   public void schedulePagesOnScrollAskingAgainForAFailedPageAndANewWeekStartsAtItsFirst() throws Exception {
      // The server is stopped, pointed at a copy of the data with pageSize=5, and started again.
      mServer.stop();
      AppDriver.useData("pageSize=5", "");
      mServer = BackendServer.start();
      final MainActivity main = startMain();
      final View root = main.getWindow().getDecorView();
      final ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      final SportsContentFragment schedule = (SportsContentFragment) main.getSupportFragmentManager()
            .findFragmentById(R.id.page_sport_content_container);
      // the first load takes the whole week; after a week change, pages of 5
      main.findViewById(R.id.comp_game_calendar_next).performClick();
      assertTrue(AppDriver.runUntilShown(root, "No games to show."));
      main.findViewById(R.id.comp_game_calendar_previous).performClick();
      assertTrue(AppDriver.runUntilShown(root, "Toronto Ice"));
      assertEquals(5, list.getAdapter().getCount() - list.getFooterViewsCount());

      // page 2 fails while the server is away; the next scroll asks for page 2 again, not page 3
      mServer.stop();
      // In AbsListView's onScroll order, these values mean first 1, visible 5, total 6. Since 1+5
      // reaches the total of 6, the next page is requested, and it fails while the server is down.
      schedule.onScroll(list, 1, 5, 6);
      AppDriver.run(500);
      mServer = BackendServer.start();
      schedule.onScroll(list, 1, 5, 6);
      AppDriver.run(1000);
      assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
      // Splitting with limit -1 gives one more piece than there are matches, so this asserts
      // Hamilton Forge appears exactly once.
      assertEquals(1, rows(main).split("Hamilton Forge", -1).length - 1);

      // the next week, asked for while page 3 loads, shows its own first page
      schedule.onScroll(list, 6, 5, 11);
      main.findViewById(R.id.comp_game_calendar_next).performClick();
      assertTrue(AppDriver.runUntilShown(root, "No games to show."));
   }

   @Test
   public void settingsPopupOpensItsLinksAndShowsVersionAndDeviceId() throws Exception {
      final MainActivity main = startMain();
      final String[][] links = { { "FAQ", "faq" }, { "Privacy policy", "privacy" }, { "Terms of use", "tos" },
            { "About Garlavo", "about" } };
      for (String[] link : links) {
         // The popup is reopened on every pass, because each link click must close it.
         main.findViewById(R.id.main_title_bar_settings).performClick();
         final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
         assertTrue(popup.isShowing());
         final String texts = AppDriver.texts(popup.getContentView());
         assertTrue(texts, texts.contains("Sign in\n"));
         assertTrue(texts, texts.contains("Version " + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName
               + "\nDevice ID: " + AppDriver.DEVICE_ID + "\n"));
         final View entry = findText(popup.getContentView(), link[0]);
         entry.performClick();
         // getNextStartedActivity removes the intent it returns, so each pass sees only its own
         // link's intent.
         final Intent intent = shadowOf(main).getNextStartedActivity();
         assertEquals(Intent.ACTION_VIEW, intent.getAction());
         assertEquals("http://localhost:18080/page/" + link[1], intent.getDataString());
         assertFalse(popup.isShowing());
      }
   }

   static View findText(View view, String text) {
      final ArrayList<View> found = new ArrayList<>();
      // FIND_VIEWS_WITH_TEXT matches text that contains the given string, ignoring case. The
      // assert fails with the text as its message when nothing matches.
      view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
      assertFalse(text, found.isEmpty());
      return found.get(0);
   }

   @Test
   public void tabletOpensTheGameInTheRightPaneWithItsHeader() {
      // The tablet landscape qualifiers select the two-pane layout with the video pane on the
      // right.
      RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-land");
      final MainActivity main = startMain();
      final ListView list = (ListView) main.findViewById(R.id.comp_content_sports_list);
      assertTrue(AppDriver.runUntilShown(list, "Toronto Ice"));
      // an update without a game leaves the pane as it is
      ((GameVideoContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.page_video_content_container))
            .requestUpdateContent(new Bundle());
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      AppDriver.run(500);
      final View pane = main.findViewById(R.id.page_video_content_container);
      final String texts = AppDriver.texts(pane);
      final DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE, MMM d");
      // The header should read the league, then the teams, then a date three days back formatted
      // as "EEE, MMM d", at 7:00 PM.
      assertTrue(texts, texts.contains("NHL\nMontreal Frost VS Toronto Ice\n"
            + format.format(LocalDate.now(ZoneId.of("America/Toronto")).minusDays(3)) + " 7:00 PM\n"));
      assertTrue(texts, texts.contains("Sign in to watch this game."));
   }
}
