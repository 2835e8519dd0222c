/*
 * Defines the preview parameter step, which stores WebRTCParameters and moves on to the build
 * step.
 */
package com.jalronex.webrtc.mcu.peerconnection.previewsteps;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;

public interface PreviewParamsSteps {
    Build setPreviewParams(WebRTCParameters params);
}
