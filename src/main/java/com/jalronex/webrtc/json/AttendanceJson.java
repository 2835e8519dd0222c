/*
 * Holds the fields of an attendance reply; Lombok @Data generates the getters, setters, equals and
 * toString.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

/**
 * The "attendance" answer to a "joined" message.
 */
@Data
public class AttendanceJson {

    private String displayname;
    private String present;
    private String to;
    private String uimg;
}
