/*
 * Robolectric tests that drive TSTInterfaceMCU through its public API and, through call, its
 * private methods by reflection. call builds a fresh TSTInterfaceMCU(activity) each time, so those
 * checks can lean only on static state such as mCallDetails. MainLooper.waitUntil and run pump the
 * main looper so posted work, such as camera frames and callbacks, has run before an assertion.
 */
package com.jalronex.webrtc;

import static com.torronix.testing.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.CandidateData;
import com.jalronex.webrtc.json.WebrtcStats;
import com.jalronex.webrtc.utils.PercentFrameLayout;
import com.torronix.testing.MainLooper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

/** TSTInterfaceMCU's preview, and the rules its meeting reports and answers rest on. */
@RunWith(RobolectricTestRunner.class)
public class TSTInterfaceMCUTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * getDeclaredMethod needs the exact parameter types, hence the Class arrays; setAccessible
     * opens private methods, and an exception they throw reaches the test wrapped in
     * InvocationTargetException.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = TSTInterfaceMCU.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(new TSTInterfaceMCU(activity), args);
    }

    /** The constructor's slots as MeetingRoom fills them, with its views made here. */
    private Object[] slots() {
        // Index 2 is the meeting's local renderer, 9 to 11 are the optional slots, and 13 is the
        // CallDetails that becomes the static mCallDetails.
        return new Object[] {activity, "http://127.0.0.1:3030", new SurfaceViewRenderer(activity), new PercentFrameLayout(activity),
                new SurfaceViewRenderer(activity), new PercentFrameLayout(activity), new RelativeLayout(activity), true, null, 1, 64,
                new PercentFrameLayout(activity), new LinkedList<>(), new CallDetails("c", "u")};
    }

    /** After a preview is stopped, the meeting's own local renderer is there for the meeting. */
    @Test
    public void previewShowsCameraFramesUntilStopped() {
        PercentFrameLayout layout = new PercentFrameLayout(activity);
        SurfaceViewRenderer template = new SurfaceViewRenderer(activity);
        template.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Object[] slots = slots();
        TSTInterfaceMCU meeting = new TSTInterfaceMCU(slots);
        meeting.ShowPreview(activity, template, layout, 0, 0, 30, 0);
        SurfaceViewRenderer shown = (SurfaceViewRenderer) layout.getChildAt(0);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Waits up to 3000 ms for more than three frames, showing the camera reaches the shown
        // renderer.
        assertTrue(waitUntil(() -> shown.getFrameCount() > 3, 3000));

        meeting.StopPreview();
        // The count must not move over 300 ms of looper time after StopPreview, so the camera
        // really stopped rather than only the view being hidden.
        long frames = shown.getFrameCount();
        MainLooper.run(300);
        assertEquals(frames, shown.getFrameCount());
        assertEquals(0, layout.getChildCount());
        assertEquals(View.INVISIBLE, layout.getVisibility());
        // The preview drew into a renderer made from the template; the constructor's slot 2 stays
        // the meeting's own.
        assertSame(slots[2], meeting.mLocalRenderer);
        // Must succeed on the renderer the preview left free.
        meeting.initRenders();
    }

    /** Null optional slots take their defaults; a server candidate before any connection is dropped. */
    @Test
    public void nullOptionalSlotsAndEarlyCandidateAreHarmless() {
        Object[] slots = slots();
        slots[9] = slots[10] = slots[11] = null;
        TSTInterfaceMCU meeting = new TSTInterfaceMCU(slots);
        // Static, so the value is shared by every instance and outlives this test; the
        // modifyAnswer test therefore sets it itself.
        assertSame(slots[13], TSTInterfaceMCU.mCallDetails);
        meeting.onRemoteCandidate(new CandidateData());
        // Runs any posted work; the test passes as long as nothing throws.
        MainLooper.run(50);
    }

    /** A codec entry that the map holds after the rtp entry naming it still gives the codec. */
    @Test
    public void statsFindCodecsListedAfterTheirRtpEntries() throws Exception {
        // LinkedHashMap keeps insertion order, so the rtp entry is read before the codec it names.
        Map<String, RTCStats> map = new LinkedHashMap<>();
        map.put("IV", new RTCStats(0, "inbound-rtp", "IV", Map.of("mediaType", "video", "codecId", "CV",
                "packetsReceived", 200L, "packetsLost", 5L, "bytesReceived", 1000L)));
        map.put("CV", new RTCStats(0, "codec", "CV", Map.of("mimeType", "video/VP8")));
        WebrtcStats stats = (WebrtcStats) call("parseWebRTCStats", new Class<?>[] {RTCStatsReport.class}, new RTCStatsReport(1, map));
        // 5 lost of 200 received is 5 / 200 = 2.5%, and the mime type video/VP8 yields the codec
        // VP8.
        assertEquals("VP8 2.5%", stats.getVideoStats().getInCodec() + " " + stats.getVideoStats().getInPercentageLost());
    }

    /** An answer's own b=AS becomes the meeting's; without 16 kHz the Opus line stays. */
    @Test
    public void modifyAnswerReplacesBandwidthAndKeepsOpusWithout16kHz() throws Exception {
        TSTInterfaceMCU.mCallDetails = new CallDetails("c", "u");
        TSTInterfaceMCU.mCallDetails.setEnable16khz(false);
        String sdp = "v=0\r\nm=audio 9 RTP 111\r\na=mid:audio\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "m=video 9 RTP 96\r\na=mid:video\r\nb=AS:2000";
        // Only the b=AS line changes, to 512 with a trailing CRLF the input lacked; the fmtp line
        // for payload 111 stays as it was.
        assertEquals(sdp.replace("b=AS:2000", "b=AS:512\r\n"), call("modifyAnswer", new Class<?>[] {String.class}, sdp));
    }

    @Test
    public void percentageLostHasOneDecimal() throws Exception {
        Class<?>[] ints = {int.class, int.class};
        // Lost over received times 100, with one decimal: 3 of 200 is 1.5%, and zero received
        // gives 0.0% instead of a division by zero.
        assertEquals("1.5%", call("calculatePercentageLost", ints, 200, 3));
        assertEquals("2.0%", call("calculatePercentageLost", ints, 100, 2));
        assertEquals("0.0%", call("calculatePercentageLost", ints, 0, 3));
        assertEquals("0.0%", call("calculatePercentageLost", ints, 100, 0));
    }
}
