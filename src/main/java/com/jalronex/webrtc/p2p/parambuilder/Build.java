/*
 * Last step of the chain; build returns the gathered P2PParameters.
 */
package com.jalronex.webrtc.p2p.parambuilder;

/**
 * Final step of the P2P parameter chain.
 */
public interface Build {
    P2PParameters build();
}
