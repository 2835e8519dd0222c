// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Where a track's media comes from. */
public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  private volatile State state;

  MediaSource(State state) {
    this.state = state;
  }

  public State state() {
    return state;
  }

  void setState(State state) {
    this.state = state;
  }

  public void dispose() {
    state = State.ENDED;
  }
}
