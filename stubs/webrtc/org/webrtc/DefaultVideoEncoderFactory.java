// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Hardware encoders where present, software otherwise. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  /**
   * All three arguments are ignored here; the library uses them to choose and set up its encoders.
   */
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
