package com.garlavo.android.sportsnet;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListPopupWindow;

import com.garlavo.android.sportsnet.activity.component.MainActivity;
import com.garlavo.android.sportsnet.activity.component.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.BackendServer;

/**
 * The app's start, as the README runs it: Robolectric plays the Android host, the stand-in server
 * plays the backend. -Dlauncher.tablet=true shows the tablet layout; -Dstub.data picks the
 * stand-in's data folder. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

   @Test
   public void start() throws Exception {
      if (Boolean.getBoolean("launcher.tablet")) {
         RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-land");
      }
      final BackendServer server = BackendServer.start();
      try {
         final SplashActivity splash = AppDriver.launch();
         final MainActivity main = AppDriver.follow(splash, MainActivity.class);
         if (main == null) {
            System.out.println("Shows: " + splash.getClass().getSimpleName() + "\n" + AppDriver.dialogTexts());
            return;
         }
         AppDriver.run(3000);
         System.out.println("Shows: " + main.getClass().getSimpleName() + "\n" + AppDriver.texts(main.getWindow().getDecorView()));
         final File png = new File("target/launcher.png");
         AppDriver.screenshot(main, png);
         System.out.println("Screenshot: " + png.getAbsolutePath());
         // the sports tabs of the title bar's drop-down
         main.findViewById(R.id.main_title_bar_arrow).performClick();
         AppDriver.run(200);
         final ListPopupWindow tabs = (ListPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
         System.out.println("Sports tabs:\n" + AppDriver.rows(tabs.getListView()));
      } finally {
         server.stop();
      }
   }
}
