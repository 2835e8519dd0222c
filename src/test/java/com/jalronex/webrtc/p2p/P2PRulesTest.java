/*
 * Sets up rooms on the P2P server with one library participant (alice) and several BarePeer
 * sockets whose descriptions are written by hand. It then checks how the library answers through
 * its tiles, its error logs and the messages the peers recorded. Each BarePeer sends a distinct
 * width, so the frame widths on tiles 1 to 3 show which peer holds which tile. All waits poll the
 * main looper with timeouts, and each test ends by closing its peers and ending the meeting.
 */
package com.jalronex.webrtc.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;

import com.jalronex.webrtc.utils.Constants;
import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules a P2P call rests on, seen from alice (the library) by participants without it (BarePeer). */
@RunWith(RobolectricTestRunner.class)
public class P2PRulesTest {
    /**
     * BarePeer lists VP8, VP9 and H264 as 96, 98 and 100; with H264 preferred, 100 moves to the
     * front and the other two keep their order.
     */
    private static final String VIDEO_H264_FIRST = "m=video 9 UDP/TLS/RTP/SAVPF 100 96 98";

    private static String videoLine(JSONObject message) throws JSONException {
        // Returns the first m=video line of the description inside a message's data, or null when
        // it has none.
        return message.getJSONObject("data").getString("sdp").lines().filter(l -> l.startsWith("m=video")).findFirst().orElse(null);
    }

    /** Errors of the peers' description handling (a description set twice, or a second one made). */
    private static List<String> descriptionErrors() {
        // Takes every error ShadowLog has collected under tags starting with P2PSDPObserver or
        // P2PEventHandler and keeps only the messages.
        return ShadowLog.getLogs().stream().filter(l -> l.type == Log.ERROR
                && (l.tag.startsWith("P2PSDPObserver") || l.tag.startsWith("P2PEventHandler"))).map(l -> l.msg).collect(Collectors.toList());
    }

    /** The video widths on the shown tiles 1 to 3 (each bare peer sends its own width). */
    private static Set<Integer> shown(P2PParticipant p) {
        Set<Integer> widths = new HashSet<>();
        // Tile 0 is skipped because it holds alice's own camera.
        for (int i = 1; i < 4; i++) {
            if (p.renderer(i).getVisibility() == View.VISIBLE) {
                widths.add(p.renderer(i).getLastFrameWidth());
            }
        }
        return widths;
    }

    /**
     * The video codec setting (H264) goes first in alice's own descriptions, her answer to a VP8-first
     * offer and her offer alike; an offer or answer her client for that peer already has is not applied again,
     * and an answer that can't be set is reported as that peer's error.
     */
    @Test
    public void ownDescriptionsPreferH264AndRepeatedOnesAreNotApplied() throws Exception {
        String room = "p2p-rules-sdp";
        StandInServer.ensureRunning();
        // early is authenticated before alice joins, so alice's arrival reaches it as a userjoined
        // event.
        BarePeer early = new BarePeer(room, "early");
        assertTrue(MainLooper.waitUntil(() -> !early.got("authsuccess").isEmpty(), 10000));
        P2PParticipant alice = new P2PParticipant(room, "alice");
        assertTrue(MainLooper.waitUntil(() -> !early.got("userjoined").isEmpty(), 15000));
        // The callid from userjoined is how later messages address alice.
        String aliceId = early.got("userjoined").get(0).getString("callid");
        // early offers with VP8 first, so alice is the one answering, and that answer comes with
        // her second tile.
        early.send("offer", aliceId, 101);
        assertTrue(MainLooper.waitUntil(() -> early.got("answer").size() == 1 && alice.tiles() == 2, 10000));
        // late joins after alice, so this time alice is the one who sends the offer.
        BarePeer late = new BarePeer(room, "late");
        assertTrue(MainLooper.waitUntil(() -> late.got("offer").size() == 1, 10000));
        late.send("answer", aliceId, 102);
        // Widths 101 and 102 on the two remote tiles show that each peer's video landed on a tile
        // of its own.
        assertTrue(MainLooper.waitUntil(() -> alice.tiles() == 3 && shown(alice).equals(Set.of(101, 102)), 10000));
        assertEquals(VIDEO_H264_FIRST, videoLine(early.got("answer").get(0)));
        assertEquals(VIDEO_H264_FIRST, videoLine(late.got("offer").get(0)));

        // The same offer and answer are sent again. After 1500 ms there must still be only one
        // answer to early and no description error, so neither was applied a second time.
        early.send("offer", aliceId, 101);
        late.send("answer", aliceId, 102);
        MainLooper.run(1500);
        assertEquals(1, early.got("answer").size());
        assertEquals(List.of(), descriptionErrors());

        BarePeer bad = new BarePeer(room, "bad");
        assertTrue(MainLooper.waitUntil(() -> bad.got("offer").size() == 1, 10000));
        // bad's own callid, from its authsuccess, is how the library names that peer in its error.
        String badId = bad.got("authsuccess").get(0).getString("callid");
        // An answer with an empty SDP cannot be set and must be reported as onPeerConnectionError
        // for that peer.
        bad.emit("answer", new JSONObject().put("to", aliceId).put("type", "ANSWER")
                .put("data", new JSONObject().put("type", "ANSWER").put("sdp", "")).toString());
        assertTrue(MainLooper.waitUntil(() -> descriptionErrors().contains("'onPeerConnectionError " + badId), 10000));
        bad.close();
        early.close();
        late.close();
        alice.call.EndMeeting();
    }

