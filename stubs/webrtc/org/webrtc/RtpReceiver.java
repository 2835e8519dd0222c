// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Receives one remote track on a connection. */
public class RtpReceiver {
  private final String id;
  private final MediaStreamTrack track;
  final transient RtpCounter counter;

  RtpReceiver(MediaStreamTrack track) {
    this.id = track.id();
    this.track = track;
    this.counter = new RtpCounter(track);
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
