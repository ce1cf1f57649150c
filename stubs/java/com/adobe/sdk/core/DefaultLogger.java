/* Stands in for the video-heartbeat SDK's missing part: the default logger, writing to the Android log. */
package com.adobe.sdk.core;

import android.util.Log;

public class DefaultLogger implements Logger {
   private boolean mEnabled = true;

   public void enable() {
      mEnabled = true;
   }

   public void disable() {
      mEnabled = false;
   }

   public void log(String tag, String msg) {
      if (mEnabled) {
         Log.d(tag, msg);
      }
   }
}
