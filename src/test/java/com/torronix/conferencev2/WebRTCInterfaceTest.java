/*
 * Exercises WebRTCInterface's public calls (video swap, camera pause and resume, DTMF, participant
 * removal) on meetings the app joined through MeetingRoomV2Test's helpers, and on interfaces built
 * directly where the library refuses to start or cannot connect. Each test works in its own room
 * name derived from ROOM, so the server's client lists of one test never mix with another's.
 * Interfaces built by meeting() are collected in own and ended in leaveAll before app tears down
 * the meetings it opened. Results are read back from the server's client list, the participant
 * lists MeetingRoomV2 logged, renderer frame counts and ShadowLog tags, mostly inside waitFor
 * conditions.
 */
package com.torronix.conferencev2;

import static com.torronix.conferencev2.MeetingRoomV2Test.framesWithoutIdle;
import static com.torronix.conferencev2.MeetingRoomV2Test.join;
import static com.torronix.conferencev2.MeetingRoomV2Test.logged;
import static com.torronix.conferencev2.MeetingRoomV2Test.renderer;
import static com.torronix.conferencev2.MeetingRoomV2Test.room;
import static com.torronix.conferencev2.MeetingRoomV2Test.serverClients;
import static com.torronix.conferencev2.MeetingRoomV2Test.waitConnected;
import static com.torronix.conferencev2.MeetingRoomV2Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
import com.torronix.NativeLogin;
import com.torronix.R;
import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

