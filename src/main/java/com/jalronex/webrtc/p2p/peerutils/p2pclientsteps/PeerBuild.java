/*
 * Last step of both chains; build yields the finished P2PClientParams.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import com.jalronex.webrtc.p2p.P2PClientParams;

/**
 * Final step of a peer's params.
 */
public interface PeerBuild {
    P2PClientParams build();
}
