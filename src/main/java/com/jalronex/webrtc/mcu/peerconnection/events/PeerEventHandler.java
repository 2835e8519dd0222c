/*
 * Turns peer connection events into signalling messages and meeting callbacks. Local SDP, ICE
 * candidates and removed candidates are serialised to JSON and sent through the shared
 * SocketEventHandler. Connection, close and stats events go to the PeerConnection or to the app's
 * OnMeetingEvents. Several handlers post to the UI thread of the Activity cast from the
 * parameters' context, so that context must be an Activity or the constructor throws
 * ClassCastException.
 */
package com.jalronex.webrtc.mcu.peerconnection.events;

import android.app.Activity;
import android.content.Context;

import com.jalronex.webrtc.R;
import com.jalronex.webrtc.json.SdpData;
import com.jalronex.webrtc.mcu.peerconnection.MeetingStatsParser;
import com.jalronex.webrtc.mcu.peerconnection.PeerConnection;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
import com.jalronex.webrtc.signal.SignalInterface;
import com.jalronex.webrtc.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class PeerEventHandler implements PeerConnectionEvents {

    private static final String TAG = "PeerEventHandler";
    private SocketEventHandler socketEventHandler = null;
    private WebRTCParameters webRTCParameters = null;
    private PeerConnection peerConnection = null;
    private OnMeetingEvents meetingEvents = null;
    private Activity activity;
    private Context context;
    private MeetingStatsParser meetingStatsParser = null;

    /**
     * The meeting listener is captured once here, so onPeerConnectionStatsReady never sees a
     * listener set later. onPeerConnectionClosed instead reads it from the parameters each time.
     */
    public PeerEventHandler(PeerConnection peerConnection, WebRTCParameters webRTCParameters, SocketEventHandler socketEventHandler) {
        this.socketEventHandler = socketEventHandler;
        this.webRTCParameters = webRTCParameters;
        activity = (Activity) webRTCParameters.getContext();
        context = webRTCParameters.getContext();
        this.peerConnection = peerConnection;
        this.meetingEvents = webRTCParameters.getOnMeetingEvents();
        // The stats parser is given the bandwidth as it stands at construction time.
        meetingStatsParser = new MeetingStatsParser(webRTCParameters.getBandwidth());
    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
        WebRTCInterface.printConsolMessage(TAG, "onLocalDescription");
        activity.runOnUiThread(() -> {
            // The event name starts as "offer" and only an ANSWER changes it. A type that is
            // neither offer nor answer leaves the payload's type unset.
            String sdptype = "offer";
            SdpData sdpData = new SdpData();
            sdpData.setSdp(sessionDescription.description);
            if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                sdptype = "answer";
                sdpData.setType("answer");
            } else if (sessionDescription.type == SessionDescription.Type.OFFER) {
                sdpData.setType("offer");
            }
            String data = Constants.GSON.toJson(sdpData);
            socketEventHandler.sendMessage(sdptype, data);
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidate");
        activity.runOnUiThread(() -> {
            // If a put throws JSONException, the error is only printed and whatever was put so far
            // is still sent under "ice".
            JSONObject json = new JSONObject();
            try {
                json.put("candidate", candidate.sdp);
                json.put("sdpMLineIndex", candidate.sdpMLineIndex);
                json.put("sdpMid", candidate.sdpMid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socketEventHandler.sendMessage("ice", json.toString());
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidatesRemoved");
        activity.runOnUiThread(() -> {
            JSONArray jsonArray = new JSONArray();
            for (final IceCandidate candidate : iceCandidates) {
                jsonArray.put(SignalInterface.toJsonCandidate(candidate));
            }
            JSONObject json = new JSONObject();
            try {
                // Unlike single candidates, the removal payload carries the room number and the
                // candidate array serialised as a string. The keys and the event name come from
                // string resources.
                json.put(context.getString(R.string.SIO_PARAM_ROOM), webRTCParameters.getRoomNumber());
                json.put(context.getString(R.string.SIO_PARAM_CANDIDATE), jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            socketEventHandler.sendMessage(context.getString(R.string.SIO_EMIT_REMOVE_CANDIDATE), json.toString());
        });
    }

    @Override
    public void onIceConnected() {
        WebRTCInterface.printConsolMessage(TAG, "onIceConnected");
        // On the UI thread, participants are refreshed, the layout is updated and only then is the
        // meeting reported as connected.
        if (peerConnection != null) {
            activity.runOnUiThread(() -> {
                peerConnection.listParticipants();
                peerConnection.updateLayout();
                peerConnection.fireMeetingConnected();
            });
        } else
            WebRTCInterface.printConsolError(TAG, "'PeerConnection' is 'null'");
    }

    @Override
    public void onIceDisconnected() {
        WebRTCInterface.printConsolMessage(TAG, "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
        WebRTCInterface.printConsolMessage(TAG, "onPeerConnectionClosed");
        activity.runOnUiThread(() -> {
            // With no clients left the app is told the room is cleaned; otherwise the layout is
            // redrawn for the remaining ones. Without a listener the app is told nothing.
            if (peerConnection.getPeerConnectionClientList().size() <= 0) {
                if (webRTCParameters.getOnMeetingEvents() != null)
                    webRTCParameters.getOnMeetingEvents().onMeetingRoomCleaned();
                WebRTCInterface.printConsolMessage(TAG, "onMeetingRoomCleaned() fired");
            } else {
                peerConnection.updateLayout();
            }
        });
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
        // The legacy StatsReport form is only logged; only the RTCStatsReport overload reaches the
        // app.
        WebRTCInterface.printConsolMessage(TAG, "onPeerConnectionStatsReady StatsReport[]");
    }

    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport report) {
        WebRTCInterface.printConsolMessage(TAG, "onPeerConnectionStatsReady RTCStatsReport");
        // Stats are parsed and delivered on the calling thread, not posted to the UI thread.
        if (meetingEvents != null)
            meetingEvents.onMeetingStats(meetingStatsParser.parseWebRTCStats(report));
        else
            WebRTCInterface.printConsolError(TAG, "onPeerConnectionStatsReady, but event is 'null'");

    }

    @Override
    public void onPeerConnectionError(String description) {
        // The description is not logged or passed on; only the event name is printed.
        WebRTCInterface.printConsolMessage(TAG, "onPeerConnectionError");
    }
}
