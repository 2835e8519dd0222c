package com.jalronex.webrtc.p2p.signalling;

import android.util.Log;

import com.google.gson.Gson;
import com.jalronex.webrtc.R;
import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.entity.EventData;
import com.jalronex.webrtc.p2p.entity.IceCandidateData;
import com.jalronex.webrtc.p2p.entity.UserData;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

/**
 * Main Signalling Interface
 */
public class P2PSignalInterface {

    /**
     * Socket connection instance
     */
    private Socket socket = null;

    /**
     * Constructor parmeters
     */
    private P2PParameters parameters = null;

    /**
     * Initialise & Create Signalling Interface object
     * @param parameters
     * @param p2PSignalEvents
     */
    protected P2PSignalInterface(P2PParameters parameters, OnP2PSignalEvents p2PSignalEvents) {
        // The receiver is set before connecting because every listener forwards to it. The
        // listener fields are initialised before this body runs, so they exist when registered.
        this.parameters = parameters;
        this.p2PSignalEvents = p2PSignalEvents;
        connectToSignallingServer(parameters);
    }

    /**
     * Receiver of the signalling events
     */
    private OnP2PSignalEvents p2PSignalEvents = null;

    /**
     * Debug Tag
     */
    private String TAG = "P2PSignalInterface";

    /**
     * GSON instance for parsing signalling data
     */
    private Gson gson = new Gson();

    /**
     * Connect to Signalling Server based on Parameters given
     * @param parameters
     */
    private void connectToSignallingServer(P2PParameters parameters) {

        try {
            IO.Options options = new IO.Options();
            // Reconnection is on but limited to two attempts. After that the socket stays
            // disconnected.
            options.reconnection = true;
            options.reconnectionAttempts = 2;
            options.path = "/webconf2/socket.io";
            // Websocket only, with no polling fallback. A network that blocks websockets never
            // connects.
            options.transports = new String[]{"websocket"};
            // The server reads the conference token from the authkey query parameter on the
            // handshake.
            options.query = "authkey=" + parameters.getConfToken();

            // A malformed conference URL throws here. The socket then stays null and no event,
            // including disconnect, ever reaches the receiver.
            socket = IO.socket(parameters.getConfUrl(), options);

            // Handlers are registered before connect() so that early events such as connect or
            // authsuccess are not missed.
            regesterEvents(socket);
            socket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(parameters.getContext().getString(R.string.app_name), "InitlizeUDP: socket IO Error", e);
        }
    }

    /**
     * Regester Called Sigalling Emitters
     * @param socket
     */
    private void regesterEvents(Socket socket) {
        socket.on("connect", onConnected);
        socket.on("disconnect", onDisconnected);
        socket.on("error", onError);
        socket.on("authsuccess", onAuthSuccess);
        socket.on("answer", onAnswer);
        socket.on("offer", onOffer);
        socket.on("userjoined", onUserJoined);
        socket.on("ice", onRemoteIceCandidate);
        socket.on("userleft", onUserLeft);
    }

    /**
     * When connected to sigalling interface
     */
    Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            WebRTCInterface.printConsolMessage(TAG, "Socket connected");
        }
    };

    /**
     * When disconnected with sigalling interface
     */
    Emitter.Listener onDisconnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            WebRTCInterface.printConsolMessage(TAG, "Socket Disconnected");
            // This runs on the socket client's thread, not the UI thread. The receiver must switch
            // threads before touching views.
            p2PSignalEvents.onDisconnected();
        }
    };

    /**
     * When signalling interface Error occured
     */
    Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Assumes the error event carries at least one argument.
            WebRTCInterface.printConsolMessage(TAG, "Socket onError " + args[0].toString());
        }
    };

    /**
     * When signalling server authenticated
     */
    Emitter.Listener onAuthSuccess = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // The socket is handed to the receiver only here, so it cannot emit anything before
            // the server authenticates.
            AuthData authData = gson.fromJson(args[0].toString(), AuthData.class);
            p2PSignalEvents.onAuthSuccess(socket, authData);
        }
    };

    /**
     * When signalling server response for answer
     */
    Emitter.Listener onAnswer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            EventData eventData = gson.fromJson(args[0].toString(), EventData.class);
            p2PSignalEvents.onAnswer(eventData);
        }
    };

    /**
     * When signalling server response for Offer
     */
    Emitter.Listener onOffer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            EventData eventData = gson.fromJson(args[0].toString(), EventData.class);
            p2PSignalEvents.onOffer(eventData);
        }
    };

    /**
     * When Another user joined to meeting
     */
    Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            UserData userData = gson.fromJson(args[0].toString(), UserData.class);
            p2PSignalEvents.onUserJoined(userData);
        }
    };

    /**
     * When Another user left from meeting
     */
    Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            UserData userData = gson.fromJson(args[0].toString(), UserData.class);
            p2PSignalEvents.onUserLeft(userData);
        }
    };

    /**
     * When another user initilaized and new ice candidate came from other user
     * the ice candidate should be added to same client objects
     */
    Emitter.Listener onRemoteIceCandidate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // Every payload is args[0] turned back into JSON text with toString() and mapped by
            // Gson. Fields missing from the JSON stay at their defaults.
            IceCandidateData iceCandidateData = gson.fromJson(args[0].toString(), IceCandidateData.class);
            p2PSignalEvents.onRemoteIceCandidate(iceCandidateData);
            WebRTCInterface.printConsolMessage(TAG, "Remote ice" + args[0].toString());
        }
    };
}
