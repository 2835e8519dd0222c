/*
 * Connects to a Socket.IO signalling server over websocket only and turns its incoming events into
 * typed calls on an OnPeerEvents listener. The constructor stores the token, own id and display
 * name, then builds the socket, registers the listeners and connects at once, so there is no
 * separate start call. Event payloads are parsed with Gson into the json package types before
 * being handed on, and a "joined" event also makes this class send an "attendance" reply. Outgoing
 * messages go through sendMSG. Static helpers build the ICE server list and convert candidates
 * between IceCandidate and JSONObject.
 */
package com.jalronex.webrtc.signal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.jalronex.webrtc.json.AttendanceJson;
import com.jalronex.webrtc.json.CandidateJson;
import com.jalronex.webrtc.json.JoinedJson;
import com.jalronex.webrtc.json.OfferAnswerJson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class SignalInterface {
    /**
     * Set by connectSIOPeer and set to null by closeSocket; sendMSG and closeSocket use it
     * directly, so they must not be called after closeSocket.
     */
    protected Socket mSocket = null;
    private Gson mGson = new Gson();
    private String _myID = "";
    private OnPeerEvents peerEvents = null;
    private Context mContext = null;
    private String mMeetingToken = "";
    private String mSioURL = "";
    private String mDisplayName = "";
    private int meetingID = 0;
    private int mBandWidth = 0;

    public interface OnPeerEvents {
        void onJoined(JoinedJson joined_json);

        void onOffer(OfferAnswerJson offer_session);

        void onAnswer(OfferAnswerJson answer_session);

        void onCandidate(CandidateJson candidate);

        void onSocketDisconnected(Object... args);

        void onAttendance(String data);

        void onAbsent(String client);
    }

    public SignalInterface(Context c, OnPeerEvents events, String sio_url, String my_id, String token, String displayname) {
        mMeetingToken = token;
        peerEvents = events;
        mSioURL = sio_url;
        mContext = c;
        _myID = my_id;
        mDisplayName = displayname;
        connectSIOPeer();
    }

    private void connectSIOPeer() {
        IO.Options opts;
        try {
            opts = new IO.Options();
            // forceNew gives this instance its own connection, and with reconnection off a dropped
            // link stays down, so onSocketDisconnected is the final event and a new
            // SignalInterface is needed to connect again.
            opts.forceNew = true;
            opts.reconnection = false;
            String[] transportArr = new String[1];
            transportArr[0] = "websocket";
            opts.path = "/webconf/socket.io";
            opts.transports = transportArr;
            // The token goes in the handshake query, so token "abc" gives "token=abc".
            opts.query = "token="+mMeetingToken;
            mSocket = IO.socket(mSioURL, opts);
            regesterSocketEvents(mSocket);
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e("em", "InitlizeUDP: socket IO Error", e);
        }
    }

    private void regesterSocketEvents(Socket soc) {
        soc.on(Socket.EVENT_CONNECT, onConnected);
        soc.on("answer", onAnswer);
        soc.on("offer", onOffer);
        soc.on("joined", onJoined);
        soc.on("ice", onCandidate);
        soc.on("attendance", onAttendance);
        soc.on("absent", onAbsent);
        // Server "error" events go to the same listener as "attendance", whose body is empty, so
        // both are dropped without effect.
        soc.on("error", onAttendance);
        soc.on(Socket.EVENT_DISCONNECT, onDisconnected);

    }

    /**
     * A non-empty json is emitted under msgType; an empty string closes the socket instead, so
     * sendMSG("offer", "") sends nothing and ends the connection.
     */
    public void sendMSG(String msgType, String json) {
        System.out.println("Message  To Server 5 : " + msgType);
        if (!json.equals("")) {
            mSocket.emit(msgType, json);
        } else {
            mSocket.close();
        }
    }

    public void closeSocket() {
        mSocket.disconnect();
        mSocket.close();
        mSocket = null;
    }


    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Parses the joined payload, marks it as the own room, sends an attendance record naming this
     * client as present and the joined id as the target, and only then tells the listener. Any
     * exception, including a failed parse, is printed and the listener is not called.
     */
    private Emitter.Listener onJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JoinedJson join_data = mGson.fromJson(
                        args[0].toString(), JoinedJson.class);
                AttendanceJson attendance = new AttendanceJson();
                attendance.setDisplayname(mDisplayName);
                join_data.setIsmyroom(true);
                attendance.setPresent(_myID);
                attendance.setTo(join_data.getId());
                attendance.setUimg("my-test-image.jpg");
                String json = mGson.toJson(attendance);
                sendMSG("attendance", json);
                peerEvents.onJoined(join_data);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Unlike onJoined, a parse error here is not caught and the listener is not called.
     */
    private Emitter.Listener onOffer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            OfferAnswerJson offer_data = mGson.fromJson(
                    args[0].toString(), OfferAnswerJson.class);
            peerEvents.onOffer(offer_data);
        }
    };

    private Emitter.Listener onAnswer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            OfferAnswerJson answer_data = mGson.fromJson(
                    args[0].toString(), OfferAnswerJson.class);
            peerEvents.onAnswer(answer_data);
        }
    };

    private Emitter.Listener onCandidate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            CandidateJson candidate_json = mGson.fromJson(
                    args[0].toString(), CandidateJson.class);
            peerEvents.onCandidate(candidate_json);
        }
    };

    private Emitter.Listener onAttendance = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    //When Absent Event Received In this block we retrieve 'absent client id'
    private Emitter.Listener onAbsent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // If the payload has no "client" key, getString throws JSONException, which is caught,
            // so onAbsent is not called.
            JSONObject data = null;
            try {
                data = new JSONObject(args[0].toString());
                peerEvents.onAbsent(data.getString("client"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener onDisconnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            peerEvents.onSocketDisconnected(args);
        }
    };


    /**
     * Returns six entries in order: five public STUN servers, then the given server last; the
     * argument is added as passed.
     */
    public static LinkedList<PeerConnection.IceServer> getIceServers(PeerConnection.IceServer iceServerAttendMe) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun4.l.google.com:19302"));
        iceServers.add(iceServerAttendMe);

        return iceServers;
    }

    /**
     * Reads the keys written by toJsonCandidate; a missing key or a non-integer "label" throws
     * JSONException.
     */
    protected static IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("id"),
                json.getInt("label"),
                json.getString("candidate"));
    }

    /**
     * Wraps the checked JSONException in a RuntimeException so the candidate converters need no
     * throws clause.
     */
    protected static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Maps sdpMLineIndex to "label", sdpMid to "id" and sdp to "candidate"; a candidate with mid
     * "0" and index 0 gives label 0 and id "0".
     */
    public static JSONObject toJsonCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        return json;
    }
}
