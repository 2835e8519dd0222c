// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Log lines of the stand-in, through android.util.Log. */
public class Logging {
  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }

  public static void w(String tag, String message) {
    android.util.Log.w(tag, message);
  }
}
