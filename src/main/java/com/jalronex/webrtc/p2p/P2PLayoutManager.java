/*
 * Binds each client's ProxyVideoSink to a SurfaceViewRenderer and switches the screen layout
 * according to the number of clients. The client map is held by reference, so counts reflect
 * whatever the owner has added or removed. arrangeVideos runs on the parameters' executor: it
 * clears every sink, puts the local client on renderer 0 and the others on renderers 1 onward,
 * then applies a constraint set on the UI thread. arrangeVideos_list instead uses per-count
 * renderer lists and visibility groups, and runs on the caller's thread.
 */
package com.jalronex.webrtc.p2p;

import android.app.Activity;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.View;

import androidx.constraintlayout.widget.Group;

import com.jalronex.webrtc.R;
import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.webrtc.SurfaceViewRenderer;

public class P2PLayoutManager {
    private static String TAG = P2PLayoutManager.class.getSimpleName();
    /**
     * Keyed by client id. The local client is expected under the parameters' call id.
     */
    private HashMap<String, P2PClient> clientHashMap = null;
    P2PParameters parameters = null;
    private Activity activity = null;
    /**
     * Keyed by the client count written as a decimal string, "1" to "4", each holding that
     * layout's renderers.
     */
    private HashMap<String, List<SurfaceViewRenderer>> rendersMap;
    private boolean initialState = true;
    private Executor executor = null;

    protected P2PLayoutManager(HashMap<String, P2PClient> clientHashMap, P2PParameters parameters) {
        this.clientHashMap = clientHashMap;
        this.parameters = parameters;
        activity = (Activity) parameters.getContext();
        this.rendersMap = parameters.getRendersMap();
        WebRTCInterface.printConsolMessage(TAG, "Layout initlization ... done !");
    }

    /**
     * Remote clients take renderers in HashMap iteration order, which is not insertion order, so
     * their positions can change between calls. For example, 3 clients put the local client on
     * renderer 0 and the two remotes on renderers 1 and 2, then apply constraint set index 2.
     */
    public void arrangeVideos() {
        parameters.getExecutor().execute(() -> {
            List<SurfaceViewRenderer> renderList = this.parameters.getRendererList();
            int clientCount = this.clientHashMap.size();
            // The capped count only chooses the constraint set. The loop below still visits every
            // client.
            if (Constants.MAX_CLIENTS < clientCount) {
                WebRTCInterface.printConsolMessage(TAG, "Maximum clients reached !");
                clientCount = Constants.MAX_CLIENTS;
            }
            // Clearing all targets first means clients left without a surface stop drawing instead
            // of keeping an old renderer.
            resetVideo();
            int rendererIndex = 1;
            P2PClient p2PClient;
            ProxyVideoSink sink;
            P2PClient localClient = this.clientHashMap.get(this.parameters.getCallId());
            ProxyVideoSink localSink = localClient.getParams().getVideosink();
            localSink.setTarget(renderList.get(0));
            for (Map.Entry<String, P2PClient> entry : clientHashMap.entrySet()) {
                if (!entry.getKey().equals(this.parameters.getCallId())) {
                    p2PClient = this.clientHashMap.get(entry.getKey());

                    if (p2PClient != null) {
                        sink = p2PClient.getParams().getVideosink();

                        // Extra clients are skipped with their target still null, and one error is
                        // logged per skipped client.
                        if (rendererIndex >= renderList.size()) {
                            WebRTCInterface.printConsolError(TAG, " No more surfaces to draw Client Count is :" + clientHashMap.size());
                            continue;
                        }
                        sink.setTarget(renderList.get(rendererIndex));
                        rendererIndex++;
                    } else {
                        WebRTCInterface.printConsolError(TAG, "p2PClient is null");
                    }
                }
            }
            updateLayout(clientCount);
        });

    }

    private void resetVideo() {
        ProxyVideoSink sink;
        P2PClient p2PClient;
        for (Map.Entry<String, P2PClient> entry : clientHashMap.entrySet()) {
            p2PClient = this.clientHashMap.get(entry.getKey());
            if (p2PClient != null) {
                sink = p2PClient.getParams().getVideosink();
                sink.setTarget(null);
            }
        }
    }

    /**
     * Runs on the UI thread because it changes views. The constraint set index is the count minus
     * one, so 1 client uses set 0. The transition call is guarded to API 19 (KITKAT) and above.
     */
    private void updateLayout(int clientCount) {

        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(this.parameters.getParentView());
            }
            this.parameters.getConstraintSets().get((clientCount - 1)).applyTo(this.parameters.getParentView());
            // The local renderer gets a border only when it shares the screen. Resource 0 clears
            // the background when the local client is alone.
            if (clientCount > 1) {
                this.parameters.getRendererList().get(0).setBackgroundResource(R.drawable.border);

            } else {
                this.parameters.getRendererList().get(0).setBackgroundResource(0);
            }

        });

    }

    /**
     * Shows only the group at index clientCount - 1 and hides all others. For example, with 3
     * clients only the group at index 2 stays visible.
     */
    private void hideLayers(List<Group> groups, int clientCount) {
        activity.runOnUiThread(() -> {
            int i = 0;
            for (Group g : groups) {
                if (i == clientCount - 1) {
                    g.setVisibility(View.VISIBLE);
                } else {
                    g.setVisibility(View.GONE);
                }
                i++;
            }
        });
    }

    /**
     * Counts 2 to 4 share one path that reads the renderer list for that count, for example "3". A
     * count of 1 binds only the local client. Any other count only logs, leaving every sink
     * detached by resetVideo.
     */
    public void arrangeVideos_list() {
        resetVideo();
        P2PClient p2PClient;
        ProxyVideoSink sink;
        int clientCount = this.clientHashMap.size();
        hideLayers(this.parameters.getGroups(), clientCount);
        int rendererIndex = 1;/// as at 0 is allocated to own camera
        switch (clientCount) {
            case 4:
            case 3:
            case 2:
                // Number-to-string concatenation builds the key, so 4 clients look up "4".
                List<SurfaceViewRenderer> renderList = rendersMap.get((clientCount + ""));
                SurfaceViewRenderer localRenderer = renderList.get(0);


                P2PClient localClient = this.clientHashMap.get(this.parameters.getCallId());
                ProxyVideoSink localSink = localClient.getParams().getVideosink();
                localSink.setTarget(localRenderer);

                for (Map.Entry<String, P2PClient> entry : clientHashMap.entrySet()) {
                    if (!entry.getKey().equals(this.parameters.getCallId())) {
                        p2PClient = this.clientHashMap.get(entry.getKey());
                        sink = p2PClient.getParams().getVideosink();
                        if (rendererIndex >= renderList.size()) {
                            WebRTCInterface.printConsolError(TAG, " No more surfaces to draw");
                            continue;
                        }
                        sink.setTarget(renderList.get(rendererIndex));
                        rendererIndex++;
                    }
                }
                break;
            case 1:
                SurfaceViewRenderer surface = rendersMap.get(("1")).get(0);
                P2PClient client = this.clientHashMap.get(this.parameters.getCallId());
                ProxyVideoSink sinker = client.getParams().getVideosink();
                sinker.setTarget(surface);
                break;
            default:
                WebRTCInterface.printConsolError(TAG, "no default count arrangeVideosInList ");
                break;
        }

    }
}
