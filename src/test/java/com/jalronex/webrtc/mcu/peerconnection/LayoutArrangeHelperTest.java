/*
 * Drives LayoutArrangeHelper through client counts 0 to 3 using the views of the NativeLogin
 * activity. After each updateLayout call it pushes one frame into the local sink and one into the
 * remote sink to see which renderer draws each. It also records which of the pip, content and
 * fullscreen views are visible and whether pip has a border. The helper was given the clients list
 * itself, so the test changes the layout by adding to or clearing that same list before the next
 * updateLayout.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;

import com.torronix.NativeLogin;
import com.torronix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/** Where local and remote video go, and what is shown, for each count of clients. */
@RunWith(RobolectricTestRunner.class)
public class LayoutArrangeHelperTest {

    @Test
    public void layoutFollowsTheClientCount() {
        NativeLogin a = Robolectric.buildActivity(NativeLogin.class).setup().get();
        SurfaceViewRenderer pip = a.findViewById(R.id.preview), full = a.findViewById(R.id.remote_video);
        ImageView content = a.findViewById(R.id.contentView);
        WebRTCParameters p = new WebRTCParameters();
        p.setContext(a);
        p.setPipRender(pip);
        p.setFullscreenRender(full);
        p.setContentViewer(content);
        p.setVideoBorder(R.drawable.border);
        PeerConnection pc = new PeerConnection(p);
        List<PeerConnectionClient> clients = new ArrayList<>();
        LayoutArrangeHelper helper = new LayoutArrangeHelper(pc, p, clients);
        // Both renderers are initialised before any frame is delivered, so a frame routed to
        // either one raises its frame count.
        pip.init(null, null);
        full.init(null, null);
        // count: where a local frame goes, where a remote frame goes, pip / full / content shown
        String[] expected = {"full pip ..V", "full pip ..V", "pip full V.V", "- pip VV."};
        // Example: at count 2 the expected "pip full V.V" means the local frame is drawn by pip,
        // the remote one by full, and pip and full are shown with content hidden; at count 3 "-
        // pip VV." means local frames go nowhere, remote ones go to pip, and content is shown in
        // place of full.
        for (int count = 0; count < expected.length; count++) {
            helper.updateLayout();
            String local = deliver(pc.getLocalProxyVideoSink(), pip, full);
            String remote = deliver(pc.getRemoteProxyRenderer(), pip, full);
            String shown = (pip.getVisibility() == View.VISIBLE ? "V" : ".") + (content.getVisibility() == View.VISIBLE ? "V" : ".")
                    + (full.getVisibility() == View.VISIBLE ? "V" : ".");
            assertEquals("clients: " + count, expected[count], local + " " + remote + " " + shown);
            // pip carries a background (the border drawable) from two clients on, and none at zero
            // or one.
            assertEquals("border", count >= 2, pip.getBackground() != null);
            // The client added here only takes effect at the next updateLayout in the loop.
            clients.add(new PeerConnectionClient());
        }
        // From one client straight to three (content at once, or after a hidden pip): pip shown.
        clients.subList(1, 4).clear();
        helper.updateLayout();
        clients.add(new PeerConnectionClient());
        clients.add(new PeerConnectionClient());
        helper.updateLayout();
        assertEquals(View.VISIBLE, pip.getVisibility());
    }

    /**
     * Returns which renderer took one 4x4 frame from the sink by comparing frame counts before and
     * after onFrame. pip is checked first, and "-" means neither count rose; the count must
     * therefore rise before onFrame returns.
     */
    private static String deliver(ProxyVideoSink sink, SurfaceViewRenderer pip, SurfaceViewRenderer full) {
        long p = pip.getFrameCount(), f = full.getFrameCount();
        sink.onFrame(new VideoFrame(JavaI420Buffer.allocate(4, 4), 0, 0));
        return pip.getFrameCount() > p ? "pip" : full.getFrameCount() > f ? "full" : "-";
    }
}
