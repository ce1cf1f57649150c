package com.garlavo.android.sportsnet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.sportsnet.activity.component.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * Plays the host's part for tests and the launcher: launches SplashActivity as Android would,
 * answers its permission request, runs the main looper and follows each activity it starts.
 */
public final class AppDriver {

   private AppDriver() {
   }

   /** The device's ANDROID_ID, which a device has and Robolectric leaves unset. */
   public static final String DEVICE_ID = "3f9a6c2e81d04b57";

   public static SplashActivity launch() {
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
      final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
      return splash;
   }

   /**
    * Runs the main looper, with real time for the worker threads, until from starts an activity of
    * the given class (which is then created and shown) or the time is up (null). Other activities
    * it starts, such as the permission request, are passed over.
    */
   @SuppressWarnings("unchecked")
   public static <T extends Activity> T follow(Activity from, Class<T> cls) {
      for (int i = 0; i < 300; i++) {
         final Intent intent = shadowOf(from).getNextStartedActivity();
         if (intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
            return Robolectric.buildActivity(cls, intent).setup().get();
         }
         run(50);
      }
      return null;
   }

   /**
    * Runs the main looper for about millis of real time, moving its clock on as much.
    */
   public static void run(long millis) {
      for (long i = 0; i < millis; i += 20) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Runs until the view shows the text, or the time is up; returns whether it shows.
    */
   public static boolean runUntilShown(View view, String text) {
      for (int i = 0; i < 200 && !texts(view).contains(text); i++) {
         run(50);
      }
      return texts(view).contains(text);
   }

   /**
    * The texts of the shown TextViews under view, one a line.
    */
   public static String texts(View view) {
      final StringBuilder builder = new StringBuilder();
      collect(view, builder);
      return builder.toString();
   }

   private static void collect(View view, StringBuilder builder) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         builder.append(((TextView) view).getText()).append('\n');
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), builder);
         }
      }
   }

   /**
    * The texts of every row of the list's adapter, one a line, whether laid out yet or not.
    */
   public static String rows(ListView list) {
      final StringBuilder builder = new StringBuilder();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         collect(list.getAdapter().getView(i, null, list), builder);
      }
      return builder.toString();
   }

   /**
    * The texts of the latest dialog, or "" when none shows.
    */
   public static String dialogTexts() {
      final Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
   }

   /**
    * Runs until the latest dialog shows the text, or the time is up; returns the dialog's texts.
    */
   public static String runUntilDialog(String text) {
      for (int i = 0; i < 200 && !dialogTexts().contains(text); i++) {
         run(50);
      }
      return dialogTexts();
   }

   /**
    * Points the stand-in (system property stub.data) at a copy of stubs/data under target/, with
    * the given lines added to config.properties (a key given again wins) and to users.txt (whose
    * users are all unpaid: BackendServer.subscribe makes one paid); returns the copy.
    */
   public static Path useData(String configLines, String userLines) throws Exception {
      final Path data = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "stub-data");
      for (File file : new File("stubs/data").listFiles()) {
         Files.copy(file.toPath(), data.resolve(file.getName()));
      }
      Files.write(data.resolve("config.properties"), ("\n" + configLines + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
      Files.write(data.resolve("users.txt"), ("\n" + userLines + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
      System.setProperty("stub.data", data.toString());
      return data;
   }

   /**
    * What Android gives the Adobe Mobile SDK and the JVM does not: the sticky connectivity broadcast
    * it waits for before sending, and an HttpURLConnection that lets it POST its /b/ss/ hits
    * without setDoOutput(true).
    */
   public static void hostAdobeSdk(Context context) throws IOException {
      context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      final URL base = new URL("http://localhost/");
      try {
         URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
               URLConnection connection = new URL(base, url.toString()).openConnection();
               connection.setDoOutput(url.getPath().startsWith("/b/ss/"));
               return connection;
            }
         });
      } catch (Error alreadySet) {
         // set by an earlier test of this JVM
      }
   }

   public static void screenshot(Activity activity, File file) throws Exception {
      final View root = activity.getWindow().getDecorView();
      final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
   }
}
