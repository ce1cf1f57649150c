package com.garlavo.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

   /**
    * The id the server config matches against its <did> entries.
    */
   public static String getDeviceId(Context context) {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
   }

   /**
    * "" when the package cannot be read.
    */
   public static String getAppVersionName(Context context) {
      try {
         String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         return name == null ? "" : name;
      } catch (PackageManager.NameNotFoundException e) {
         return "";
      }
   }

   /**
    * The User-Agent sent with every request, e.g. "SportsNet/1.0 (Linux; Android 15; Pixel)".
    */
   public static String getNLUserAgent(Context context, String appName) {
      return appName + "/" + getAppVersionName(context) + " (Linux; Android " + Build.VERSION.RELEASE + "; "
            + Build.MODEL + ")";
   }
}
