/*
 * The declared order gives LOCAL_VIDEO ordinal 0 and REMOTE_VIDEO ordinal 1.
 */
package com.jalronex.webrtc.mcu.peerconnection.miscellaneous;

/**
 * Kind of client in PeerConnection's list: the local camera (index 0) or the remote stream
 * (index 1).
 */
public enum PeerClient {
  LOCAL_VIDEO,
  REMOTE_VIDEO
}
