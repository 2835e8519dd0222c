// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/**
 * Helps a capturer deliver frames as textures. The stand-in's capturers make their frames
 * without one, so there is nothing to stop or free.
 */
public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    // Starts no thread here; WebRTC's starts one named threadName.
    return new SurfaceTextureHelper();
  }

  public void stopListening() {}

  public void dispose() {}
}
