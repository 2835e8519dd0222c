/*
 * Callbacks through which the observers report a peer connection's events. Every method also
 * receives the P2PClient the event belongs to, so one handler can serve all peers.
 */
package com.jalronex.webrtc.p2p.peerutils;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface P2PEvents {
    /**
     * P2PSDPObserver calls this once the local offer or answer has been set on the connection.
     */
    public void onLocalDescription(final SessionDescription sdp,P2PClient client);
    public void onIceCandidate(final IceCandidate candidate, P2PClient client);
    public void onIceCandidatesRemoved(final IceCandidate[] candidates, P2PClient client);
    public void onIceConnected(P2PClient client);
    public void onIceDisconnected(P2PClient client);
    public void onPeerConnectionClosed(P2PClient client);
    public void onPeerConnectionStatsReady(final StatsReport[] reports,P2PClient client);
    public void onPeerConnectionError(final String description,P2PClient client);
}
