/*
 * Lombok bean pairing a call identifier with a type string.
 */
package com.jalronex.webrtc.p2p.entity;

import lombok.Data;

@Data
public class UserData {

    private String callid;
    private String type;

}
