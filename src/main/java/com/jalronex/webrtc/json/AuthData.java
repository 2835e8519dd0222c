/*
 * Lombok @Data holder for call authentication data: call and conference ids, ICE servers and
 * content-sharing state.
 */
package com.jalronex.webrtc.json;

import com.jalronex.webrtc.p2p.entity.IceServerData;

import java.util.List;

import lombok.Data;

@Data
public class AuthData {

    private int vmr = 0;
    private String callid;
    private String confid;
    public static final int CONTENT_SHARING_NOTSTARTED=0;
    public static final int CONTENT_SHARING_STARTED=1;
    /**
     * Defaults to CONTENT_SHARING_NOTSTARTED (0); the constants give 0 and 1.
     */
    private int contentSharing=CONTENT_SHARING_NOTSTARTED;
    List<IceServerData> iceServers;
}
