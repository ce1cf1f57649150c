/* Stands in for the video-heartbeat SDK's missing part: what every plugin configuration implements. */
package com.adobe.a.a.a;

public interface d {
}
