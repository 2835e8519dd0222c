// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Hardware decoders where present, software otherwise. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  /**
   * The context is ignored here; the library's factory uses it for hardware decoding.
   */
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
