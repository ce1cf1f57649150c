/* Stands in for the video-heartbeat SDK's missing part: the logger. */
package com.adobe.sdk.core;

public interface Logger {
   void enable();

   void disable();

   void log(String tag, String msg);
}
