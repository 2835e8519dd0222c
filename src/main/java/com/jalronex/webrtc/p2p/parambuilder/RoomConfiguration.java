/*
 * Chain step interface: setRoomConfiguration takes a room and a bandwidth and returns
 * PersonalParams.
 */
package com.jalronex.webrtc.p2p.parambuilder;

/**
 * Room and bandwidth step; personal data follows.
 */
public interface RoomConfiguration {
    PersonalParams setRoomConfiguration(String roomIdx, int bandwidth);
}