/** The library's other public calls on WebRTCInterface, in a meeting the app joined, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class WebRTCInterfaceTest {
    private static final String ROOM = "mcu-v2-lib";
    /**
     * Used only for its per-test setup and teardown; the static helpers are imported separately.
     */
    private final MeetingRoomV2Test app = new MeetingRoomV2Test();
    /**
     * Every interface meeting() creates, so leaveAll can end it even when a test fails part way.
     */
    private final List<WebRTCInterface> own = new ArrayList<>();

    @Before
    public void server() {
        app.server();
    }

    @After
    public void leaveAll() {
        // Library-built meetings end first, then app leaves the meetings join opened.
        own.forEach(WebRTCInterface::endMeeting);
        app.leaveAll();
    }

    private static WebRTCInterface lib(NativeLogin a) {
        return room(a).webRTCInterface;
    }

    /**
     * Scans the server's clients for the first one with that display name; null when none has it,
     * for example after that client was removed.
     */
    private static String callId(String room, String name) throws Exception {
        JSONArray clients = serverClients(room);
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("name").equals(name)) {
                return clients.getJSONObject(i).getString("callid");
            }
        }
        return null;
    }

    /** Names in each participant list MeetingRoomV2 logged. */
    private static List<String> lists() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject list : logged("participants")) {
            JSONArray p = list.getJSONArray("participants");
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < p.length(); i++) {
                // Each list becomes its names joined by spaces in list order, so Bob then Cy give
                // "Bob Cy"; trim drops the trailing space, and an empty list gives "".
                names.append(p.getJSONObject(i).getString("name")).append(' ');
            }
            out.add(names.toString().trim());
        }
        return out;
    }

    /**
     * Wraps the checked exception in AssertionError so the check can run inside a lambda
     * condition.
     */
    private static boolean listed(String names) {
        try {
            return lists().contains(names);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void swapVideoPutsLocalInPipAndPauseResumeStopAndStartTheCamera() {
        NativeLogin a = join(ROOM + "-swap", "Ann");
        SurfaceViewRenderer pip = renderer(a, R.id.preview), full = renderer(a, R.id.remote_video);
        lib(a).swapVideo(true); // before the server answers (main looper not idled): local was full screen
        // After the swap the pip renderer shows the local camera mirrored and the full-screen one
        // is not mirrored.
        assertTrue(pip.isMirror() && !full.isMirror());
        // Frames are pushed without idling the main looper, so the server's answer is not handled
        // yet: the pip count grows while the full-screen count must stay at frames0.
        framesWithoutIdle(pip, 3);
        long frames0 = full.getFrameCount();
        framesWithoutIdle(pip, 6);
        assertEquals("no remote video yet", frames0, full.getFrameCount());
        waitConnected(a);

        // The first 300 ms let frames already in flight land; after that snapshot a further 500 ms
        // must add none.
        lib(a).onPause();
        MainLooper.run(300);
        long frames = pip.getFrameCount();
        MainLooper.run(500);
        assertEquals("camera stopped", frames, pip.getFrameCount());
        lib(a).onResume();
        // Only a count above the snapshot taken while paused proves the camera runs again.
        waitFor("camera started", () -> pip.getFrameCount() > frames);
        // The returned booleans are read as the video state after each call: false once paused,
        // true once resumed.
        assertFalse("video disabled", lib(a).pauseVideo());
        assertTrue("video enabled", lib(a).resumeVideo());
    }

    @Test
    public void sendDtmfReachesTheServer() throws Exception {
        String r = ROOM + "-dtmf";
        NativeLogin a = join(r, "Ann");
        waitConnected(a);
        // The server stores the tone and index in the client's userinput array; the condition
        // matches the raw JSON text of an array whose first element is an object, and Ann is the
        // only client, hence index 0.
        lib(a).sendDTMF("5", "1");
        waitFor("userinput recorded", () -> serverClients(r).toString().contains("\"userinput\":[{"));
        JSONObject dtmf = serverClients(r).getJSONObject(0).getJSONArray("userinput").getJSONObject(0);
        assertEquals("5", dtmf.getString("tone"));
        assertEquals("1", dtmf.getString("index"));
    }

    @Test
    public void participantListsLeaveOutOneselfAndParticipantsCanBeRemoved() throws Exception {
        String r = ROOM + "-remove";
        NativeLogin a = join(r, "Ann");
        // The own-room flag is set while no list has arrived, so this call passes the own-room
        // check with nobody known; it is reset before the others join so the later call meets the
        // not-own-room case.
        room(a).parameters.setMyRoom(true);
        lib(a).removeAllParticipants(); // no list fetched yet: nobody known, nothing sent
        room(a).parameters.setMyRoom(false);
        NativeLogin b = join(r, "Bob"), c = join(r, "Cy");
        waitConnected(a);
        waitConnected(b);
        waitConnected(c);
        // Each member's list names the two others and never itself; all three members' logged
        // lists are searched together.
        waitFor("each list names the others only", () -> listed("Bob Cy") && listed("Ann Cy") && listed("Ann Bob"));
        // No logged list at all may hold more than two names, which would mean someone listed
        // themselves.
        assertTrue(lists().toString(), lists().stream().noneMatch(l -> l.split(" ").length > 2));

        // An empty call id is refused at once with false.
        assertFalse(lib(a).removeParticipant(""));
        lib(a).removeAllParticipants(); // not our room: nothing sent
        // Bob is removed by the call id the server holds: his app returns to the login page, the
        // server keeps two clients and Ann gets a fresh list holding only Cy.
        assertTrue(lib(a).removeParticipant(callId(r, "Bob")));
        View bLogin = b.findViewById(R.id.login_page_include);
        waitFor("Bob removed, a fresh list", () -> bLogin.isShown() && serverClients(r).length() == 2 && listed("Cy"));
        assertTrue(c.findViewById(R.id.meetin_page_include).isShown());

        // With the flag set, removing everyone now reaches the server: Cy goes back to login, one
        // client remains, and Ann stays in the meeting.
        room(a).parameters.setMyRoom(true);
        lib(a).removeAllParticipants();
        waitFor("Cy removed", () -> c.findViewById(R.id.login_page_include).isShown() && serverClients(r).length() == 1);
        assertFalse(a.findViewById(R.id.login_page_include).isShown());
    }

    /** A meeting on WebRTCInterface as an app builds it, on a's views. */
    private WebRTCInterface meeting(Activity a, String url, MeetingRoomV2 events) {
        // The interface is configured as an app would, with a 512 bandwidth both here and in the
        // token; constructing it is enough to start the meeting, and events may be null.
        WebRTCParameters p = new WebRTCParameters();
        p.setPreviewOnly(false);
        p.setContext(a);
        p.setOnMeetingEvents(events);
        p.setPipRender(renderer(a, R.id.preview));
        p.setFullscreenRender(renderer(a, R.id.remote_video));
        p.setContentViewer(a.findViewById(R.id.contentView));
        p.setConfUrl(url);
        // The token always names ROOM + "-refused", so every meeting() call joins that one room,
        // which the refusal test checks stays empty.
        p.setConfToken(NativeLogin.getJwtToken(ROOM + "-refused", "Ann", 512));
        p.setBandwidth(512);
        p.setCallDetails(new CallDetails("1", "http://127.0.0.1:3030/participants"));
        WebRTCInterface w = new WebRTCInterface(p);
        own.add(w);
        return w;
    }

    /**
     * A NativeLogin that reports a different package name, so the library's package check fails.
     */
    public static class OtherApp extends NativeLogin {
        @Override
        public String getPackageName() {
            return "com.example.other";
        }
    }

    @Test
    public void anotherPackageIsRefusedAndNothingStarts() {
        Activity a = Robolectric.buildActivity(OtherApp.class).setup().get();
        meeting(a, "http://127.0.0.1:3030", new MeetingRoomV2());
        MainLooper.run(1000);
        // Exactly one refusal is logged under that tag, neither renderer is initialized and the
        // server never sees a client.
        assertEquals(1, ShadowLog.getLogsForTag("Unauthorized application ! Library Error! ").size());
        assertFalse(renderer(a, R.id.preview).isInitialized() || renderer(a, R.id.remote_video).isInitialized());
        assertEquals(0, serverClients(ROOM + "-refused").length());
    }

    @Test
    public void anUnreachableServerEndsInMeetingDisconnected() {
        Activity a = Robolectric.buildActivity(NativeLogin.class).setup().get();
        List<String> reasons = new ArrayList<>();
        // The test expects nothing to answer at this URL, so connecting must end in
        // onMeetingDisconnected.
        meeting(a, "http://127.0.0.1:9", new MeetingRoomV2() {
            @Override
            public void onMeetingDisconnected(String reason) {
                reasons.add(reason);
            }

            @Override
            public void onMeetingRoomCleaned() {
            }
        });
        waitFor("onMeetingDisconnected", () -> !reasons.isEmpty());
        assertFalse(a.isFinishing());

        // No listener: the disconnect and the close of the only client are told to nobody.
        String tag = "SocketEventHandler Library Error! ";
        // Log lines already under the tag are counted first so only a new one satisfies the wait;
        // with a null listener the disconnect shows up only as that log line.
        int n = ShadowLog.getLogsForTag(tag).size();
        WebRTCInterface quiet = meeting(Robolectric.buildActivity(NativeLogin.class).setup().get(), "http://127.0.0.1:9", null);
        waitFor("disconnected", () -> ShadowLog.getLogsForTag(tag).size() > n);
        quiet.endMeeting();
        // With no listener, the cleanup is visible only as this PeerEventHandler log line.
        waitFor("room cleaned", () -> ShadowLog.getLogsForTag("PeerEventHandler").stream()
                .anyMatch(l -> l.msg.endsWith("onMeetingRoomCleaned() fired")));
    }

    @Test
    public void aMeetingWithoutListenerConnectsAndShowsContent() {
        NativeLogin a = Robolectric.buildActivity(NativeLogin.class).setup().get();
        // A null listener does not stop the meeting: it connects, shows local video in pip, and
        // the share and stopshare controls on the server toggle the content view.
        meeting(a, "http://127.0.0.1:3030", null);
        SurfaceViewRenderer pip = renderer(a, R.id.preview);
        waitFor("connected: local video in pip", () -> pip.isMirror() && pip.getFrameCount() > 2);
        StandInServer.get("/control/share?room=" + ROOM + "-refused");
        waitFor("content shown", () -> a.findViewById(R.id.contentView).getVisibility() == View.VISIBLE);
        StandInServer.get("/control/stopshare?room=" + ROOM + "-refused");
        waitFor("content gone", () -> a.findViewById(R.id.contentView).getVisibility() != View.VISIBLE);
    }
}
