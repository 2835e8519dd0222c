/*
 * Holds outgoing and incoming video statistics, with packet and byte counts as ints and rates,
 * loss percentages, resolutions and codecs as strings.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

@Data
public class VideoStats {



  String outConfiguredBitRate;
  int outPacketSent;
  int outPacketLost;
  String outPercentageLost;
  String outRecentPercentageLost;
  String outBitrate;
  String outResolution;
  String outCodec;
  int byteSent;
  String nack;
  int inPacketReceived;
  int inPacketLost;
  String inPercentageLost;
  String inRecentPercentageLost;
  String inBitrate;
  String inResolution;
  String inDecodeDelay;
  String inCodec;
  int byteReceived;

}
