/*
 * Callback contract through which a PeerConnectionClient reports its local SDP, ICE candidates,
 * connection state, stats, closing and errors.
 */
package com.jalronex.webrtc.mcu.peerconnection.events;

import org.webrtc.IceCandidate;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Events of a PeerConnectionClient, delivered on the client's executor thread.
 */
public interface PeerConnectionEvents {
  void onLocalDescription(SessionDescription sdp);

  void onIceCandidate(IceCandidate candidate);

  void onIceCandidatesRemoved(IceCandidate[] candidates);

  void onIceConnected();

  void onIceDisconnected();

  void onPeerConnectionClosed();

  void onPeerConnectionStatsReady(StatsReport[] reports);

  /**
   * The stats timer of PeerConnectionClient delivers this RTCStatsReport form; the StatsReport
   * array form is not called there.
   */
  void onPeerConnectionStatsReady(RTCStatsReport report);

  /**
   * PeerConnectionClient calls this at most once per client, after setting its error flag.
   */
  void onPeerConnectionError(String description);
}
