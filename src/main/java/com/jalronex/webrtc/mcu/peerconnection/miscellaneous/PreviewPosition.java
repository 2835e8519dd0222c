package com.jalronex.webrtc.mcu.peerconnection.miscellaneous;

/**
 * Where the caller wants the preview; carried by WebRTCParameters to Preview.
 */
public class PreviewPosition {
}
