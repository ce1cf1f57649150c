/* Stands in for the video-heartbeat SDK's missing part: the log adapter, a plugin that writes every bus event to the host's logger. */
package com.adobe.sdk.config.plugins.log;

import com.adobe.a.a.a.f;
import com.adobe.a.a.b;
import com.adobe.a.a.e;
import com.adobe.sdk.core.Logger;
import com.adobe.sdk.core.plugin.Plugin;

public class LogAdapter implements Plugin {
   private final Logger mLogger;

   public LogAdapter(Logger logger) {
      mLogger = logger;
   }

   public String getId() {
      return "logger";
   }

   public void a(f pluginManager) {
      pluginManager.a(this, "log", new b() {
         @Override
         public Object a(Object event) {
            mLogger.log("LogAdapter", String.valueOf(event));
            return null;
         }
      });
      pluginManager.a(new e("*", "*"), this, "log", null);
   }
}
