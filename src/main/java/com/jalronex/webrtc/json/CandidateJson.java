/*
 * Plain data holder for one candidate message; Lombok generates the accessors a JSON mapper needs
 * to fill it.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

/**
 * An "ice" message of the old signalling, in the keys of SignalInterface.toJsonCandidate: "id" is
 * the sdpMid, "label" the m-line index.
 */
@Data
public class CandidateJson {

    private String from;
    private String id;
    private int label;
    private String candidate;
}
