// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Receives video frames, e.g. a renderer. */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}
