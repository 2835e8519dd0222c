// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Receives the legacy report of PeerConnection.getStats(StatsObserver, track). */
public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
