// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** The microphone's source; the stand-in records nothing, its tracks count time. */
public class AudioSource extends MediaSource {
  AudioSource() {
    super(State.LIVE);
  }
}
