/*
 * Runs a real P2P call between two P2PParticipant instances in one room. It waits on the main
 * looper until each side lists the other, shows two tiles and receives remote frames. It then ends
 * the meeting on each side in turn, checking that the leaver's camera stops, that the other side
 * falls back to one tile, and that the server no longer lists the room.
 */
package com.jalronex.webrtc.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two participants in one P2P call through the README's example, until both have ended the meeting and closed their sockets. */
@RunWith(RobolectricTestRunner.class)
public class P2PCallTest {
    private static final String ROOM = "p2p-call-test";

    @Test
    public void twoParticipantsSeeEachOtherUntilOneEndsTheMeeting() {
        StandInServer.ensureRunning();
        P2PParticipant alice = new P2PParticipant(ROOM, "alice");
        // Checked before the second participant exists: right after joining, the status line shows
        // the authenticating text.
        assertEquals("Authenticating ...", alice.status());
        P2PParticipant bob = new P2PParticipant(ROOM, "bob");
        assertTrue(MainLooper.waitUntil(() -> List.of("bob").equals(alice.names()) && List.of("alice").equals(bob.names())
                && alice.tiles() == 2 && bob.tiles() == 2
                && alice.renderer(1).getFrameCount() > 0 && bob.renderer(1).getFrameCount() > 0, 20000));
        // Once the call is connected, the status line is cleared.
        assertEquals("", alice.status());
        assertEquals(640, alice.renderer(0).getLastFrameWidth()); // own camera on tile 0

        bob.call.EndMeeting();
        // cleaned is set by onMeetingRoomCleaned; the remaining side must fall back to its own
        // tile and an empty participant list.
        assertTrue(MainLooper.waitUntil(() -> bob.cleaned && alice.tiles() == 1 && List.of().equals(alice.names()), 10000));
        long frames = bob.renderer(0).getFrameCount();
        MainLooper.run(300);
        // Over 300 ms of main looper time, the leaver's own tile receives no further frames.
        assertEquals("bob's camera is off", frames, bob.renderer(0).getFrameCount());
        alice.call.EndMeeting();
        MainLooper.waitUntil(() -> alice.cleaned, 10000);
        // The quoted room name disappearing from the server's /control/status is taken as both
        // sockets being closed.
        assertTrue("sockets closed", MainLooper.waitUntil(() -> !StandInServer.get("/control/status").contains('"' + ROOM + '"'), 5000));
    }
}
