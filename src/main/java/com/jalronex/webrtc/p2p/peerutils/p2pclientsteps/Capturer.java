/*
 * Step of the local client's chain: the capturer is set, then only build remains.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import org.webrtc.VideoCapturer;

/**
 * The camera capturer of the local client.
 */
public interface Capturer {
    PeerBuild setCapurer(VideoCapturer capturer);
}
