// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.concurrent.ThreadLocalRandom;

/** Packets and bytes of one RTP stream: what its track made while the connection was up. */
final class RtpCounter {
  final long ssrc = ThreadLocalRandom.current().nextLong(1, 1L << 32);
  private MediaStreamTrack track;
  private boolean running;
  private long packets;
  private long bytes;
  private long basePackets;
  private long baseBytes;

  RtpCounter(MediaStreamTrack track) {
    this.track = track;
  }

  synchronized void start() {
    if (!running) {
      running = true;
      rebase();
    }
  }

  synchronized void stop() {
    fold();
    running = false;
  }

  synchronized void setTrack(MediaStreamTrack track) {
    fold();
    this.track = track;
    rebase();
  }

  synchronized long packets() {
    fold();
    return packets;
  }

  synchronized long bytes() {
    fold();
    return bytes;
  }

  private void fold() {
    if (running && track != null) {
      packets += track.packets() - basePackets;
      bytes += track.bytes() - baseBytes;
    }
    rebase();
  }

  private void rebase() {
    basePackets = track == null ? 0 : track.packets();
    baseBytes = track == null ? 0 : track.bytes();
  }
}
