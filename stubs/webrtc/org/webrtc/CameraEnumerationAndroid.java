// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import android.graphics.ImageFormat;

/** Capture formats of the cameras. */
public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    /** Frames per second, lowest and highest. */
    public static class FramerateRange {
      /**
       * Here min and max are plain frames per second, as CameraList fills them with 30; the
       * library keeps them scaled by 1000, so 30 fps is 30000.
       */
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }

      @Override
      public String toString() {
        return "[" + min + ":" + max + "]";
      }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;
    public final int imageFormat = ImageFormat.NV21;

    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public String toString() {
      return width + "x" + height + "@" + framerate;
    }
  }
}
