// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras both enumerators see: "0" facing front and "1" facing back, each with the same
 * 16:9 and 4:3 formats at 30 frames a second.
 */
abstract class CameraList implements CameraEnumerator {
  private static final String FRONT = "0";
  private static final String BACK = "1";
  private static final int[][] SIZES = {
      {1280, 720}, {960, 540}, {640, 480}, {640, 360}, {320, 240}, {176, 144}};

  @Override
  public String[] getDeviceNames() {
    // Always these two names, whatever the device has; the library's enumerators list the cameras
    // the device really reports.
    return new String[] {FRONT, BACK};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return BACK.equals(deviceName);
  }

  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    if (isFrontFacing(deviceName) || isBackFacing(deviceName)) {
      for (int[] size : SIZES) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size[0], size[1],
            new CameraEnumerationAndroid.CaptureFormat.FramerateRange(30, 30)));
      }
    }
    return formats;
  }

  /** Null for a name that is no camera. */
  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) {
      return null;
    }
    return new CameraCapturer(deviceName, eventsHandler, this);
  }
}
