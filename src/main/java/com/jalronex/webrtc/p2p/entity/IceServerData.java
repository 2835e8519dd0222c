/*
 * Lombok bean holding a single ICE server address string in urls.
 */
package com.jalronex.webrtc.p2p.entity;

import lombok.Data;

@Data
public class IceServerData {
    String urls;
}
