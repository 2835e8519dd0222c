// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** An audio or video track that can be switched on and off. */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State { LIVE, ENDED }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile State state = State.LIVE;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  /** False once the track is disposed. */
  public boolean setEnabled(boolean enable) {
    // A disposed track gives false here, where the library's setEnabled throws
    // IllegalStateException once the track is disposed.
    if (state == State.ENDED) {
      return false;
    }
    enabled = enable;
    return true;
  }

  public State state() {
    return state;
  }

  public void dispose() {
    state = State.ENDED;
  }

  /** RTP packets this track has made so far (what a connection sends or receives of it). */
  long packets() {
    return 0;
  }

  /** RTP payload bytes this track has made so far. */
  long bytes() {
    return 0;
  }
}
