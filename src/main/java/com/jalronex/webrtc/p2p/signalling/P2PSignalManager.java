/*
 * Receives the signalling events. connectSignalManager builds a P2PSignalInterface, which opens
 * the socket and routes each server event back to this object. The socket is stored only when
 * authentication succeeds, so signalServer can emit only after that; earlier emits are logged and
 * dropped. Offers, answers and joins all go to the communication manager's createPeerVideo. A
 * leave closes the matching P2PClient, looked up by call id in the shared client map. Removing a
 * participant emits a "removecalls" request and refreshes the participant list.
 */
package com.jalronex.webrtc.p2p.signalling;

import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.P2PLibraryManager;
import com.jalronex.webrtc.p2p.entity.EventData;
import com.jalronex.webrtc.p2p.entity.IceCandidateData;
import com.jalronex.webrtc.p2p.entity.UserData;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.utils.Constants;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signalling Manager which implement in sigallling events
 */
public class P2PSignalManager implements OnP2PSignalEvents {

    private String TAG = "P2PSignalManager";

    /**
     * Inti Socket Instance
     */
    private Socket socket = null;

    /**
     * P2P Client instance
     */
    private HashMap<String, P2PClient> clientHashMap = null;

    /**
     * Communication Parameters
     */
    private P2PParameters parameters = null;

    /**
     * Socket Library Manager
     */
    private P2PLibraryManager p2PLibraryManager = null;

    /**
     * Initlize all Parameters
     * @param p2PLibraryManager
     * @param clientHashMap
     * @param parameters
     */
    public P2PSignalManager(P2PLibraryManager p2PLibraryManager, HashMap<String, P2PClient> clientHashMap, P2PParameters parameters) {
        this.clientHashMap = clientHashMap;
        this.parameters = parameters;
        this.p2PLibraryManager = p2PLibraryManager;
        WebRTCInterface.printConsolMessage(TAG, "constructing signalling manager !");
    }

    /**
     * Connect to Signalling Manager
     */
    public void connectSignalManager() {
        WebRTCInterface.printConsolMessage(TAG, "Trying to connect to server ... ");
        // The new interface is not kept. It starts connecting in its constructor and reaches this
        // manager only through the callbacks, so the socket field stays null until onAuthSuccess
        // runs.
        new P2PSignalInterface(parameters, this);
    }

    /**
     * Disconnect from Signalling Manager; the listeners go first, so a meeting that ends here
     * raises no disconnect event
     */
    public void disconnectSignalManager() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
    }

    @Override
    public void onAuthSuccess(Socket socket, AuthData authData) {
        p2PLibraryManager.printStatus(Constants.STATUS_MSG_CONNECTED);
        // Storing the socket here is what enables signalServer. It must come before the
        // "callaccepted" emit below, which would otherwise be dropped. ICE servers from the auth
        // data are set up before that emit too.
        this.socket = socket;
        WebRTCInterface.printConsolMessage(TAG, "Authenticated !");
        p2PLibraryManager.getP2PCommunicationManager().initIceServers(authData);
        signalServer("callaccepted", "");
    }

    @Override
    public void onDisconnected() {
        p2PLibraryManager.printStatus(Constants.STATUS_MSG_DISCONNECTED);
        // The meeting callback is posted to the activity's UI thread rather than run on the thread
        // that delivered the socket event.
        p2PLibraryManager.getActivity().runOnUiThread(() -> p2PLibraryManager.getParameters()
                .getMeetingEvents()
                .onMeetingDisconnected("Please check your internet connection !"));
        WebRTCInterface.printConsolError(TAG, "Disconnected !");
    }

    @Override
    public void onOffer(EventData eventData) {
        WebRTCInterface.printConsolMessage(TAG, "Offer received !" + eventData);
        p2PLibraryManager.getP2PCommunicationManager().createPeerVideo(eventData);

    }

    @Override
    public void onAnswer(EventData eventData) {
        WebRTCInterface.printConsolMessage(TAG, "Answer received !" + eventData);
        // Answers use the same createPeerVideo entry as offers, passing the parsed EventData
        // unchanged.
        p2PLibraryManager.getP2PCommunicationManager().createPeerVideo(eventData);

    }

    @Override
    public void onUserJoined(UserData userData) {

        p2PLibraryManager.listParticipants();
        p2PLibraryManager.getP2PCommunicationManager().createPeerVideo(userData);
        WebRTCInterface.printConsolMessage(TAG, "onUserJoined !" + userData);
    }

    @Override
    public void onUserLeft(UserData userData) {

        p2PLibraryManager.listParticipants();
        // Looks up the leaving user by call id. An id that is not in the map only logs an error.
        P2PClient p2PClient = clientHashMap.get(userData.getCallid());
        if (p2PClient != null) {
            // The close runs on the parameters' executor, so arrangeVideos below may run before
            // the close has finished.
            parameters.getExecutor().execute(() -> p2PClient.close(false));
            p2PLibraryManager.getP2PCommunicationManager().arrangeVideos(p2PClient);
        } else {
            WebRTCInterface.printConsolError(TAG, "onUserLeft p2PClient null ");
        }
    }


    /**
     * Signalling Webrtc with signalling sever
     *
     * @param event
     * @param data
     */
    @Override
    public void signalServer(String event, String data) {
        if (socket != null) {
            WebRTCInterface.printConsolMessage(TAG, "Signalling server with event '" + event + "'  and  data '" + data + "'");
            // Data always goes out as a string, for example "callaccepted" with an empty string,
            // or "removecalls" with JSON text.
            socket.emit(event, data);
        } else {
            WebRTCInterface.printConsolMessage(TAG, "Signalling to server event '" + event + "' failed (cause 'socket' is 'null')");
        }
    }


    public boolean removeParticipant(String clientId) {
        WebRTCInterface.printConsolMessage(TAG, "removing participant " + clientId);
        // A null or empty id returns false and sends nothing. Otherwise the id is wrapped in a
        // one-element list and true is returned, even when the socket is null and the emit is only
        // logged.
        if (clientId != null && !clientId.equals("")) {
            List<String> callids = new ArrayList<String>();
            callids.add(clientId);
            disconnectParticipants(callids);
            if (p2PLibraryManager != null) {
                p2PLibraryManager.listParticipants();
            }
            return true;
        }
        return false;
    }

    private void disconnectParticipants(List<String> callids) {

        if (callids.size() > 0) {
            JSONObject j = new JSONObject();
            try {
                // If this put throws, the trace is printed and "removecalls" is still sent,
                // carrying an empty object.
                j.put("callids", Constants.getJSONArray(callids));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            signalServer("removecalls", j.toString());
        }
    }

    @Override
    public void onRemoteIceCandidate(IceCandidateData iceCandidateData) {
        // The parsed candidate goes straight to the communication manager; nothing here checks
        // that a matching client exists.
        p2PLibraryManager.getP2PCommunicationManager().updateRemoteCandidate(iceCandidateData);
        WebRTCInterface.printConsolMessage(TAG, "onRemoteIceCandidate");
    }
}
