/*
 * Chain step interface: setServer takes the three connection values and returns RoomConfiguration,
 * so the steps can only be called in order.
 */
package com.jalronex.webrtc.p2p.parambuilder;

/**
 * First step after init: the signalling server, participant list address and conference token.
 */
public interface ServerAuthStep {
    RoomConfiguration setServer(String confUrl, String partipantUrl, String confToken);
}
