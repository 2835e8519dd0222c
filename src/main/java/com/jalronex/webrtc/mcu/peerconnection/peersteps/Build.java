/*
 * Defines the final step of a peer-connection builder chain, which returns the finished
 * PeerConnection.
 */
package com.jalronex.webrtc.mcu.peerconnection.peersteps;

import com.jalronex.webrtc.mcu.peerconnection.PeerConnection;

public interface Build {
    PeerConnection build();
}
