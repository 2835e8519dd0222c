/*
 * Chain step that takes the peer connection settings; the method a caller picks decides which next
 * step the returned type allows.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;

/**
 * Peer connection settings: the local chain goes on to media params, a remote one to its renderer.
 */
public interface ConnectionParams {
    MediaParams setConnectionParams(PeerConnectionParameters pcp);

    RenderSteps connectionParams(PeerConnectionParameters pcp);
}
