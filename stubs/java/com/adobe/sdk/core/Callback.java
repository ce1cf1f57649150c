/* Stands in for the video-heartbeat SDK's missing part: the callback TaskQueue and CallbackRunnable run. */
package com.adobe.sdk.core;

public interface Callback {
   Object call(Object param);
}
