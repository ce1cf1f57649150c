/*
 * Starts the test App, which loads its config_phone.xml asset through BaseApplication. It then
 * reads values, tabs, pages and templated URLs from ConfigManager's static state. It also checks
 * that backup into a Bundle, then restoreIfNeeded, bring back the config and runtime params after
 * they are wiped. Both tests share that static state, so a param put in one test can be seen by
 * later reads.
 */
package com.garlavo.framework.application.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.garlavo.common.connection.util.ClearUriUtil;
import com.garlavo.framework.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConfigManagerTest.App.class)
public class ConfigManagerTest {

   public static class App extends BaseApplication {
      @Override
      protected String getAppName() {
         return "test";
      }

      @Override
      protected String getDefaultConfig() {
         return "config_phone.xml";
      }
   }

   @Test
   public void assetConfigLoadsAndSurvivesRestore() {
      final App app = (App) RuntimeEnvironment.getApplication();
      // This loads the config; every read below depends on it.
      app.notifyApplicationLaunched();
      assertEquals("http://localhost:18080/config.xml", ConfigManager.getValue("configFeedUrl"));
      assertTrue(ConfigManager.getValue("sportFragment", "live").endsWith(".LiveContentFragment"));
      final ArrayList<Tab> tabs = ConfigManager.getTabs("main");
      assertEquals(2, tabs.size());
      assertEquals("games", tabs.get(1).getDefaultPage());

      // A runtime param, put in to check that backup carries params as well as the loaded config.
      ConfigManager.putParam("deviceId", "device-1");
      final Bundle saved = new Bundle();
      app.backup(saved);
      // Through a parcel, as when the process was killed.
      final Parcel parcel = Parcel.obtain();
      // The bundle goes through a Parcel and back, so restore works only from data that survives
      // parceling.
      saved.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      final Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
      // The param is overwritten and an empty Config is loaded, so the asserts after restore pass
      // only if restore puts both values back.
      ConfigManager.putParam("deviceId", "other");
      ConfigManager.load(new ConfigManager.Config());

      app.restoreIfNeeded(restored);
      assertTrue(app.isInitialized());
      assertEquals("device-1", ConfigManager.getValue("deviceId"));
      assertEquals("games", ConfigManager.getPage("games").getId());
      assertTrue(ConfigManager.getValue("videoFragment", "games").endsWith(".GameVideoContentFragment"));
      assertEquals("ALL SPORTS", ConfigManager.getTabs("main").get(1).getText());
   }

   @Test
   public void templatedUrlLosesThePairWhoseValueIsNull() {
      ConfigManager.putParam("scheduleFeedUrl", "http://h/s?sid=${sid}&lid=${lid}&date=${date}");
      // sid gets "hockey", lid gets null, and date gets nothing. After clearUri only the sid pair
      // is left: both the null-valued lid pair and the unfilled date pair are gone.
      final String url = ConfigManager.getValue("scheduleFeedUrl", null,
            new String[]{"sid", "hockey"}, new String[]{"lid", null});
      assertEquals("http://h/s?sid=hockey", ClearUriUtil.clearUri(url));
   }
}
