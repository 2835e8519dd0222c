/*
 * Data holder for a session description message; the type stays a raw string here, while SdpData
 * converts its type.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

/**
 * An "offer" or "answer" message of the old signalling: the SDP, its type and the peer it came
 * from.
 */
@Data
public class OfferAnswerJson {

    private String from;
    private String type;
    private String sdp;
}
