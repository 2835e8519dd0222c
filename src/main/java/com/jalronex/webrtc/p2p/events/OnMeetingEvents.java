/*
 * Callback interface a caller implements to receive participant lists, connection,
 * content-sharing, room-cleanup and disconnect notifications.
 */
package com.jalronex.webrtc.p2p.events;

import com.jalronex.webrtc.json.ParticipantList;

public interface OnMeetingEvents {
    void onParticipantList(ParticipantList list);
    void onCallConnected();
    void onContentSharing(boolean sharing);
    void onMeetingRoomCleaned();
    void onMeetingDisconnected(String reason);
}
