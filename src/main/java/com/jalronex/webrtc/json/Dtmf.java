/*
 * Value pair of tone and index, built in one call by the all-args constructor.
 */
package com.jalronex.webrtc.json;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A DTMF tone for the "userinput" message.
 */
@Data
@AllArgsConstructor
public class Dtmf {

    private String tone;
    private String index;
}
