/*
 * Immutable settings bundle: every field is final, so Lombok generates getters only, and booleans
 * are read as isX, for example isVideoCallEnabled.
 */
package com.jalronex.webrtc.mcu.peerconnection.miscellaneous;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Media settings of one peer connection, taken from VideoParams and AudioParams. The constructor
 * is positional, in the order of the fields.
 */
@Data
@AllArgsConstructor
public class PeerConnectionParameters {

  /**
   * Gates local video capture, the video receive constraint and video codec preference in
   * PeerConnectionClient.
   */
  private final boolean videoCallEnabled;
  /**
   * When true, PeerConnectionClient turns DTLS-SRTP off.
   */
  private final boolean loopback;
  private final boolean tracing;
  private final int videoWidth;
  private final int videoHeight;
  private final int videoFps;
  private final int videoMaxBitrate;
  /**
   * Matched by prefix in SDPModifiers.getSdpVideoCodecName; the exact value "H264 High" also
   * selects the high profile in the hardware encoder.
   */
  private final String videoCodec;
  private final boolean videoCodecHwAcceleration;
  private final boolean videoFlexfecEnabled;
  private final int audioStartBitrate;
  /**
   * When not null, its payload types are moved to the front of the audio m-line.
   */
  private final String audioCodec;
  private final boolean audioProcessing;
  private final boolean aecDump;
  private final boolean useOpenSLES;
  private final boolean builtInAEC;
  private final boolean builtInAGC;
  private final boolean builtInNS;
  private final boolean levelControl;
  private final boolean disableWebRtcAGCAndHPF;
  private final boolean enableRtcEventLog;
  private final boolean useLegacyAudioDevice;
  private final Object dataChannelParameters;
}
