/*
 * Callbacks an app implements to hear about a meeting: connection, stats, participant lists, raw
 * socket events, content sharing and leave presses. Two of the methods are marked deprecated.
 */
package com.jalronex.webrtc.mcu.peerconnection.events;

import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.json.WebrtcStats;

public interface OnMeetingEvents {
    void onCallConnected() ;
    void onMeetingStats(WebrtcStats webrtcStats);
    void onParticipantList(ParticipantList participantList);
    @Deprecated
    void onMeetingDisconnected(String reason);
    void onSocketEvents(String event, String message);
    @Deprecated
    void onMeetingRoomCleaned();
    void onContentSharing(boolean sendContent);
    void onLeaveMeetingPressed();
}
