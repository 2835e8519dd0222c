// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Software decoders only. */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  /**
   * Makes no decoders, unlike WebRTC's.
   */
  public SoftwareVideoDecoderFactory() {}
}
