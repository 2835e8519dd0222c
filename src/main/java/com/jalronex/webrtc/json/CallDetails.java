/*
 * Holds a call's id, web URL, video size and 16 kHz flag, with Lombok-generated accessors.
 */
package com.jalronex.webrtc.json;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Call detail data transfer object.
 */

@Data
@NoArgsConstructor
public class CallDetails {

    private String callId;
    private String webUrl;
    private int vidHeight;
    private int vidWidth;
    private boolean enable16khz=true;


    /**
     * Video size stays zero and enable16khz stays true.
     */
    public CallDetails(String callId, String webUrl) {
      this.callId = callId;
      this.webUrl=webUrl;
    }

}
