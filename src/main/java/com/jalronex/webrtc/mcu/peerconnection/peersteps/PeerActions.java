/*
 * Defines the action a peer-connection step exposes for ending a meeting.
 */
package com.jalronex.webrtc.mcu.peerconnection.peersteps;

public interface PeerActions {
    void endMeeting();
}
