/*
 * Session description received over the signalling socket, holding the SDP text and its type as a
 * WebRTC enum.
 */
package com.jalronex.webrtc.json;

import org.webrtc.SessionDescription;

import lombok.Data;

/**
 * A session description as sent over the signalling socket.
 */
@Data
public class SdpData {

    private String sdp;
    private SessionDescription.Type type;

    /**
     * Takes the wire string and converts it with fromCanonicalForm, so "answer", for example,
     * becomes ANSWER when a mapper fills the bean.
     */
    public void setType(String type) {
        this.type = SessionDescription.Type.fromCanonicalForm(type);
    }
}
