/*
 * Drives the newer flow where NativeLogin's login page starts a MeetingRoomV2 meeting, checking
 * layout, media controls, leaving and shared content against StandInServer. Helpers type into the
 * login fields and click join, reach the private meetingRoomV2 field by reflection, poll renderers
 * and the main looper, and parse the JSON that MeetingRoomV2 logs under the tag "MeetingRoomNew"
 * to read stats and participants. Every started NativeLogin is kept in a static list so that
 * @After can end any meeting still running. Each test uses its own room name built from ROOM, so
 * server state of one test doesn't show in another.
 */
package com.torronix.conferencev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.utils.Constants;
import com.torronix.NativeLogin;
import com.torronix.R;
import com.torronix.testing.MainLooper;
import com.torronix.testing.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

/** The MCU meeting of the app: NativeLogin joins, MeetingRoomV2 runs it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomV2Test {
    static final String ROOM = "mcu-v2-app";
    /**
     * Filled by the static join helper and emptied after each test.
     */
    static final List<NativeLogin> started = new ArrayList<>();

    @Before
    public void server() {
        StandInServer.ensureRunning();
    }

    @After
    public void leaveAll() {
        // The looper runs before and after ending, so pending callbacks are handled first and
        // endMeeting's own work is processed before the next test.
        MainLooper.run(300);
        for (NativeLogin a : started) {
            MeetingRoomV2 room = room(a);
            // Screens that never created a meeting, or whose interface is gone, are skipped.
            if (room != null && room.webRTCInterface != null) {
                room.webRTCInterface.endMeeting();
            }
        }
        started.clear();
        MainLooper.run(300);
    }

    /** The login page of a new NativeLogin, id and name typed, join clicked. */
    static NativeLogin join(String room, String name) {
        NativeLogin a = Robolectric.buildActivity(NativeLogin.class).setup().get();
        started.add(a);
        return join(a, room, name);
    }

    /**
     * Reusing an activity lets a test join again from the login page after leaving.
     */
    static NativeLogin join(NativeLogin a, String room, String name) {
        ((EditText) a.findViewById(R.id.meeting_id)).setText(room);
        ((EditText) a.findViewById(R.id.display_name)).setText(name);
        a.findViewById(R.id.join).performClick();
        return a;
    }

    static MeetingRoomV2 room(NativeLogin a) {
        try {
            // Depends on the private field name; renaming it in NativeLogin breaks every test
            // here.
            Field f = NativeLogin.class.getDeclaredField("meetingRoomV2");
            f.setAccessible(true);
            return (MeetingRoomV2) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SurfaceViewRenderer renderer(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Waits, the main looper left paused, until r counted n frames. */
    static void framesWithoutIdle(SurfaceViewRenderer r, long n) {
        // Polls every 20 ms for up to 5000 ms without running the main looper, so the counted
        // frames can't depend on main-thread work.
        long end = System.currentTimeMillis() + 5000;
        while (r.getFrameCount() < n && System.currentTimeMillis() < end) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
        assertTrue(r.getFrameCount() >= n);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, MainLooper.waitUntil(condition, 15000));
    }

    /** Connected: the remote stream full screen (not mirrored), the local camera in the shown pip (mirrored). */
    static void waitConnected(Activity a) {
        SurfaceViewRenderer full = renderer(a, R.id.remote_video), pip = renderer(a, R.id.preview);
        // Mirroring tells the local camera (mirrored) apart from the remote stream, so the check
        // proves which renderer shows which.
        waitFor("remote full screen, local in pip", () -> pip.isShown() && pip.isMirror() && !full.isMirror()
                && pip.getFrameCount() > 2 && full.getFrameCount() > 2);
    }

    /** What MeetingRoomV2 logged (its JSON), newest last, of the messages that hold key. */
    static List<JSONObject> logged(String key) {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MeetingRoomNew")) {
            // The "Library passed " prefix is stripped so the rest parses as JSON; messages not
            // starting with { or not holding the quoted key, e.g. "videoStats", are skipped.
            String msg = item.msg.replace("Library passed ", "");
            if (msg.startsWith("{") && msg.contains("\"" + key + "\"")) {
                try {
                    out.add(new JSONObject(msg));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return out;
    }

    /** The clients of the room the server has, as /control/status shows them. */
    static JSONArray serverClients(String room) {
        try {
            JSONObject rooms = new JSONObject(StandInServer.get("/control/status")).getJSONObject("rooms");
            // A missing room gives an empty array, so a length of 0 means the server holds no
            // client for it.
            return rooms.has(room) ? rooms.getJSONObject(room).getJSONArray("clients") : new JSONArray();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void joinShowsLocalVideoThenConnectsToTheServer() throws Exception {
        NativeLogin a = join(ROOM + "-join", "Ann");
        SurfaceViewRenderer full = renderer(a, R.id.remote_video);
        // Main looper not idled yet: authsuccess waits, the camera already fills the screen.
        framesWithoutIdle(full, 3);
        assertTrue(full.isMirror());
        assertFalse(a.findViewById(R.id.preview).isShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.meetin_page_include).getVisibility());

        waitConnected(a);
        assertNotNull(a.findViewById(R.id.preview).getBackground());
        // The room is new for this test, so its only client is at index 0.
        JSONObject me = serverClients(ROOM + "-join").getJSONObject(0);
        assertEquals("Ann", me.getString("name"));
        assertTrue("our candidates reached the server", me.getInt("iceReceived") > 0);
        waitFor("participant list", () -> logged("participants").size() > 0);
        int stats = logged("videoStats").size();
        // 2100 ms of looper time should bring about two reports at one a second; 1 to 3 allows for
        // timing slack.
        MainLooper.run(2100);
        int more = logged("videoStats").size() - stats;
        assertTrue("stats every second: " + more, more >= 1 && more <= 3);
        assertTrue(logged("videoStats").get(logged("videoStats").size() - 1)
                .getJSONObject("videoStats").getInt("outPacketSent") > 0);
    }

    static void assertIcon(int drawable, View button) {
        // Comparing ConstantState works because drawables loaded from the same resource share it
        // while being separate objects.
        assertEquals(button.getResources().getDrawable(drawable).getConstantState(), button.getBackground().getConstantState());
    }

    /** Audio packets sent, as the newest stats MeetingRoomV2 logged say. */
    static int audioSent() throws Exception {
        List<JSONObject> stats = logged("audioStats");
        return stats.get(stats.size() - 1).getJSONObject("audioStats").getInt("outPacketSent");
    }

    @Test
    public void micVideoAndPreviewTapActOnTheLocalMedia() throws Exception {
        NativeLogin a = join(ROOM + "-controls", "Ben");
        waitConnected(a);
        View mic = a.findViewById(R.id.bt_mic), video = a.findViewById(R.id.bt_video);
        SurfaceViewRenderer pip = renderer(a, R.id.preview), full = renderer(a, R.id.remote_video);
        mic.performClick();
        assertIcon(R.drawable.hd_icon_mic_mute, mic);
        // The 1200 ms run lets a report made after muting be logged before sampling; 2100 ms later
        // the count must be unchanged.
        MainLooper.run(1200);
        int muted = audioSent();
        MainLooper.run(2100);
        assertEquals("no audio sent while muted", muted, audioSent());
        mic.performClick();
        assertIcon(R.drawable.hd_icon_mic, mic);
        // muteMic must return false here; unMuteMic is then called directly, and the sent count
        // must rise above the muted one.
        assertFalse("mic disabled", room(a).webRTCInterface.muteMic());
        room(a).webRTCInterface.unMuteMic();
        waitFor("audio flows again", () -> {
            try {
                return audioSent() > muted;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        video.performClick();
        // The hd_icon_video icon marks video off; the pip is hidden while off.
        assertIcon(R.drawable.hd_icon_video, video);
        assertFalse(pip.isShown());
        MainLooper.run(300);
        // Sampled after 300 ms and compared after 600 ms more: local frames must stop while remote
        // frames keep coming.
        long local = pip.getFrameCount(), remote = full.getFrameCount();
        MainLooper.run(600);
        assertEquals("local video paused", local, pip.getFrameCount());
        assertTrue("remote video goes on", full.getFrameCount() > remote);
        video.performClick();
        assertIcon(R.drawable.hd_icon_video_active, video);
        assertTrue(pip.isShown());
        waitFor("local video resumed", () -> pip.getFrameCount() > local);

        // Tapping the pip switches the camera; the log line with front: false shows the switch
        // reached the back camera.
        pip.performClick();
        waitFor("camera switched to the back one", () -> ShadowLog.getLogsForTag("PeerConnectionClient").stream()
                .anyMatch(l -> l.msg.endsWith("Camera switched, front: false")));
    }

    @Test
    public void leaveAsksFirstEndsTheMeetingAndJoinsAgainAndServerEndcallEndsItToo() throws Exception {
        String r = ROOM + "-leave";
        NativeLogin a = join(r, "Cy");
        waitConnected(a);
        SurfaceViewRenderer pip = renderer(a, R.id.preview), full = renderer(a, R.id.remote_video);
        View login = a.findViewById(R.id.login_page_include);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is MODE_IN_COMMUNICATION during the meeting and must return to
        // MODE_NORMAL after each way of ending.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        a.findViewById(R.id.bt_leaveMeeting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Answering No closes the dialog and the meeting goes on: remote frames keep counting and
        // the login page stays hidden.
        dialog.findViewById(R.id.btNo).performClick();
        assertFalse(dialog.isShowing());
        long frames = full.getFrameCount();
        MainLooper.run(500);
        assertTrue("meeting goes on", full.getFrameCount() > frames && !login.isShown());

        a.findViewById(R.id.bt_leaveMeeting).performClick();
        // The same Dialog object is shown again on the second press.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bt_yes).performClick();
        // Yes returns to the login page, releases both renderers and removes the client from the
        // server.
        waitFor("login page, renderers released, server left", () -> login.isShown() && !dialog.isShowing()
                && !pip.isInitialized() && !full.isInitialized() && serverClients(r).length() == 0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        join(a, r, "Cy");
        waitConnected(a);
        assertFalse(login.isShown());
        // The server's endcall must end the meeting the same way the leave dialog does.
        StandInServer.get("/control/endcall?room=" + r);
        waitFor("server endcall ends it", () -> login.isShown() && !pip.isInitialized() && serverClients(r).length() == 0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void sharedContentIsShownUntilTheShareStops() throws Exception {
        String r = ROOM + "-content";
        NativeLogin a = join(r, "Flo");
        waitConnected(a);
        ImageView content = a.findViewById(R.id.contentView);
        SurfaceViewRenderer pip = renderer(a, R.id.preview), full = renderer(a, R.id.remote_video);
        StandInServer.get("/control/share?room=" + r);
        // While sharing, content takes the screen, the remote stream moves unmirrored into the
        // pip, and the activity asks for landscape.
        waitFor("content layout", () -> content.isShown() && !full.isShown() && pip.isShown() && !pip.isMirror()
                && a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        waitFor("a slide shown", () -> content.getDrawable() != null);

        // Content data naming a file that doesn't exist, fed straight to the socket event handler;
        // the shown slide must still change afterwards, so one failed slide doesn't stop the next.
        ContentData missing = Constants.GSON.fromJson("{publicip:'127.0.0.1:3030',confid:'none',filename:'missing.png'}", ContentData.class);
        room(a).webRTCInterface.getSocketEventHandler().onContentData(missing);
        Drawable before = content.getDrawable();
        waitFor("the next slide shown after a failed one", () -> content.getDrawable() != before);

        // After stopshare the connected layout returns, the content view is hidden and the
        // orientation goes back to SCREEN_ORIENTATION_FULL_USER.
        StandInServer.get("/control/stopshare?room=" + r);
        waitConnected(a);
        assertFalse(content.isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
    }
}
