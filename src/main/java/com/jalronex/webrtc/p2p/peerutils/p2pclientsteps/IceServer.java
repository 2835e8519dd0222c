/*
 * Remote chain step: the ICE server list is set, and build is the only step after it.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * The ICE servers of a remote client's peer connection.
 */
public interface IceServer {
    PeerBuild setIceServers(List<PeerConnection.IceServer> iceServers);
}
