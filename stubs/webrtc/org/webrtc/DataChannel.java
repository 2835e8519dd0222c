// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** A data channel; the stand-in opens none, so there is nothing to close or free. */
public class DataChannel {
  private final String label;

  DataChannel(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public void close() {}

  public void dispose() {}
}
