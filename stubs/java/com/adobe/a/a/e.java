/* Stands in for the video-heartbeat SDK's missing part: the key of a plugin-bus event, the plugin that sends it and its name. */
package com.adobe.a.a;

public class e {
   public final String source;
   public final String name;

   public e(String source, String name) {
      this.source = source;
      this.name = name;
   }

   public String key() {
      return source + "." + name;
   }
}
