/*
 * Handles the SDP creation and set results for one P2PClient. A created description is edited for
 * codec preference, stored once as localSdp and applied as the local description on the executor.
 * onSetSuccess covers both the local and the remote set, telling them apart by the client's role
 * and by which descriptions the connection holds. From that it decides whether to send localSdp
 * through the handler and whether to apply queued remote candidates, and failures become
 * reportError calls on the executor.
 */
package com.jalronex.webrtc.p2p.peerutils;

import androidx.annotation.Nullable;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.observers.SDPModifiers;

import java.util.concurrent.Executor;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class P2PSDPObserver implements SdpObserver {

    private String TAG = P2PSDPObserver.class.getSimpleName();

    /**
     * Set at most once per observer: a second successful create is reported as an error and
     * discarded, so one observer serves a single offer or answer.
     */
    @Nullable
    private SessionDescription localSdp;

    P2PClient p2PClient = null;

    P2PEvents p2PEventHandler = null;

    private Executor executor = null;

    protected P2PSDPObserver(P2PEvents handler, P2PClient client) {
        this.p2PClient = client;
        p2PEventHandler = handler;
        executor = client.getParams().getExecutor();
    }


    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        WebRTCInterface.printConsolMessage(TAG, "SessionDescription onCreateSuccess");
        if (localSdp != null) {
            p2PEventHandler.onPeerConnectionError("Multiple SDP create.",p2PClient);
            WebRTCInterface.printConsolError(TAG, "Multiple SDP create.");

            return;
        }
        String sdpDescription = sdp.description;
        // The codec edits run before storing, so the SDP that is applied locally and later sent by
        // onLocalDescription is the edited one.
        if (p2PClient.isPreferIsac()) {
            sdpDescription = SDPModifiers.preferCodec(sdpDescription, "ISAC", true);
        }
        if (p2PClient.isVideoCallEnabled()) {
            sdpDescription = SDPModifiers.preferCodec(sdpDescription,
                    SDPModifiers.getSdpVideoCodecName(p2PClient.getParams().getPcp()), false);
        }
        final SessionDescription newSdp = new SessionDescription(sdp.type, sdpDescription);
        // Stored before the asynchronous set so that onSetSuccess can send it.
        localSdp = newSdp;
        executor.execute(() -> {
            final PeerConnection peerConnection = p2PClient.getPeerConnection();
            // A client that has no connection or has already reported an error skips the set, and
            // nothing is sent afterwards.
            if (peerConnection == null || p2PClient.isError()) {
                return;
            }
            WebRTCInterface.printConsolMessage(TAG, "Set local SDP from " + newSdp.type);
            peerConnection.setLocalDescription(p2PClient.getP2PSDPObserver(), newSdp);
        });
    }

    @Override
    public void onSetSuccess() {
        WebRTCInterface.printConsolMessage(TAG, "SessionDescription onSetSuccess");
        executor.execute(() -> {
            final PeerConnection peerConnection = p2PClient.getPeerConnection();
            if (peerConnection == null || p2PClient.isError()) {
                WebRTCInterface.printConsolMessage(TAG, "Peer SDP set error");
                return;
            }

            if (p2PClient.isInitiator()) {
                // For offering peer connection we first create offer and set
                // local SDP, then after receiving answer set remote SDP.
                if (peerConnection.getRemoteDescription() == null) {
                    // We've just set our local SDP so time to send it.
                    WebRTCInterface.printConsolMessage(TAG, "Local SDP set succesfully");
                    p2PEventHandler.onLocalDescription(localSdp,p2PClient);
                } else {
                    // We've just set remote description, so drain remote
                    // and send local ICE candidates.
                    WebRTCInterface.printConsolMessage(TAG, "Remote SDP set succesfully");
                    drainCandidates(peerConnection);
                }
            } else {
                // For answering peer connection we set remote SDP and then
                // create answer and set local SDP.
                if (peerConnection.getLocalDescription() != null) {
                    // We've just set our local SDP so time to send it, drain
                    // remote and send local ICE candidates.
                    WebRTCInterface.printConsolMessage(TAG, "Local SDP set succesfully");
                    p2PEventHandler.onLocalDescription(localSdp,p2PClient);
                    // Candidates are drained only after the local answer is set, so both
                    // descriptions are in place when they are added.
                    drainCandidates(peerConnection);
                } else {
                    // On the answering side after the remote offer is set, nothing is sent here,
                    // because answer creation is started by the caller, as in
                    // P2PCommunicationManager.
                    WebRTCInterface.printConsolMessage(TAG, "Remote SDP set succesfully");
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {
        WebRTCInterface.printConsolError(TAG, "SessionDescription onCreateFailure");
        // Errors are reported on the executor, like the other client updates.
        executor.execute(() -> p2PClient.reportError("createSDP error: " + error));

    }

    @Override
    public void onSetFailure(String error) {
        WebRTCInterface.printConsolError(TAG, "SessionDescription onSetFailure");
        executor.execute(() -> p2PClient.reportError("setSDP error: " + error));

    }

    /**
     * Adds each queued remote candidate and then sets the queue to null, so a second call does
     * nothing; a null queue is simply skipped.
     */
    private void drainCandidates(PeerConnection peerConnection) {
        if (p2PClient.getQueuedRemoteCandidates() != null) {
            WebRTCInterface.printConsolMessage(TAG,"Add " + p2PClient.getQueuedRemoteCandidates().size() + " remote candidates");
            for (IceCandidate candidate : p2PClient.getQueuedRemoteCandidates()) {
                peerConnection.addIceCandidate(candidate);
            }
            p2PClient.setQueuedRemoteCandidates(null);
        }
    }


}
