/*
 * Signalling client for a call through a media server over Socket.IO, connecting from the
 * constructor with websocket transport only. The socket path, the query key and most event names
 * are read from string resources through mContext, so the Context must be set before connectSIOMCU
 * runs. Each incoming event is forwarded to an OnMCUEvents listener; most first report the raw
 * payload through onMessageReceived with a fixed label, then call a typed callback. SDP payloads
 * are wrapped in SessionDescription, while candidate, content, auth and join payloads are parsed
 * with Gson. sendMSG emits messages and closes the socket after "endcall".
 */
package com.jalronex.webrtc.signal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.jalronex.webrtc.R;
import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.json.CandidateData;
import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.json.JoinedJson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalInterfaceMCU {
    protected Socket mSocket = null;
    private OnMCUEvents mcuEvents = null;
    private Context mContext = null;

    private boolean isMCU = true;
    private String mMeetingToken = "";
    private String mSioURL = "";
    private String mDisplayName = "";
    private int meetingID = 0;
    private int mBandWidth = 0;
    private Gson mGson = new Gson();

    public interface OnMCUEvents {
        void onAnswer(SessionDescription sdp);

        void onOffer(SessionDescription sdp);

        void onRemoteCandidate(CandidateData cd);

        void onMessageReceived(String conversation, String message);

        void onAuthSuccess(AuthData authData);

        void onUserJoined(JoinedJson joinedJson);

        void onUserLeft(JoinedJson joinedJson);

        void onContentData(ContentData contentData);

        void onSocketDisconnected(Object... args);

        void sendMessage(String msgType, String msgBody);

        void onContentShareStart();

        void onContentShareStop();

        void onContentAnswer(SessionDescription sdp);

        void onSocketConnected(Socket socket);

        void onCallEnded(String roomName);
    }

    /**
     * Stores the meeting id, display name and bandwidth but leaves mSioURL and mMeetingToken at
     * their empty defaults, so the connection is attempted with an empty URL and token.
     */
    public SignalInterfaceMCU(Context c, OnMCUEvents events, int meetingId, String displayName, int bandWidth) {
        meetingID = meetingId;
        mDisplayName = displayName;
        mBandWidth = bandWidth;
        mcuEvents = events;
        isMCU = true;
        mContext = c;
        connectSIOMCU();
    }

    /**
     * The last parameter is not read, and the display name stays empty with this constructor.
     */
    public SignalInterfaceMCU(Context c, OnMCUEvents events, String sio_url, String token, String dummy) {
        mMeetingToken = token;
        mcuEvents = events;
        isMCU = true;
        mSioURL = sio_url;
        mContext = c;
        connectSIOMCU();
    }

    private void connectSIOMCU() {
        IO.Options opts;
        try {
            opts = new IO.Options();
            // forceNew gives a separate connection and reconnection is off, so after a drop the
            // listener must create a new instance to reconnect.
            opts.forceNew = true;
            opts.reconnection = false;
            opts.path = mContext.getString(R.string.WEB_SIO_PATH);
            String[] transportArr = new String[1];
            transportArr[0] = "websocket";
            opts.transports = transportArr;
            // The query is the resource key, "=", then the token, so a key "k" with token "abc"
            // gives "k=abc".
            opts.query = mContext.getString(R.string.WEB_SIO_AUTH_WEBTOKEN) + "=" + mMeetingToken;
            mSocket = IO.socket(mSioURL, opts);
            regesterSocketEvents(mSocket);
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(mContext.getString(R.string.app_name), "InitlizeUDP: socket IO Error", e);
        }
    }

    private void regesterSocketEvents(Socket soc) {
        soc.on(Socket.EVENT_CONNECT, onConnected);
        soc.on(Socket.EVENT_DISCONNECT, onDisconnected);
        // Connect errors share the disconnect listener, so onSocketDisconnected covers both a
        // dropped link and a failed connect, receiving whatever arguments each event supplies.
        soc.on(Socket.EVENT_CONNECT_ERROR, onDisconnected);
        soc.on(mContext.getString(R.string.SIO_EVENT_ANSWER), onAnswer);
        soc.on(mContext.getString(R.string.SIO_EVENT_OFFER), onOffer);
        soc.on(mContext.getString(R.string.SIO_EVENT_AUTHENTICATED), onAuthSuccess);
        soc.on(mContext.getString(R.string.SIO_EVENT_USER_JOINED), onUserJoined);
        soc.on(mContext.getString(R.string.SIO_EVENT_USERLEFT), onUserleft);
        soc.on(mContext.getString(R.string.SIO_EVENT_CALL_END), onEndcall);
        soc.on(mContext.getString(R.string.SIO_EVENT_START_CONTENT_VIEW), onStartViewContent);
        soc.on(mContext.getString(R.string.SIO_EVENT_STOP_CONTENT_VIEW), onStopViewContent);
        soc.on(mContext.getString(R.string.SIO_EVENT_VIEW_SHARE_OFFER_ANSWER), onContentOffer);
        soc.on(mContext.getString(R.string.SIO_EVENT_JPEG), onContentUpdate);
        soc.on(mContext.getString(R.string.SIO_EVENT_ICE), onRemoteCandidate);
        // These three use literal event names and only pass the raw text on through
        // onMessageReceived.
        soc.on("chat", onChat);
        soc.on("lock", onLock);
        soc.on("invitestatus", onInviteStatus);
    }

    /**
     * Registered for the JPEG event; the payload is parsed into ContentData, and on any exception
     * the error is printed and onContentData is skipped.
     */
    private Emitter.Listener onContentUpdate = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                ContentData contentData = mGson.fromJson(
                        args[0].toString(), ContentData.class);
                mcuEvents.onContentData(contentData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Parses the ICE payload into CandidateData; parse errors are printed and the listener is not
     * called.
     */
    private Emitter.Listener onRemoteCandidate = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                CandidateData candidateData = mGson.fromJson(
                        args[0].toString(), CandidateData.class);
                mcuEvents.onRemoteCandidate(candidateData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Treats the whole payload string as SDP of type answer, unlike onAnswer, which reads an "sdp"
     * field from JSON, and hands it to onContentAnswer.
     */
    private Emitter.Listener onContentOffer = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                SessionDescription sd;
                sd = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(
                                "answer"), args[0].toString());
                mcuEvents.onContentAnswer(sd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Reports the raw payload, then signals that content sharing started; there is no try block,
     * so an exception here reaches the socket library.
     */
    private Emitter.Listener onStartViewContent = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("startviewcontent", args[0].toString());
            mcuEvents.onContentShareStart();
        }
    };
    private Emitter.Listener onStopViewContent = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("stopviewcontent", args[0].toString());
            mcuEvents.onContentShareStop();
        }
    };
    private Emitter.Listener onChat = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("chat", args[0].toString());
        }
    };

    private Emitter.Listener onLock = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("lock", args[0].toString());
        }
    };

    private Emitter.Listener onInviteStatus = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("invitestatus", args[0].toString());
        }
    };
    /**
     * Hands the socket itself to the listener so it can emit on it directly.
     */
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d("", "Socket connected .");
            mcuEvents.onSocketConnected(mSocket);
        }
    };

    private Emitter.Listener onDisconnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mcuEvents.onSocketDisconnected(args);
        }
    };

    /**
     * The order is to report the raw payload, emit "callaccepted" with fixed text, then parse
     * AuthData; the server gets the acceptance before onAuthSuccess runs, even if the parse then
     * throws.
     */
    private Emitter.Listener onAuthSuccess = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("authsuccess", args[0].toString());
            sendMSG("callaccepted", "android accepted call");
            AuthData authData = mGson.fromJson(args[0].toString(), AuthData.class);
            mcuEvents.onAuthSuccess(authData);
        }
    };


    /**
     * Both join and leave payloads are parsed into JoinedJson after the raw text is reported.
     */
    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("userjoined", args[0].toString());
            JoinedJson joinedJson =  mGson.fromJson(args[0].toString(), JoinedJson.class);
            mcuEvents.onUserJoined(joinedJson);
        }
    };
    private Emitter.Listener onUserleft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("userleft", args[0].toString());
            JoinedJson joinedJson =  mGson.fromJson(args[0].toString(), JoinedJson.class);
            mcuEvents.onUserLeft(joinedJson);
        }
    };

    private Emitter.Listener onOffer = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                // The payload must be JSON with an "sdp" field; if it is missing, the
                // JSONException is caught and onOffer is not called.
                String offer = new JSONObject(args[0].toString()).get("sdp").toString();
                SessionDescription sd;
                sd = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(
                                "offer"), offer);
                mcuEvents.onOffer(sd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private Emitter.Listener onAnswer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject json = new JSONObject(args[0].toString());
                // Uses the ANSWER constant directly, where onOffer builds its type from the
                // canonical string.
                SessionDescription sd = new SessionDescription(SessionDescription.Type.ANSWER, json.get("sdp").toString());
                mcuEvents.onAnswer(sd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Reports the end as a message and hands it on to onCallEnded; the listener leaves the socket
     * open. Closing happens in sendMSG when this side sends "endcall".
     */
    private Emitter.Listener onEndcall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mcuEvents.onMessageReceived("endcall", args[0].toString());
            // The raw payload string is passed as the room name.
            mcuEvents.onCallEnded(args[0].toString());
            System.out.println("connection closed");
        }
    };

    /**
     * Emits first and closes afterwards, so sendMSG("endcall", body) queues the end message before
     * the socket is disconnected and set to null; no further sendMSG calls may follow.
     */
    public void sendMSG(String msgType, String json) {
        mSocket.emit(msgType, json);
        if (msgType.equals("endcall")) {
            closeSocket();
        }
    }

    /**
     * Disconnects, then closes, then clears the field; calling it twice dereferences null.
     */
    public void closeSocket() {
        mSocket.disconnect();
        mSocket.close();
        mSocket = null;
    }


    /**
     * Inverse of toJsonCandidate; a missing key or a non-integer "label" throws JSONException.
     */
    protected static IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("id"),
                json.getInt("label"),
                json.getString("candidate"));
    }

    /**
     * Turns the checked JSONException into an unchecked one for the converter below.
     */
    protected static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same keys that toJavaCandidate reads: "label", "id" and "candidate".
     */
    public static JSONObject toJsonCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        return json;
    }

}
