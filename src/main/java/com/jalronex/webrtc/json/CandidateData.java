/*
 * Carries one remote ICE candidate as plain fields a JSON mapper can fill, and turns it into a
 * WebRTC IceCandidate.
 */
package com.jalronex.webrtc.json;

import org.webrtc.IceCandidate;

import lombok.Data;

/**
 * A remote ICE candidate from the server's "ice" event, in the fields PeerEventHandler sends.
 */
@Data
public class CandidateData {

    private String candidate;
    private int sdpMLineIndex;
    private String sdpMid;

    /**
     * Builds a new IceCandidate on each call, passing mid, line index and candidate string in the
     * constructor's order.
     */
    public IceCandidate getICECandidate() {
        return new IceCandidate(sdpMid, sdpMLineIndex, candidate);
    }
}
