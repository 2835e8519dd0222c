/*
 * Runs the MeetingRoom activity, subclassed as Recorded to keep its stats, connection and
 * participant callbacks, through Robolectric against StandInServer. screen builds the launch
 * intent with token, display name, room, bandwidth and id; join grants camera and microphone
 * first, sets the activity up and waits for both the connected callback and remote frames; client
 * reads /control/status to see what the server holds for a name in ROOM. The tests cover refused
 * permissions, mic, video and camera-switch controls, bandwidth-dependent capture size and SDP,
 * each way of ending, shared content, speaker, DTMF and removal of participants.
 */
package com.torronix.conference;

import static com.torronix.testing.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jalronex.webrtc.TSTInterfaceMCU;
import com.jalronex.webrtc.json.WebrtcStats;
import com.torronix.NativeLogin;
import com.torronix.R;
import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.PeerConnection;

/** The old meeting screen on TSTInterfaceMCU against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomTest {
    /**
     * Every test meets in this room, and client searches only it.
     */
    private static final String ROOM = "6606";

    /** The screen, keeping what the meeting tells it. */
    public static class Recorded extends MeetingRoom {
        /**
         * Callbacks may arrive off the test thread: stats is a copy-on-write list read by index,
         * and the flags are volatile so waitUntil's polling sees them.
         */
        final List<WebrtcStats> stats = new CopyOnWriteArrayList<>();
        volatile boolean connected;
        volatile String participants;

        @Override public void onMeetingStats(WebrtcStats s) { stats.add(s); }
        @Override public void onCallConnected() { connected = true; }
        @Override public void onParticipantList(String list) { participants = list; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StandInServer.ensureRunning();
    }

    private Recorded open(String name, int bandwidth) {
        // setup takes the activity through create, start and resume.
        return screen(name, bandwidth).setup().get();
    }

    private ActivityController<Recorded> screen(String name, int bandwidth) {
        // Extra keys come from the app's string resources; the bandwidth is put both into the
        // token and into its own extra.
        Intent intent = new Intent(app, Recorded.class)
                .putExtra(app.getString(R.string.INTENT_EXTRA_JWTTOKEN), NativeLogin.getJwtToken(ROOM, name, bandwidth))
                .putExtra(app.getString(R.string.INTENT_EXTRA_DISPNAME), name)
                .putExtra(app.getString(R.string.INTENT_EXTRA_ROOMNUMBER), ROOM)
                .putExtra(app.getString(R.string.INTENT_EXTRA_BANDWIDTH), bandwidth)
                .putExtra(app.getString(R.string.INTENT_EXTRA_MYID), name + "-id");
        return Robolectric.buildActivity(Recorded.class, intent);
    }

    /** Granted permissions, joined, and the server's video on screen. */
    private Recorded join(String name, int bandwidth) {
        // Granting before setup lets the activity find both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Recorded a = open(name, bandwidth);
        // Remote frames, not only the connected callback, are required so media is really flowing
        // before a test goes on.
        assertTrue(name + " connected", waitUntil(() -> a.connected && a.mRemoteRenderer.getFrameCount() > 0, 10000));
        return a;
    }

    /** The server's record of the client named name in ROOM, or null. */
    private static JSONObject client(String name) {
        try {
            // A room missing from the status gives an empty client array and so a null result; any
            // read or parse failure becomes an AssertionError that fails the test.
            JSONObject room = new JSONObject(StandInServer.get("/control/status")).getJSONObject("rooms").optJSONObject(ROOM);
            JSONArray clients = room == null ? new JSONArray() : room.getJSONArray("clients");
            for (int i = 0; i < clients.length(); i++) {
                if (clients.getJSONObject(i).getString("name").equals(name)) {
                    return clients.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void assertEndedHome(Activity a, String name) {
        // Finishing alone is not enough: within 5000 ms the server must also have dropped the
        // client, and the result code must be RESULT_OK.
        assertTrue(waitUntil(() -> a.isFinishing() && client(name) == null, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private static boolean framesStopped(org.webrtc.SurfaceViewRenderer r) {
        // Samples the frame count, runs the main looper 400 ms and reports whether no frame came
        // in between; callers retry it inside waitUntil.
        long n = r.getFrameCount();
        MainLooper.run(400);
        return r.getFrameCount() == n;
    }

    /** Audio packets sent, as the two newest stats reports after two more have come. */
    private static int[] audioSent(Recorded a) {
        // With 5 reports so far it waits for at least 7, then returns the outPacketSent of the
        // last two; equal values mean no audio was sent between those reports.
        int n = a.stats.size();
        assertTrue(waitUntil(() -> a.stats.size() >= n + 2, 10000));
        int last = a.stats.size() - 1;
        return new int[] {a.stats.get(last - 1).getAudioStats().getOutPacketSent(), a.stats.get(last).getAudioStats().getOutPacketSent()};
    }

    @Test
    public void refusedPermissionReturnsHomeWithOk() {
        Recorded a = open("denied", 512);
        // The activity asks for the camera first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Both denied: the screen finishes with RESULT_OK and never creates mInterFace.
        a.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(a.mInterFace);

        // Granting only the camera ends the screen the same way, so both permissions are required.
        Recorded cameraOnly = open("camera-only", 512);
        cameraOnly.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(cameraOnly.isFinishing());
        assertNull(cameraOnly.mInterFace);
    }

    @Test
    public void joinSendsCandidatesShowsRemoteVideoAndReportsStats() {
        Recorded a = join("ann", 512);
        // The server's iceReceived count shows this client's candidates reached it.
        assertTrue(waitUntil(() -> client("ann").optInt("iceReceived") > 0, 5000));
        assertEquals(View.VISIBLE, a.mRemoteRenderer.getVisibility());
        assertTrue(waitUntil(() -> a.stats.size() >= 2, 8000));
        WebrtcStats s = a.stats.get(a.stats.size() - 1);
        assertEquals("H264", s.getVideoStats().getInCodec());
        assertTrue(s.getVideoStats().getInPacketReceived() > 0 && s.getAudioStats().getOutPacketSent() > 0);
        // Loss is formatted with one decimal and a percent sign.
        assertEquals("0.0%", s.getVideoStats().getInPercentageLost());
        a.onBackPressed();
    }

    /** Mic and camera presses while still connecting change nothing; once connected they work. */
    @Test
    public void micVideoAndTouchControls() {
        // Set up and then paused, so the permission result and the early mic press and touch
        // happen before the meeting connects; executePendingTransactions applies the fragment that
        // holds the controls.
        ActivityController<Recorded> screen = screen("bea", 512).setup().pause();
        Recorded a = screen.get();
        a.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        a.getFragmentManager().executePendingTransactions();
        a.findViewById(R.id.bt_mic).performClick();
        a.mLocalRenderer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        screen.resume();
        assertTrue(waitUntil(() -> a.connected && a.mRemoteRenderer.getFrameCount() > 0, 10000));
        // The early press changed nothing, so this press is the first mute and the two following
        // reports must show the same sent count.
        a.findViewById(R.id.bt_mic).performClick();
        int[] muted = audioSent(a);
        assertEquals(muted[0], muted[1]);
        a.findViewById(R.id.bt_mic).performClick();
        int[] unmuted = audioSent(a);
        assertTrue(unmuted[1] > unmuted[0]);

        a.findViewById(R.id.bt_video).performClick();
        // Video off shows rel_brandView and stops local frames; turning it on hides the view as
        // INVISIBLE and frames resume.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rel_brandView).getVisibility());
        assertTrue(waitUntil(() -> framesStopped(a.mLocalRenderer), 5000));
        a.findViewById(R.id.bt_video).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rel_brandView).getVisibility());
        assertTrue(waitUntil(() -> !framesStopped(a.mLocalRenderer), 5000));

        // The early touch switched nothing, so this touch is the first switch and must log front:
        // false.
        a.mLocalRenderer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(waitUntil(() -> ShadowLog.getLogsForTag("PeerConnectionClient").stream()
                .anyMatch(l -> l.msg.endsWith("Camera switched, front: false")), 5000));
        a.onBackPressed();
    }

    /** Leave, end, back and the server's endcall at 256, 512, 1024 and 512 kbps: capture size and answer bandwidth, then home, stats stopped. */
    @Test
    public void eachBandwidthSetsCaptureSizeAndAnswerThenEachEndReturnsHome() throws Exception {
        // Each row is bandwidth, then the expected capture width and height: 1024 gives 1280x720.
        int[][] sizes = {{256, 176, 144}, {512, 640, 360}, {1024, 1280, 720}, {512, 640, 360}};
        // Nonzero positive values are buttons to click, 0 means a back press and -1 means the
        // server's endcall.
        int[] ends = {R.id.bt_leaveMeeting, R.id.bt_endMeeting, 0, -1};
        // Counted before any meeting, so the last check passes only when every stats timer started
        // here has stopped.
        long timers = timerThreads();
        for (int i = 0; i < ends.length; i++) {
            String name = "end" + i;
            Recorded a = join(name, sizes[i][0]);
            assertEquals(sizes[i][1], a.mLocalRenderer.getLastFrameWidth());
            assertEquals(sizes[i][2], a.mLocalRenderer.getLastFrameHeight());
            String answer = remoteDescription(a.mInterFace);
            // The remote SDP's video section must carry b=AS equal to the bandwidth of that round.
            assertTrue(answer, answer.contains("a=mid:video\r\nb=AS:" + sizes[i][0] + "\r\n"));
            // The audio format line for payload 111 must carry exactly these parameters.
            assertTrue(answer.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxplaybackrate=16000;sprop-maxcapturerate=16000\r\n"));
            if (ends[i] == -1) {
                StandInServer.get("/control/endcall?room=" + ROOM);
            } else if (ends[i] != 0) {
                a.findViewById(ends[i]).performClick();
            } else {
                a.onBackPressed();
            }
            assertEndedHome(a, name);
        }
        assertTrue("stats timers stop with their meetings", waitUntil(() -> timerThreads() <= timers, 3000));
    }

    private static long timerThreads() {
        // Threads of java.util.Timer get default names starting with "Timer-".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void sharedContentImagesShowInContentView() {
        Recorded a = join("cid", 512);
        // Sharing is stopped in finally, so a failed assertion still leaves no share running in
        // the shared room.
        StandInServer.get("/control/share?room=" + ROOM);
        try {
            ImageView content = a.findViewById(R.id.contentView);
            assertTrue(waitUntil(() -> content.isShown() && content.getDrawable() instanceof BitmapDrawable, 8000));
            assertEquals(160, ((BitmapDrawable) content.getDrawable()).getBitmap().getWidth());
            ViewGroup parent = a.findViewById(R.id.rl_mainVideoParent);
            // A higher child index means the content layout is drawn above the remote video
            // layout.
            assertTrue(parent.indexOfChild(a.mRemoteContentLayout) > parent.indexOfChild(a.mRemoteRenderLayout));
        } finally {
            StandInServer.get("/control/stopshare?room=" + ROOM);
        }
        assertTrue(waitUntil(() -> !a.mRemoteContentLayout.isShown(), 5000));
        a.onBackPressed();
    }

    /** Removal by another client, its list, DTMF, the speaker button and ExitMeeting. */
    @Test
    public void otherCallsOfTheMeeting() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Recorded dan = join("dan", 512);
        // The server's callid for this client is the id RemoveParticipant takes.
        String danId = client("dan").optString("callid");
        Recorded eve = join("eve", 512);
        TSTInterfaceMCU meeting = eve.mInterFace;
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The speaker is on after join; each press flips it and the button text changes between
        // "v" and "u".
        assertTrue(audio.isSpeakerphoneOn());
        Button speaker = eve.findViewById(R.id.bt_speaker);
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("v", speaker.getText().toString());
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("u", speaker.getText().toString());

        // No participant list has come yet.
        assertNull(eve.participants);
        meeting.sendDTMF("5", "1");
        // The server keeps DTMF input in userinput, tone and index both as strings.
        assertTrue(waitUntil(() -> client("eve").optJSONArray("userinput").toString().contains("{\"tone\":\"5\",\"index\":\"1\"}"), 5000));

        // An unknown id still returns true, and the list that arrives afterwards names the other
        // client; an empty id returns false.
        assertTrue(meeting.RemoveParticipant("not-here"));
        assertTrue(waitUntil(() -> eve.participants != null && eve.participants.contains("\"dan\""), 5000));
        assertFalse(meeting.RemoveParticipant(""));
        assertTrue(meeting.RemoveParticipant(danId));
        assertEndedHome(dan, "dan");

        // ExitMeeting ends the meeting from code the same way the buttons do.
        meeting.ExitMeeting();
        assertEndedHome(eve, "eve");
    }

    private static String remoteDescription(TSTInterfaceMCU meeting) throws Exception {
        // Reads the private connectedClientTable and takes its first client, then that client's
        // private peerConnection; renaming either field breaks this helper.
        Field table = TSTInterfaceMCU.class.getDeclaredField("connectedClientTable");
        table.setAccessible(true);
        Object client = ((Map<?, ?>) table.get(meeting)).values().iterator().next();
        Field pc = com.jalronex.webrtc.mcu.peerconnection.PeerConnectionClient.class.getDeclaredField("peerConnection");
        pc.setAccessible(true);
        return ((PeerConnection) pc.get(client)).getRemoteDescription().description;
    }
}
