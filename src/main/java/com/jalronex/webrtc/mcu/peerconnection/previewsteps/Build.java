/*
 * Defines the final step of a preview builder chain, which returns the finished Preview.
 */
package com.jalronex.webrtc.mcu.peerconnection.previewsteps;

import com.jalronex.webrtc.mcu.peerconnection.Preview;

public interface Build {
    Preview build();
}
