/*
 * Pairs a copied ICE candidate with a recipient and a type; from is set only through its setter.
 */
package com.jalronex.webrtc.p2p.entity;

import org.webrtc.IceCandidate;

import lombok.Data;

@Data
public class IceCandidateData {
    Ice data;
    String to;
    String from;
    String type="ice";
    public IceCandidateData(IceCandidate candidate, String to, String type){
        data=new Ice(candidate);
        this.to=to;
        this.type=type;
    }
}