    /**
     * Tile 0 is alice's camera; each other participant gets one of tiles 1 to 3 while one is free, and
     * one who leaves gives its tile up, to one left without. removeParticipant asks the server to drop
     * that call (an empty id: false); a socket the server drops shows the status text and tells the caller.
     */
    @Test
    public void participantsGetFreeTilesAndGiveThemUpOnLeaving() throws Exception {
        String room = "p2p-rules-tiles";
        StandInServer.ensureRunning();
        P2PParticipant alice = new P2PParticipant(room, "alice");
        // The status line goes empty once alice is in the room.
        assertTrue(MainLooper.waitUntil(() -> alice.status().isEmpty(), 15000)); // in the room
        Map<Integer, BarePeer> peers = new LinkedHashMap<>(); // by video width
        // Four peers compete for three free tiles: each waits for alice's offer and answers with
        // its own width, and the offer's from field holds alice's callid.
        for (int width = 101; width <= 104; width++) {
            BarePeer peer = new BarePeer(room, "peer" + width);
            peers.put(width, peer);
            assertTrue(MainLooper.waitUntil(() -> peer.got("offer").size() == 1, 10000));
            peer.send("answer", peer.got("offer").get(0).getString("from"), width);
        }
        // Three of the four widths are shown while tile 0 stays alice's 640-wide camera; which
        // peer is left without a tile isn't fixed.
        assertTrue(MainLooper.waitUntil(() -> alice.tiles() == 4 && shown(alice).size() == 3
                && peers.keySet().containsAll(shown(alice)), 10000));
        assertEquals(640, alice.renderer(0).getLastFrameWidth());

        // An empty callid is refused with false.
        assertFalse(alice.call.removeParticipant(""));
        // The peer on tile 1 is found by its width and removed by its own callid. Its tile must
        // pass to the peer that had none, so the shown widths end up equal to the three peers
        // left.
        int removed = alice.renderer(1).getLastFrameWidth();
        assertTrue(alice.call.removeParticipant(peers.get(removed).got("authsuccess").get(0).getString("callid")));
        peers.remove(removed);
        assertTrue(MainLooper.waitUntil(() -> shown(alice).equals(peers.keySet()), 10000));

        // Keeps the first remaining peer open and closes the other two; as they leave, their tiles
        // go, leaving alice's tile and one other.
        Integer kept = peers.keySet().iterator().next();
        BarePeer keptPeer = peers.remove(kept);
        peers.values().forEach(BarePeer::close);
        assertTrue(MainLooper.waitUntil(() -> alice.tiles() == 2 && shown(alice).equals(Set.of(kept)), 10000));

        // Asks the server to remove alice's own call, whose callid is the offer's from field. The
        // library must then report STATUS_MSG_DISCONNECTED both to the listener and on the status
        // line.
        keptPeer.emit("removecalls", "{\"callids\":[\"" + keptPeer.got("offer").get(0).getString("from") + "\"]}");
        assertTrue(MainLooper.waitUntil(() -> alice.disconnected != null, 10000));
        assertEquals(Constants.STATUS_MSG_DISCONNECTED, alice.disconnected);
        assertEquals(Constants.STATUS_MSG_DISCONNECTED, alice.status());
        keptPeer.close();
        alice.call.EndMeeting();
    }
}
