/* Stands in for the video-heartbeat SDK's missing part: a plugin's logger, writing under one tag; a()/b() switch it on/off, a/b/c log debug/info/warn. */
package com.adobe.tasks;

import com.adobe.sdk.core.Logger;

public class TaggedLogger {
   private final String mTag;
   private final Logger mLogger;
   private boolean mEnabled;

   public TaggedLogger(String tag, Logger logger) {
      mTag = tag;
      mLogger = logger;
   }

   public void a() {
      mEnabled = true;
   }

   public void b() {
      mEnabled = false;
   }

   public void a(String where, String msg) {
      write("D", where, msg);
   }

   public void b(String where, String msg) {
      write("I", where, msg);
   }

   public void c(String where, String msg) {
      write("W", where, msg);
   }

   private void write(String level, String where, String msg) {
      if (mEnabled) {
         mLogger.log(mTag, level + " [" + where + "] " + msg);
      }
   }
}
