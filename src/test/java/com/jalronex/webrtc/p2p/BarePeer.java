/*
 * Opens its own socket.io connection to the P2P server, authenticated by a token that NativeLogin
 * builds for the room and name, and records every authsuccess, userjoined, offer and answer
 * payload in arrival order. Tests read these back by event with got, drive signalling by hand with
 * send and emit, and disconnect with close.
 */
package com.jalronex.webrtc.p2p;

import com.torronix.NativeLogin;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For tests: a participant without the library, a socket on the P2P signalling path that keeps
 * what the server sends it and sends descriptions worded as the library words them.
 */
final class BarePeer {
    private final Socket socket;
    /**
     * Pairs of event name and first argument, appended from socket callbacks; every access holds
     * the list's lock.
     */
    private final List<Object[]> received = new ArrayList<>();

    BarePeer(String room, String name) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each peer its own connection even when several peers are in one test, and
        // with reconnection off a dropped socket stays dropped.
        options.forceNew = true;
        options.reconnection = false;
        options.path = "/webconf2/socket.io";
        options.transports = new String[] {"websocket"};
        // The token travels as the authkey query parameter of the handshake.
        options.query = "authkey=" + NativeLogin.getJwtToken(room, name, 512);
        socket = IO.socket(P2PExample.SERVER, options);
        // Handlers are registered before connect, so an early authsuccess cannot arrive
        // unrecorded.
        for (String event : new String[] {"authsuccess", "userjoined", "offer", "answer"}) {
            socket.on(event, args -> {
                synchronized (received) {
                    received.add(new Object[] {event, args[0]});
                }
            });
        }
        socket.connect();
    }

    /** What came under that event, in order. */
    List<JSONObject> got(String event) {
        List<JSONObject> got = new ArrayList<>();
        synchronized (received) {
            // Payloads are cast to JSONObject, so every recorded event must carry one.
            received.stream().filter(r -> r[0].equals(event)).forEach(r -> got.add((JSONObject) r[1]));
        }
        return got;
    }

    /** A description sending audio and video (of that width, 90 high) with VP8, VP9 and H264 in that order. */
    void send(String type, String to, int width) throws JSONException {
        // The width in the imageattr line is what the tests later read back as frame width to tell
        // peers apart; the final empty element adds a trailing CRLF.
        String sdp = String.join("\r\n", "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
                "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=mid:audio", "a=sendrecv", "a=rtpmap:111 opus/48000/2",
                "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100", "a=mid:video", "a=sendrecv", "a=rtpmap:96 VP8/90000",
                "a=rtpmap:98 VP9/90000", "a=rtpmap:100 H264/90000", "a=imageattr:* send [x=" + width + ",y=90] recv *", "");
        // The type is upper-cased in both the envelope and the inner description, so "offer"
        // becomes "OFFER" while the event name stays as given; the whole envelope is sent as a
        // JSON string.
        JSONObject data = new JSONObject().put("type", type.toUpperCase()).put("sdp", sdp);
        socket.emit(type, new JSONObject().put("to", to).put("type", type.toUpperCase()).put("data", data).toString());
    }

    void emit(String event, String data) {
        socket.emit(event, data);
    }

    void close() {
        socket.disconnect();
    }
}
