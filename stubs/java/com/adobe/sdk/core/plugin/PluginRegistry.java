/* Stands in for the video-heartbeat SDK's missing part: the plugin registry; it registers the plugins and boots each on its bus (see f). */
package com.adobe.sdk.core.plugin;

import com.adobe.a.a.a.f;
import com.adobe.sdk.core.Logger;

public class PluginRegistry extends f {
   private final Logger mLogger;

   public PluginRegistry(Logger logger) {
      mLogger = logger;
   }

   public void register(Plugin plugin) {
      mPlugins.put(plugin.getId(), plugin);
      mLogger.log("PluginRegistry", "register " + plugin.getId());
   }

   public void initialize() {
      for (Plugin plugin : mPlugins.values()) {
         plugin.a(this);
      }
   }
}
