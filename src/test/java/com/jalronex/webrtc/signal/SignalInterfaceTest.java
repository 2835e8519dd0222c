/*
 * Drives two SignalInterface clients against the running StandInServer and checks that join,
 * attendance, offer, answer and ICE messages each reach the other peer with the sender's server id
 * filled in as from. The nested Peer implements the callback interface and files every callback
 * value by event name. Its await spins the main looper until the nth value of an event has
 * arrived, so the test reads results in the order the server delivers them. Closing one socket
 * must raise exactly one absent callback on the other peer, and a token the server can't read ends
 * in a disconnect.
 */
package com.jalronex.webrtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalronex.webrtc.json.CandidateJson;
import com.jalronex.webrtc.json.JoinedJson;
import com.jalronex.webrtc.json.OfferAnswerJson;
import com.torronix.NativeLogin;
import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;

@RunWith(RobolectricTestRunner.class)
public class SignalInterfaceTest {

  /** A caller of SignalInterface that records what each callback got. */
  private static class Peer implements SignalInterface.OnPeerEvents {
    /**
     * Event name to the values received for it, in arrival order; the concurrent map and
     * copy-on-write lists let callbacks add while await polls sizes and reads by index.
     */
    final Map<String, List<Object>> got = new ConcurrentHashMap<>();
    final SignalInterface signal;

    Peer(String name) {
      // The default token comes from NativeLogin.getJwtToken with the fixed room string, the
      // peer's name and 512; the second constructor takes any token, which the refused case uses.
      this(name, NativeLogin.getJwtToken("47909", name, 512));
    }

    Peer(String name, String token) {
      signal = new SignalInterface(RuntimeEnvironment.getApplication(), this, StandInServer.URL,
          name + "-id", token, name);
      // Attendance is taken straight off the socket because onAttendance below drops its data; the
      // first argument is kept as is, and the test later reads it as a JSONObject.
      signal.mSocket.on("attendance", args -> add("attendance", args[0]));
    }

    void add(String event, Object value) {
      // computeIfAbsent creates each event's list once, so two callbacks of a new event can't each
      // install a list and lose the other's value.
      got.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    @SuppressWarnings("unchecked")
    <T> T await(String event, int n) {
      assertTrue(event, MainLooper.waitUntil(
          () -> got.getOrDefault(event, Collections.emptyList()).size() >= n, 5000));
      return (T) got.get(event).get(n - 1);
    }

    public void onJoined(JoinedJson joined) { add("joined", joined); }
    public void onOffer(OfferAnswerJson offer) { add("offer", offer); }
    public void onAnswer(OfferAnswerJson answer) { add("answer", answer); }
    public void onCandidate(CandidateJson candidate) { add("ice", candidate); }
    /**
     * Only the number of arguments is kept; the test needs to know that a disconnect happened, not
     * its arguments.
     */
    public void onSocketDisconnected(Object... args) { add("disconnected", args.length); }
    public void onAttendance(String data) {}
    public void onAbsent(String client) { add("absent", client); }
  }

  @Test
  public void twoPeersSignalThroughTheServer() throws Exception {
    StandInServer.ensureRunning();
    Peer alice = new Peer("Alice");
    // A peer's first joined callback is its own join and carries the id the server gave it.
    String aliceId = alice.<JoinedJson>await("joined", 1).getId();
    Peer bob = new Peer("Bob");
    String bobId = bob.<JoinedJson>await("joined", 1).getId();
    // The first peer's second joined callback is the second peer's arrival, and isIsmyroom must be
    // true for it.
    JoinedJson bobJoined = alice.await("joined", 2);
    assertEquals(bobId, bobJoined.getId());
    assertTrue(bobJoined.isIsmyroom());

    // The second peer receives the first peer's attendance: present is the id the first peer
    // passed to the constructor (its name plus "-id"), while from and to are server ids.
    JSONObject attendance = bob.await("attendance", 1);
    assertEquals(aliceId, attendance.getString("from"));
    assertEquals("Alice", attendance.getString("displayname"));
    assertEquals("Alice-id", attendance.getString("present"));
    assertEquals(bobId, attendance.getString("to"));
    assertEquals("my-test-image.jpg", attendance.getString("uimg"));

    // sendMSG takes the event name and a JSON string; to addresses the peer by server id, and the
    // receiver sees the sender's server id as from.
    alice.signal.sendMSG("offer", new JSONObject().put("to", bobId).put("type", "offer").put("sdp", "v=0 offer").toString());
    OfferAnswerJson offer = bob.await("offer", 1);
    // Joining the three fields into one string lets a single assert show all of them on failure.
    assertEquals(aliceId + " offer v=0 offer", offer.getFrom() + " " + offer.getType() + " " + offer.getSdp());
    bob.signal.sendMSG("answer", new JSONObject().put("to", aliceId).put("type", "answer").put("sdp", "v=0 answer").toString());
    OfferAnswerJson answer = alice.await("answer", 1);
    assertEquals(bobId + " answer v=0 answer", answer.getFrom() + " " + answer.getType() + " " + answer.getSdp());
    // The concatenation order shows the mapping: getId returns the sdpMid "video" and getLabel the
    // line index 1.
    JSONObject ice = SignalInterface.toJsonCandidate(new IceCandidate("video", 1, "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
    bob.signal.sendMSG("ice", ice.put("to", aliceId).toString());
    CandidateJson candidate = alice.await("ice", 1);
    assertEquals(bobId + " video 1 candidate:1 1 udp 1 127.0.0.1 9 typ host",
        candidate.getFrom() + " " + candidate.getId() + " " + candidate.getLabel() + " " + candidate.getCandidate());

    bob.signal.closeSocket();
    // Closing the second peer's socket makes the server tell the first peer that the second is
    // absent.
    assertEquals(bobId, alice.await("absent", 1));
    // Replays the same absent message through the socket's first absent listener; after 200 ms of
    // looper time the count must still be one, so a repeated absence of an already-absent client
    // raises no second callback.
    alice.signal.mSocket.listeners("absent").get(0).call(new JSONObject().put("from", bobId));
    MainLooper.run(200);
    assertEquals(1, alice.got.get("absent").size());
    alice.signal.closeSocket();

    // The server closes the socket of a caller whose token it can't read.
    new Peer("Refused", "not-a-token").await("disconnected", 1);
  }
}
