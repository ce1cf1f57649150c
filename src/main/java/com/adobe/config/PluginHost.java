/*
 * Builds a plugin registry around a default logger. A log adapter is registered first, then the
 * given plugins, sorted so heartbeat, analytics and player precede every other id. The registry is
 * then initialized. Afterwards, applyConfig switches that shared logger on or off from a Settings
 * object and logs a note when the destroyed flag is set.
 */
package com.adobe.config;

import com.adobe.sdk.config.plugins.log.LogAdapter;
import com.adobe.sdk.core.DefaultLogger;
import com.adobe.sdk.core.Logger;
import com.adobe.sdk.core.plugin.Plugin;
import com.adobe.sdk.core.plugin.PluginRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides the common integration logic and lifecycle for all plugins
 * ({@link com.adobe.sdk.core.plugin.Plugin}) by managing a plugin registry
 */
public class PluginHost {
  /**
   * Only these ids get a fixed rank in the sort; any other id sorts after them.
   */
  private static final List<String> KNOWN_IDS = Arrays.asList("adobe-heartbeat", "adobe-analytics", "player");

  private String tag = PluginHost.class.getSimpleName();

  private Logger logger;
  private PluginRegistry pluginRegistry;

  private boolean destroyed;

  public PluginHost(PluginHostDelegate pluginHostDelegate, List<Plugin> plugins) {
    this.logger = new DefaultLogger();
    this.pluginRegistry = new PluginRegistry(this.logger);

    this.pluginRegistry.register(new LogAdapter(this.logger));

    // Sorting happens in place, so the caller's list is reordered; with a null list only the log
    // adapter is registered.
    if (plugins != null) {
      // order: heartbeat first, then analytics, then player
      Collections.sort(plugins, new Comparator<Plugin>() {
        // Unknown ids compare equal to each other, and Collections.sort is stable, so they keep
        // their given order; for example player, x, adobe-heartbeat becomes adobe-heartbeat,
        // player, x.
        public int compare(Plugin p1, Plugin p2) {
          int returnValue = 0;

          // A pair involving another id is ranked by the last branch: other ids go after these three.
          if (p1.getId().equals("adobe-heartbeat")
                  && p2.getId().equals("adobe-analytics")) returnValue = -1;
          else if (p1.getId().equals("adobe-heartbeat")
                  && p2.getId().equals("player")) returnValue = -1;
          else if (p1.getId().equals("adobe-analytics")
                  && p2.getId().equals("adobe-heartbeat")) returnValue = 1;
          else if (p1.getId().equals("adobe-analytics")
                  && p2.getId().equals("player")) returnValue = -1;
          else if (p1.getId().equals("player")
                  && p2.getId().equals("adobe-heartbeat")) returnValue = 1;
          else if (p1.getId().equals("player")
                  && p2.getId().equals("adobe-analytics")) returnValue = 1;
          else returnValue = Boolean.compare(!KNOWN_IDS.contains(p1.getId()),
                  !KNOWN_IDS.contains(p2.getId()));
          return returnValue;
        }
      });

      for (Plugin plugin : plugins) {
        this.pluginRegistry.register(plugin);
      }
    }

    this.pluginRegistry.initialize();

    this.destroyed = false;
  }

  public synchronized void applyConfig(Settings config) {
    // A null config raises an Error rather than an exception.
    if (config == null) throw new Error("Configuration object cannot be NULL.");

    if (config.enabled) this.logger.enable();
    else this.logger.disable();

    if (this.destroyed) this.logger.log(this.tag, "Instance is destroyed.");
  }
}
