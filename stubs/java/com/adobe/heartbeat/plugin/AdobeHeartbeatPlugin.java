/*
 * Stands in for the video-heartbeat SDK's missing part: the heartbeat plugin. It turns the player's events into heartbeat calls (start,
 * resume, play, pause, stall, chapter, bitrate, error, complete), sends "play" every 10 s of
 * playback, and after 30 min paused ends the session with video_idle_start (the next play sends
 * video_idle_resume and opens a new one). Each call is built from the payload classes with the
 * player's values (playhead, stream, QoS), queued on a TaskQueue and POSTed as realm.field form
 * fields to http(s)://<trackingServer>/hb.
 */
package com.adobe.heartbeat.plugin;

import android.os.SystemClock;

import com.adobe.a.a.a.a;
import com.adobe.a.a.a.d;
import com.adobe.a.a.a.f;
import com.adobe.a.a.b;
import com.adobe.a.a.e;
import com.adobe.heartbeat.payload.BasePayload;
import com.adobe.heartbeat.payload.PlaybackEventPayload;
import com.adobe.heartbeat.payload.PlaybackEventPayload.EventType;
import com.adobe.heartbeat.payload.SessionPayload;
import com.adobe.heartbeat.payload.StreamMetricsPayload;
import com.adobe.heartbeat.payload.StreamPayload;
import com.adobe.sdk.core.Callback;
import com.adobe.tasks.CallbackRunnable;
import com.adobe.tasks.TaskQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdobeHeartbeatPlugin extends a {
   private static final String CLOCK = "adobe-heartbeat";
   private static final double INTERVAL = 10;
   private static final long IDLE_LIMIT = 30 * 60 * 1000L;

   private final TaskQueue mQueue = new TaskQueue();
   private AdobeHeartbeatPluginConfig mConfig;
   private String mSessionId;
   private long mPreviousTs = -1;
   private boolean mPlaying;
   private boolean mClockRunning;
   private boolean mIdle;
   private long mPausedAt;

   public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
      super("adobe-heartbeat");
   }

   @Override
   public void a(d config) {
      mConfig = (AdobeHeartbeatPluginConfig) config;
      if (mConfig.debugLogging) b.a(); else b.b();
   }

   @Override
   public void a(f pluginManager) {
      super.a(pluginManager);
      stopClock();
      on("player", "video_load", new b() {
         @Override
         public Object a(Object event) {
            mSessionId = UUID.randomUUID().toString();
            mPreviousTs = -1;
            mIdle = false;
            return null;
         }
      });
      on("player", "video_start", call(EventType.start));
      on("player", "video_resume", call(EventType.resume));
      on("player", "chapter_start", call(EventType.chapter_start));
      on("player", "chapter_complete", call(EventType.chapter_complete));
      on("player", "bitrate_change", call(EventType.bitrate_change));
      on("player", "track_error", call(EventType.error));
      on("player", "play", new b() {
         @Override
         public Object a(Object event) {
            if (mIdle) {
               mIdle = false;
               mSessionId = UUID.randomUUID().toString();
               AdobeHeartbeatPlugin.this.a("video_idle_resume", null);
            }
            mPlaying = true;
            send(EventType.play, (Map<?, ?>) event);
            startClock();
            return null;
         }
      });
      on("player", "pause", new b() {
         @Override
         public Object a(Object event) {
            // The player's own pause carries filter_report; a pause without it is a stall.
            mPlaying = false;
            mPausedAt = SystemClock.uptimeMillis();
            Map<?, ?> details = (Map<?, ?>) event;
            send(details.containsKey("filter_report") ? EventType.pause : EventType.stall, details);
            return null;
         }
      });
      on("player", "video_complete", new b() {
         @Override
         public Object a(Object event) {
            mPlaying = false;
            stopClock();
            send(EventType.complete, (Map<?, ?>) event);
            return null;
         }
      });
      on("player", "video_unload", new b() {
         @Override
         public Object a(Object event) {
            mPlaying = false;
            stopClock();
            return null;
         }
      });
      on("service.clock", CLOCK + ".tick", new b() {
         @Override
         public Object a(Object event) {
            if (mPlaying) {
               send(EventType.play, (Map<?, ?>) event);
            } else if (!mIdle && SystemClock.uptimeMillis() - mPausedAt >= IDLE_LIMIT) {
               mIdle = true;
               stopClock();
               AdobeHeartbeatPlugin.this.a("video_idle_start", null);
            }
            return null;
         }
      });
   }

   private void on(String source, String event, b handler) {
      e.a(this, source + "." + event, handler);
      e.a(new e(source, event), this, source + "." + event, null);
   }

   private b call(final EventType type) {
      return new b() {
         @Override
         public Object a(Object event) {
            send(type, (Map<?, ?>) event);
            return null;
         }
      };
   }

   private void startClock() {
      if (!mClockRunning) {
         mClockRunning = true;
         HashMap<String, Object> params = new HashMap<>();
         params.put("name", CLOCK);
         e.a("service.clock", "resume", params);
      }
   }

   private void stopClock() {
      mClockRunning = false;
      HashMap<String, Object> params = new HashMap<>();
      params.put("name", CLOCK);
      params.put("interval", INTERVAL);
      e.a("service.clock", "create", params);
   }

   /** Builds the call from the player's current values and queues it; a video_complete callback runs once it is sent. */
   private void send(EventType type, Map<?, ?> details) {
      Map<String, Object> v = request("player", "video.id", "video.name", "video.length", "video.playhead",
            "video.streamType", "qos.bitrate", "qos.fps", "qos.droppedFrames", "qos.startupTime");
      long ts = System.currentTimeMillis();
      PlaybackEventPayload event = new PlaybackEventPayload(null);
      event.setType(type.name());
      event.setPlayhead(number(v.get("video.playhead")));
      event.setTimestamp(ts);
      event.setPreviousTimestamp(mPreviousTs);
      event.setDuration(mPreviousTs < 0 ? 0 : ts - mPreviousTs);
      event.setSource(mConfig.sdk);
      if (details.get("error_id") != null) {
         event.setEventId(String.valueOf(details.get("error_id")));
      }
      mPreviousTs = ts;
      SessionPayload session = new SessionPayload();
      session.setSessionId(mSessionId);
      StreamPayload stream = new StreamPayload();
      stream.setStreamType((String) v.get("video.streamType"));
      StreamMetricsPayload metrics = new StreamMetricsPayload();
      metrics.setBitrate((long) number(v.get("qos.bitrate")));
      metrics.setFps(number(v.get("qos.fps")));
      metrics.setDroppedFrames((long) number(v.get("qos.droppedFrames")));
      metrics.setStartupTime((long) number(v.get("qos.startupTime")));

      final StringBuilder body = new StringBuilder();
      field(body, "asset.video_id", v.get("video.id"));
      field(body, "asset.name", v.get("video.name"));
      field(body, "asset.length", v.get("video.length"));
      field(body, "sp.publisher", mConfig.publisher);
      field(body, "sp.ovp", mConfig.ovp);
      field(body, "sp.sdk", mConfig.sdk);
      for (BasePayload payload : new BasePayload[] { event, session, stream, metrics }) {
         for (Map.Entry<String, BasePayload.FieldEntry> entry : payload.getFields().entrySet()) {
            field(body, payload.getRealm() + "." + entry.getKey(), entry.getValue().value);
         }
      }
      final b done = (b) details.get("callback");
      b.b(a, "#send() " + body);
      mQueue.enqueue(new CallbackRunnable(new Callback() {
         @Override
         public Object call(Object param) {
            post(body.toString());
            if (done != null) {
               done.a(null);
            }
            return null;
         }
      }));
   }

   private void post(String body) {
      try {
         URL url = new URL((mConfig.ssl ? "https://" : "http://") + mConfig.trackingServer + "/hb");
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         OutputStream out = connection.getOutputStream();
         out.write(body.getBytes("UTF-8"));
         out.close();
         b.a(a, "#post() " + connection.getResponseCode());
         connection.disconnect();
      } catch (IOException ex) {
         b.c(a, "#post() failed: " + ex);
      }
   }

   private static void field(StringBuilder body, String key, Object value) {
      if (value == null) {
         return;
      }
      try {
         body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
               .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
      } catch (IOException ex) {
         throw new IllegalStateException(ex);
      }
   }

   private static double number(Object value) {
      return value instanceof Number ? ((Number) value).doubleValue() : 0;
   }
}
