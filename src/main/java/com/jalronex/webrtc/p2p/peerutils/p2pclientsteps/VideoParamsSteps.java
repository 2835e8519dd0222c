/*
 * Local chain step right after init; connection parameters follow it.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

/**
 * Capture size and frame rate of the local video.
 */
public interface VideoParamsSteps {
    ConnectionParams setPreviewParams(int videoWidth, int videoHeight, int frameRate);
}
