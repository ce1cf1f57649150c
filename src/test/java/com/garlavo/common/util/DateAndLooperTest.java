/*
 * Checks three things. First, reading and formatting dates in the zone that DateUtil.initialize
 * sets. Second, ParseUtil's parsers that fall back to a default. Third, that LooperThread handles
 * messages on its own thread. DateUtil's zone is shared static state, so the date test ends by
 * initializing with a blank id, which must leave the device's default zone.
 */
package com.garlavo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.common.component.LooperThread;
import com.garlavo.common.parser.reflect.JSONAutoFill;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateAndLooperTest {

   @Test
   public void datesAreReadAndShownInTheConfiguredZone() throws Exception {
      DateUtil.initialize("America/Toronto", null);
      Date date = DateUtil.parse("2014-03-05T23:30:00.000", "yyyy-MM-dd'T'HH:mm:ss.SSS");
      // On 5 March 2014 Toronto is on standard time, UTC-5, so 23:30 there is 04:30 UTC on 6
      // March. Date.UTC counts years from 1900 (114 is 2014) and months from 0 (2 is March).
      assertEquals(Date.UTC(114, 2, 6, 4, 30, 0), date.getTime());
      assertEquals("03/05/2014 23:30", DateUtil.format(date, "MM/dd/yyyy HH:mm"));
      // "Mar 5" is the Toronto date, not the UTC date of 6 March.
      assertEquals("Mar 5", com.garlavo.android.sportsnet.util.DateUtil.format(date, "MMM d", Locale.US));

      // Late evening in Toronto is already the next day in UTC; the game keeps its own date.
      Game game = new Game();
      JSONAutoFill.fill(game, new JSONObject("{\"id\":\"g1\",\"dateTimeGMT\":\"2014-03-05T23:30:00.000\"}"));
      assertEquals("2014-03-05", game.getGameDate());

      // Text that doesn't match the pattern gives null instead of throwing; a null text or a null
      // date does the same.
      assertNull(DateUtil.parse("03-05-2014", "MM/dd/yyyy"));
      assertNull(DateUtil.parse(null, "MM/dd/yyyy"));
      assertNull(DateUtil.format(null, "MM/dd/yyyy"));

      // A blank zone id is not used as a zone.
      DateUtil.initialize(" ", null);
      assertEquals(TimeZone.getDefault().getID(), DateUtil.getTimeZone().getID());
   }

   @Test
   public void configValuesParseWithDefaults() {
      assertEquals(60, ParseUtil.parseInt(null, 60));
      // "twenty" can't be read, so the default is returned; " 100 " is trimmed and read as 100.
      assertEquals(20, ParseUtil.parseInt("twenty", 20));
      assertEquals(100, ParseUtil.parseInt(" 100 ", 20));
      // Only "true" counts: null and "yes" are both false.
      assertTrue(ParseUtil.parseBoolean("true") && !ParseUtil.parseBoolean(null) && !ParseUtil.parseBoolean("yes"));
   }

   @Test
   public void looperThreadRunsMessagesOnItsOwnThread() throws Exception {
      final CountDownLatch handled = new CountDownLatch(1);
      final AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
      // The callback records the thread that runs it and releases the latch. Returning true marks
      // the message as handled.
      LooperThread looperThread = new LooperThread(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
            ranOn.set(Thread.currentThread());
            handled.countDown();
            return true;
         }
      });
      Handler handler = looperThread.getHandler();
      handler.sendMessage(handler.obtainMessage(1));
      // Waits at most 5 s; false means the message was never handled.
      assertTrue(handled.await(5, TimeUnit.SECONDS));
      assertSame(looperThread, ranOn.get());
      assertNotSame(Thread.currentThread(), ranOn.get());
      // Stops the looper so the thread can end after the test.
      looperThread.quit();
   }
}
