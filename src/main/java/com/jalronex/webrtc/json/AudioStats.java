/*
 * Lombok @Data holder for audio call statistics, with sent and received packet counts, loss
 * percentages, bitrates, codecs and byte totals.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

@Data
public class AudioStats {
    int outPacketSent;
    int outPacketLost;
    /**
     * Percentages and bitrates are held as strings.
     */
    String outPercentageLost;
    String outRecentPercentageLost;
    String outBitrate;
    String  outCodec;
    int byteSent;
    int inPacketReceived;
    int inPacketLost;
    String inPercentageLost;
    String inRecentPercentageLost;
    String inBitrate;
    String inCodec;
    int byteReceived;
}
