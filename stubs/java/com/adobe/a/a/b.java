/* Stands in for the video-heartbeat SDK's missing part: the callback type (under the name VideoPlayerPlugin imports). */
package com.adobe.a.a;

public interface b {
   Object a(Object arg);
}
