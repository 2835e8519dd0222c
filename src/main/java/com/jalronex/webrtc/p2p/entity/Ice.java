/*
 * Copies a WebRTC IceCandidate into a Lombok bean, keeping sdp as candidate and the other three
 * fields under matching names.
 */
package com.jalronex.webrtc.p2p.entity;

import org.webrtc.IceCandidate;

import lombok.Data;

@Data
public class Ice{
    private String sdpMid;
    private int sdpMLineIndex;
    private String candidate;
    private String serverUrl;

     Ice(IceCandidate candidate){
        this.candidate=candidate.sdp;
        this.sdpMid=candidate.sdpMid;
        this.sdpMLineIndex=candidate.sdpMLineIndex;
        this.serverUrl=candidate.serverUrl;
    }
}
