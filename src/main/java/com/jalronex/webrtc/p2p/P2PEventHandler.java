/*
 * Receives P2PEvents callbacks from peer clients and turns the local SDP and ICE candidates into
 * Gson JSON messages sent through the library manager's signal manager. When ICE connects, it
 * refreshes the participant list and the layout. When a peer connection closes, the communication
 * manager rearranges the videos. The remaining callbacks only log.
 */
package com.jalronex.webrtc.p2p;

import com.jalronex.webrtc.json.SdpData;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.entity.EventData;
import com.jalronex.webrtc.p2p.entity.IceCandidateData;
import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.p2p.peerutils.P2PEvents;
import com.jalronex.webrtc.p2p.signalling.P2PSignalManager;
import com.jalronex.webrtc.utils.Constants;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class P2PEventHandler implements P2PEvents {
    private static String TAG = P2PEventHandler.class.getSimpleName();
    private P2PLibraryManager p2PLibraryManager = null;

    protected P2PEventHandler(P2PLibraryManager p2PLibraryManager) {
        this.p2PLibraryManager = p2PLibraryManager;
    }

    /**
     * Addresses the message from the local call id to the remote client's id. The event name stays
     * "offer" for every type except ANSWER. Only OFFER and ANSWER set the SDP type field.
     */
    @Override
    public void onLocalDescription(SessionDescription sessionDescription, P2PClient p2PClient) {
        String eventName = "offer";
        EventData eventData = new EventData();
        SdpData sdpData = new SdpData();
        sdpData.setSdp(sessionDescription.description);
        eventData.setFrom(p2PLibraryManager.getParameters().getCallId());
        eventData.setTo(p2PClient.getParams().getClientID());
        if (sessionDescription.type == SessionDescription.Type.ANSWER) {
            eventName = "answer";
            sdpData.setType("answer");
        } else if ((sessionDescription.type == SessionDescription.Type.OFFER)) {
            sdpData.setType("offer");
        }
        eventData.setType(sdpData.getType().toString());
        eventData.setData(sdpData);
        fireEvent(eventName, Constants.GSON.toJson(eventData));
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, P2PClient p2PClient) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidate");
        String candidateEvent = "ice";
        // The candidate is wrapped with the remote client id and "ice" as its type, the same
        // string used as the event name.
        IceCandidateData icd = new IceCandidateData(iceCandidate, p2PClient.getParams().getClientID(), candidateEvent);
        fireEvent(candidateEvent, Constants.GSON.toJson(icd, IceCandidateData.class));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates, P2PClient p2PClient) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnected(P2PClient p2PClient) {
        WebRTCInterface.printConsolMessage(TAG, "onIceConnected");
        p2PLibraryManager.listParticipants();
        p2PLibraryManager.getLayoutManager().arrangeVideos();
    }

    @Override
    public void onIceDisconnected(P2PClient p2PClient) {
        WebRTCInterface.printConsolError(TAG, "'onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed(P2PClient p2PClient) {
        WebRTCInterface.printConsolError(TAG, "'onPeerConnectionClosed");
        p2PLibraryManager.getP2PCommunicationManager().arrangeVideos(p2PClient);
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] statsReports, P2PClient p2PClient) {
        WebRTCInterface.printConsolError(TAG, "'onPeerConnectionStatsReady");
    }

    @Override
    public void onPeerConnectionError(String description, P2PClient p2PClient) {
        WebRTCInterface.printConsolError(TAG, ("'onPeerConnectionError " + p2PClient.getParams().getClientID()));
    }

    /**
     * Looks up the signal manager on every send, so one set on the library manager later is picked
     * up. While it is null, the message is logged and dropped.
     */
    private void fireEvent(String event, String data) {
        P2PSignalManager signalManager = p2PLibraryManager.getSignalManager();
        if (signalManager != null) {
            signalManager.signalServer(event, data);
        } else {
            WebRTCInterface.printConsolError(TAG, "Signalmanager is 'null'");
        }
    }
}
