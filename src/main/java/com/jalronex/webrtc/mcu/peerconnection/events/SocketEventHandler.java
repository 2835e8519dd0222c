/*
 * Handles MCU signalling events from the socket and sends outgoing messages on it. The Socket
 * arrives in onSocketConnected, and until then sendMessage only logs an error, so earlier messages
 * from PeerEventHandler or endCall are dropped. Most incoming events are posted to the Activity's
 * UI thread and forwarded to the shared PeerConnection. Auth sets up the peer handlers, answers
 * and candidates go to the remote client, joins and leaves refresh participants, and content
 * events drive the content receiver. isByUser separates a disconnect the app asked for from any
 * other.
 */
package com.jalronex.webrtc.mcu.peerconnection.events;

import android.app.Activity;
import android.util.Log;

import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.json.CandidateData;
import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.json.JoinedJson;
import com.jalronex.webrtc.mcu.peerconnection.PeerConnection;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerClient;
import com.jalronex.webrtc.signal.SignalInterfaceMCU;
import com.jalronex.webrtc.utils.Constants;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class SocketEventHandler implements SignalInterfaceMCU.OnMCUEvents {
    private static final String TAG = "SocketEventHandler";
    private Socket socket = null;
    private PeerConnection peerConnection = null;
    /**
     * Always this same instance, set in the constructor and passed on to initPeerEventHandlers
     * during auth.
     */
    private SocketEventHandler socketEventHandler = null;
    private Activity activity = null;
    private WebRTCParameters parameters = null;
    /**
     * Set only by disconnectSocket and never reset, so once it is true no later disconnect is
     * reported either.
     */
    private boolean isByUser = false;

    public SocketEventHandler(PeerConnection peerConnection, WebRTCParameters parameters) {
        WebRTCInterface.printConsolMessage(TAG, Constants.INIT);
        this.peerConnection = peerConnection;
        this.socketEventHandler = this;
        this.parameters = parameters;
        this.activity = (Activity) parameters.getContext();
    }

    @Override
    public void onSocketConnected(Socket socket) {
        this.socket = socket;
        WebRTCInterface.printConsolMessage(TAG, "onSocketConnected");
    }

    @Override
    public void onAuthSuccess(AuthData authData) {
        WebRTCInterface.printConsolMessage(TAG, "onAuthSuccess");
        activity.runOnUiThread(() -> {
            // The call id from auth is stored in the shared call details before the remote-video
            // handlers are created.
            parameters.getCallDetails().setCallId(authData.getCallid());
            peerConnection.initPeerEventHandlers(socketEventHandler, PeerClient.REMOTE_VIDEO);
            // A meeting that was already sharing content starts the receiver at once.
            if (peerConnection != null && AuthData.CONTENT_SHARING_STARTED == authData.getContentSharing()) {
                peerConnection.initContentReceiver();
                WebRTCInterface.printConsolMessage(TAG, "Content sharing started , joined to a content shared meeting !");
            }
        });
    }

    @Override
    public void onOffer(SessionDescription offer) {
        WebRTCInterface.printConsolError(TAG, "onOffer  TODO ... ");
    }

    @Override
    public void onRemoteCandidate(CandidateData candidateData) {
        WebRTCInterface.printConsolMessage(TAG, "onRemoteCandidate");
        // Remote candidates always go to the remote client's slot, so the list must hold at least
        // two entries.
        activity.runOnUiThread(() -> peerConnection.getPeerConnectionClientList().get(Constants.INDEX_REMOTE).addRemoteIceCandidate(candidateData.getICECandidate()));
    }

    @Override
    public void onAnswer(SessionDescription answer) {
        WebRTCInterface.printConsolMessage(TAG, "onAnswer");
        // Same remote client as for candidates.
        activity.runOnUiThread(() -> peerConnection.getPeerConnectionClientList().get(Constants.INDEX_REMOTE).setRemoteDescription(answer));

    }

    /**
     * The join payload is not applied directly; the participant list is fetched again instead.
     */
    @Override
    public void onUserJoined(JoinedJson joinedJson) {
        WebRTCInterface.printConsolMessage(TAG, "onUserJoined");

        activity.runOnUiThread(() -> {
            if (peerConnection != null) {
                peerConnection.listParticipants();
            } else {
                WebRTCInterface.printConsolError(TAG, "'onUserJoined' list participant failed! 'peerConnection' is null");
            }
        });
    }

    @Override
    public void onUserLeft(JoinedJson joinedJson) {
        WebRTCInterface.printConsolError(TAG, "onUserLeft");
        activity.runOnUiThread(() -> {
            if (peerConnection != null) {
                peerConnection.listParticipants();
            } else {
                WebRTCInterface.printConsolError(TAG, "'onUserLeft' list participant failed! 'peerConnection' is null");
            }
        });
    }

    @Override
    public void onCallEnded(final String room) {
        WebRTCInterface.printConsolError(TAG, "onCallEnded");
        // Ending the meeting is delegated to the app-level WebRTCInterface held by the parameters.
        activity.runOnUiThread(() -> parameters.getWebRTCInterface().endMeeting());
    }

    @Override
    public void onSocketDisconnected(Object... args) {
        // A disconnect started by disconnectSocket is not reported. For any other disconnect, args
        // must hold at least one element, or indexing it throws.
        if (peerConnection != null && !isByUser) {
            peerConnection.fireSignallingDisconencted(args[0].toString());
        }
        WebRTCInterface.printConsolError(TAG, "onSocketDisconnected");
    }

    @Override
    public void onContentShareStart() {
        WebRTCInterface.printConsolMessage(TAG, "onContentShareStart");
        if (peerConnection != null) {
            activity.runOnUiThread(() -> peerConnection.initContentReceiver());
        } else {
            WebRTCInterface.printConsolError(TAG, "'PeerConnection' is 'null'");
        }
    }

    @Override
    public void onContentAnswer(SessionDescription answer) {
        // Content answers are only logged.
        Log.e(TAG, "onContentAnswer");
    }

    @Override
    public void onContentShareStop() {
        Log.e(TAG, "onContentShareStop");

        // Unlike content start, stopping runs on the calling thread and is not posted to the UI
        // thread.
        if (peerConnection != null) {
            peerConnection.stopContenReceiver();

        } else {
            WebRTCInterface.printConsolError(TAG, "'PeerConnection' is 'null'");
        }
    }

    @Override
    public void onContentData(ContentData contentData) {
        Log.e(TAG, "onContentData");
        if (peerConnection != null) {
            activity.runOnUiThread(() -> peerConnection.updateContentData(contentData));
        } else {
            WebRTCInterface.printConsolError(TAG, "'PeerConnection' is 'null'");
        }
    }

    /**
     * for sending signalling line to the server
     *
     * @param event - event name
     * @param msg   - message payload
     */
    @Override
    public void sendMessage(String event, String msg) {
        WebRTCInterface.printConsolMessage(TAG, "Event '" + event + " Msg: " + msg);
        // The event and payload are emitted unchanged. Without a socket the message is dropped
        // after an error log.
        if (socket != null)
            socket.emit(event, msg);
        else
            WebRTCInterface.printConsolError(TAG, "'Socket' is 'null'");
    }

    @Override
    public void onMessageReceived(final String event, final String message) {
        // The listener is read on the UI thread each time, so one set after construction is still
        // used.
        if (peerConnection != null)
            activity.runOnUiThread(() -> {
                // Every raw socket event is passed on to the app unchanged, if it set a listener.
                if (peerConnection.getMeetingEvents() != null)
                    peerConnection.getMeetingEvents().onSocketEvents(event, message);

                WebRTCInterface.printConsolError(TAG, "'onMessageReceived event : " + event + "  message :" + message);
            });
        else
            WebRTCInterface.printConsolError(TAG, "'onMessageReceived peerConnection is 'null'");
    }


    /**
     * Sends "exit" with an empty payload, then "endcall" with the room. If the put throws, neither
     * message is sent, because both sends sit inside the try block.
     */
    public void endCall(String roomNumber) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("room", roomNumber);
            sendMessage("exit", "");
            sendMessage("endcall", reqObj.toString());
        } catch (JSONException e) {
            WebRTCInterface.printConsolError(TAG, "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike removeParticipant, this does not refresh the participant list and reports no result.
     */
    public void removeMeetingParticipants(List<String> participants) {
        disconnectParticipants(participants);
    }

    /**
     * A null or empty id returns false without sending. Otherwise one "removecalls" message is
     * sent and the list is refreshed, and true is returned even when no socket exists.
     */
    public boolean removeParticipant(String callId) {
        WebRTCInterface.printConsolMessage(TAG, "removing participant " + callId);
        if (callId == null || callId.equals(""))
            return false;
        List<String> callIds = new ArrayList<>();
        callIds.add(callId);
        disconnectParticipants(callIds);
        if (peerConnection != null)
            peerConnection.listParticipants();
        return true;
    }

    /*
     * disconnect Participants from server
     * */
    private void disconnectParticipants(List<String> callIds) {
        // An empty list sends nothing. Otherwise every id goes into a single "removecalls" message
        // under "callids".
        if (callIds.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("callids", Constants.getJSONArray(callIds));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMessage("removecalls", json.toString());
        }
    }

    /**
     * Disconnect the socket connection
     */
    public void disconnectSocket() {
        // The flag is set before disconnecting, so the onSocketDisconnected that follows is not
        // reported as a signalling loss.
        isByUser = true;
        if (socket != null)
            socket.disconnect();
    }

}
