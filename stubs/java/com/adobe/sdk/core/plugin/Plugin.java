/* Stands in for the video-heartbeat SDK's missing part: a plugin of the plugin host. */
package com.adobe.sdk.core.plugin;

import com.adobe.a.a.a.f;

public interface Plugin {
   String getId();

   /** Boots the plugin on the registry's bus (VideoPlayerPlugin overrides it under this name). */
   void a(f pluginManager);
}
