/*
 * Static entry points that start a builder chain: a new Preview for a camera preview, or this
 * package's PeerConnection built from the WebRTC parameters for a meeting.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import com.jalronex.webrtc.mcu.peerconnection.peersteps.Build;
import com.jalronex.webrtc.mcu.peerconnection.previewsteps.PreviewParamsSteps;

/**
 * Entry of the builder chains: a camera preview or a meeting.
 */
public class PeerInterfaceBuilder {

  public static PreviewParamsSteps createPreview() {
    return new Preview();
  }

  public static Build createMeeting(WebRTCParameters params) {
    return new PeerConnection(params);
  }
}
