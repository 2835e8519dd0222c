// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Software encoders only. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  /**
   * Makes no encoders, unlike WebRTC's.
   */
  public SoftwareVideoEncoderFactory() {}
}
