/*
 * Stands in for the video-heartbeat SDK's missing part: the plugin bus (under the name VideoPlayerPlugin boots on). It routes events to the
 * named handlers listening for them, answers data requests from one plugin's resolver, and runs the
 * "service.clock" service: "create" {name, interval in s} (re)makes a stopped clock, "resume"
 * {name} starts it, and a running clock sends "<name>.tick" from "service.clock" on the main looper.
 */
package com.adobe.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.adobe.a.a.b;
import com.adobe.a.a.e;
import com.adobe.sdk.core.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class f {
   protected final Map<String, Plugin> mPlugins = new LinkedHashMap<>();
   private final Map<String, b> mHandlers = new HashMap<>();
   private final Map<String, List<String>> mListeners = new HashMap<>();
   private final Map<String, Long> mIntervals = new HashMap<>();
   private final Map<String, Runnable> mClocks = new HashMap<>();
   private final Handler mMainHandler = new Handler(Looper.getMainLooper());

   /** Registers a named handler of a plugin. */
   public void a(Plugin plugin, String name, b handler) {
      mHandlers.put(plugin.getId() + "#" + name, handler);
   }

   /** Routes an event ("*", "*" for every event) to a named handler of a plugin. */
   public void a(e event, Plugin plugin, String handlerName, Object unused) {
      List<String> handlers = mListeners.get(event.key());
      if (handlers == null) {
         mListeners.put(event.key(), handlers = new ArrayList<>());
      }
      handlers.add(plugin.getId() + "#" + handlerName);
   }

   /** Sends a command to a service; "service.clock" is the one there is. */
   public void a(String target, String command, Map<String, Object> params) {
      if (!"service.clock".equals(target)) {
         return;
      }
      final String name = (String) params.get("name");
      Runnable running = mClocks.remove(name);
      if (running != null) {
         mMainHandler.removeCallbacks(running);
      }
      if ("create".equals(command)) {
         mIntervals.put(name, (long) (((Number) params.get("interval")).doubleValue() * 1000));
      } else if ("resume".equals(command)) {
         final long interval = mIntervals.containsKey(name) ? mIntervals.get(name) : 1000L;
         Runnable tick = new Runnable() {
            public void run() {
               mMainHandler.postDelayed(this, interval);
               trigger("service.clock", name + ".tick", null);
            }
         };
         mClocks.put(name, tick);
         mMainHandler.postDelayed(tick, interval);
      }
   }

   /** Hands the event to its listeners' handlers: the details' entries plus "event" = source.name. */
   void trigger(String source, String name, Object details) {
      HashMap<String, Object> event = new HashMap<>();
      if (details instanceof Map) {
         event.putAll((Map<String, ?>) details);
      }
      event.put("event", source + "." + name);
      List<String> targets = new ArrayList<>();
      for (String key : new String[] { source + "." + name, "*.*" }) {
         if (mListeners.containsKey(key)) {
            targets.addAll(mListeners.get(key));
         }
      }
      for (String target : targets) {
         b handler = mHandlers.get(target);
         if (handler != null) {
            handler.a(event);
         }
      }
   }

   Map<String, Object> request(String pluginId, List<String> keys) {
      Plugin plugin = mPlugins.get(pluginId);
      return plugin instanceof a ? (Map<String, Object>) ((a) plugin).a(keys) : new HashMap<String, Object>();
   }
}
