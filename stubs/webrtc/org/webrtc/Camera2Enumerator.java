// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import android.content.Context;

/** The cameras through the camera2 API. */
public class Camera2Enumerator extends CameraList {
  public Camera2Enumerator(Context context) {}

  /**
   * Always true in this stub, whatever the device; the library checks the device's camera2 support
   * and can return false.
   */
  public static boolean isSupported(Context context) {
    return true;
  }
}
