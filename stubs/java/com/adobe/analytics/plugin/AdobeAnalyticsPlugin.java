/*
 * Stands in for the video-heartbeat SDK's missing part: the analytics plugin. It reports the player's video start and chapter start, with
 * the channel, the player's video or chapter values and the metadata set before, as Adobe Analytics
 * actions through com.adobe.mobile.
 */
package com.adobe.analytics.plugin;

import com.adobe.a.a.a.a;
import com.adobe.a.a.a.d;
import com.adobe.a.a.a.f;
import com.adobe.a.a.b;
import com.adobe.a.a.e;
import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AdobeAnalyticsPlugin extends a {
   private String mChannel;
   private HashMap<String, String> mVideoMetadata;
   private HashMap<String, String> mChapterMetadata;

   public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
      super("adobe-analytics");
   }

   @Override
   public void a(d config) {
      AdobeAnalyticsPluginConfig cfg = (AdobeAnalyticsPluginConfig) config;
      mChannel = cfg.channel;
      if (cfg.debugLogging) b.a(); else b.b();
   }

   public void setVideoMetadata(HashMap<String, String> metadata) {
      mVideoMetadata = metadata;
   }

   public void setChapterMetadata(HashMap<String, String> metadata) {
      mChapterMetadata = metadata;
   }

   @Override
   public void a(f pluginManager) {
      super.a(pluginManager);
      listen("video_start", "video.id", "video.name", "video.length", "video.playerName", "video.streamType");
      listen("chapter_start", "chapter.name", "chapter.length", "chapter.position", "chapter.startTime");
   }

   private void listen(final String event, final String... keys) {
      e.a(this, event, new b() {
         @Override
         public Object a(Object arg) {
            Map<String, Object> context = new HashMap<>();
            context.put("channel", mChannel);
            for (Map.Entry<String, Object> value : request("player", keys).entrySet()) {
               if (value.getValue() != null) context.put(value.getKey(), String.valueOf(value.getValue()));
            }
            HashMap<String, String> metadata = event.startsWith("video") ? mVideoMetadata : mChapterMetadata;
            // the keys keep their dot (".home"), so they go under the event's own name: "video.home"
            if (metadata != null) {
               for (Map.Entry<String, String> value : metadata.entrySet()) {
                  context.put(event.substring(0, event.indexOf('_')) + value.getKey(), value.getValue());
               }
            }
            b.b(AdobeAnalyticsPlugin.this.a, event + " " + context);
            Analytics.trackAction(event, context);
            return null;
         }
      });
      e.a(new e("player", event), this, event, null);
   }
}
