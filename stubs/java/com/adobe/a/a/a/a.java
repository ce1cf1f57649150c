/*
 * Stands in for the video-heartbeat SDK's missing part: the base plugin (under the name VideoPlayerPlugin extends). a is the log tag, b the
 * logger, d the batch data resolver (keys in, map of values out), e the bus given at bootstrap.
 */
package com.adobe.a.a.a;

import com.adobe.a.a.b;
import com.adobe.sdk.core.DefaultLogger;
import com.adobe.sdk.core.plugin.Plugin;
import com.adobe.tasks.TaggedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class a implements Plugin {
   private final String mId;
   protected String a;
   protected TaggedLogger b;
   protected b d;
   protected f e;

   protected a(String id) {
      mId = id;
      a = getClass().getSimpleName();
      b = new TaggedLogger(id, new DefaultLogger());
   }

   public String getId() {
      return mId;
   }

   /** Configures the plugin. */
   public abstract void a(d config);

   public void a(f pluginManager) {
      e = pluginManager;
   }

   /** Whether the plugin is booted and may track. */
   protected boolean c() {
      return e != null;
   }

   /** Sends an event of this plugin on the bus. */
   protected void a(String eventName, Object details) {
      if (e != null) {
         e.trigger(mId, eventName, details);
      }
   }

   /** This plugin's values for the keys. */
   protected Object a(List<String> keys) {
      return d == null ? null : d.a(new ArrayList<>(keys));
   }

   /** Another plugin's values for the keys. */
   protected Map<String, Object> request(String pluginId, String... keys) {
      return e.request(pluginId, Arrays.asList(keys));
   }
}
