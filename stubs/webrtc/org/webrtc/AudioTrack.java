// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/**
 * An audio track. No sound is captured or played; while the track is enabled it counts as audio
 * flowing in 20 ms packets (50 a second) of 80 bytes, the size of 32 kbit/s Opus.
 */
public class AudioTrack extends MediaStreamTrack {
  private static final long PACKET_MS = 20;
  private static final long PACKET_BYTES = 80;

  private transient long enabledMillis;
  private transient long enabledSince;

  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
    enabledSince = nowMillis();
  }

  /** No sound is played, so there is no volume to set. */
  public void setVolume(double volume) {}

  @Override
  public synchronized boolean setEnabled(boolean enable) {
    if (state() == State.LIVE) {
      if (enable && enabledSince < 0) {
        enabledSince = nowMillis();
      } else if (!enable && enabledSince >= 0) {
        enabledMillis += nowMillis() - enabledSince;
        enabledSince = -1;
      }
    }
    return super.setEnabled(enable);
  }

  @Override
  synchronized long packets() {
    long running = enabledSince >= 0 ? nowMillis() - enabledSince : 0;
    return (enabledMillis + running) / PACKET_MS;
  }

  @Override
  long bytes() {
    return packets() * PACKET_BYTES;
  }

  @Override
  public void dispose() {
    setEnabled(false);
    super.dispose();
  }

  private static long nowMillis() {
    return System.nanoTime() / 1_000_000L;
  }
}
