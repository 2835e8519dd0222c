/*
 * Receives PeerConnection callbacks for one P2PClient and forwards the ones that matter to the
 * P2PEvents handler. Callbacks for ICE candidates, candidate removal and connection state are
 * re-posted to the client's executor before the handler or client is touched. The other callbacks
 * only log, except that remote video tracks are wired to the client's video sink as they are
 * added.
 */
package com.jalronex.webrtc.p2p.peerutils;

import android.util.Log;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.utils.Constants;

import java.util.concurrent.Executor;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

public class P2PObserver implements PeerConnection.Observer {

    P2PClient p2PClient = null;

    P2PEvents p2PEventHandler = null;

    private String TAG = P2PObserver.class.getSimpleName();

    private Executor executor = null;

    /**
     * The executor comes from the client's parameters, so the client must already have its
     * parameters when the observer is built.
     */
    protected P2PObserver(P2PEvents handler, P2PClient client) {
        p2PClient = client;
        p2PEventHandler = handler;
        executor = client.getParams().getExecutor();
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        WebRTCInterface.printConsolMessage(TAG, "onSignalingChange");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        WebRTCInterface.printConsolMessage(TAG, "onIceConnectionChange");
        // Only CONNECTED, DISCONNECTED and FAILED have an effect, and other states such as
        // CHECKING, COMPLETED or CLOSED are only logged. FAILED goes to the client's reportError
        // rather than straight to the handler.
        executor.execute(() -> {
            Log.d(TAG, "IceConnectionState: " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                p2PEventHandler.onIceConnected(p2PClient);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                p2PEventHandler.onIceDisconnected(p2PClient);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                p2PClient.reportError("ICE connection failed.");
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        WebRTCInterface.printConsolMessage(TAG, "onIceConnectionReceivingChange");

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        WebRTCInterface.printConsolMessage(TAG, "onIceGatheringChange");

    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidate");
        // Each locally gathered candidate is handed to the handler, together with its client, to
        // be sent to that peer.
        executor.execute(() -> {
            p2PEventHandler.onIceCandidate(candidate, p2PClient);
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        WebRTCInterface.printConsolMessage(TAG, "onIceCandidatesRemoved");
        // The removed candidates array is passed on as received, on the executor like the other
        // ICE events.
        executor.execute(() -> {
            p2PEventHandler.onIceCandidatesRemoved(iceCandidates, p2PClient);
        });
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        WebRTCInterface.printConsolMessage(TAG, "onAddStream");

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        WebRTCInterface.printConsolMessage(TAG, "onRemoveStream");

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        WebRTCInterface.printConsolMessage(TAG, "onDataChannel");

    }

    @Override
    public void onRenegotiationNeeded() {
        WebRTCInterface.printConsolMessage(TAG, "onRenegotiationNeeded");

    }

    /**
     * A remote video track goes to the client's video sink, which the layout points at a renderer.
     */
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        WebRTCInterface.printConsolMessage(TAG, "onAddTrack \n Media Streams " + Constants.GSON.toJson(mediaStreams) +
                " \n RtpReceiver " + Constants.GSON.toJson(rtpReceiver));
        // Audio and other non-video tracks are not touched here.
        if (rtpReceiver.track() instanceof VideoTrack)
            ((VideoTrack) rtpReceiver.track()).addSink(p2PClient.getParams().getVideosink());
    }
}
