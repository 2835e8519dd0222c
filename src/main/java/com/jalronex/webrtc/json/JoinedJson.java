/*
 * Data holder for a join or leave notice; for the boolean, Lombok generates isIsmyroom and
 * setIsmyroom.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

/**
 * A participant joining or leaving, as the signalling server announces it.
 */
@Data
public class JoinedJson {

    private String callid;
    private String id;
    private String name;
    private boolean ismyroom;
}
