// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** The cameras through the older camera API. */
public class Camera1Enumerator extends CameraList {
  public Camera1Enumerator() {}

  /** Frames come without a texture either way in the stand-in. */
  public Camera1Enumerator(boolean captureToTexture) {}
}
