/*
 * Auth success hands over the live socket.io Socket; offers, answers, ICE candidates and users
 * joining or leaving then arrive as entity objects, while signalServer carries an event name and a
 * string payload toward the server.
 */
package com.jalronex.webrtc.p2p.signalling;

import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.p2p.entity.EventData;
import com.jalronex.webrtc.p2p.entity.IceCandidateData;
import com.jalronex.webrtc.p2p.entity.UserData;

import io.socket.client.Socket;

/**
 * Receiver of the P2P signalling events, and the way back to the server.
 */
public interface OnP2PSignalEvents {
    void onAuthSuccess(Socket socket, AuthData authData);

    void onDisconnected();

    void onOffer(EventData eventData);

    void onAnswer(EventData eventData);

    void onUserJoined(UserData userData);

    void onUserLeft(UserData userData);

    void signalServer(String event, String data);

    void onRemoteIceCandidate(IceCandidateData iceCandidateData);
}
