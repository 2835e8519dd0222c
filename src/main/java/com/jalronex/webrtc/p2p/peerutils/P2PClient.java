/*
 * Holds one P2P participant's WebRTC objects. The local client needs
 * createPeerConnectionFactoryInternal first, then createVideoTrack and createAudioTrack. Each
 * remote client reaches those through media() and builds its own connection in
 * createPeerConnection. Offer, answer and remote description calls go to the connection with a
 * P2PSDPObserver, while connection callbacks go to a P2PObserver; both are given this client and
 * the params' events. Remote ICE candidates wait in a queue until the SDP observer drains it.
 */
package com.jalronex.webrtc.p2p.peerutils;

import com.jalronex.webrtc.mcu.peerconnection.PeerConnectionClient;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.P2PClientParams;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.jalronex.webrtc.params.AudioParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One participant of a P2P call. The local client (its params name no local client) owns the
 * factory, the capturer and the local tracks, and sends its video to its params' sink. A remote
 * client owns one PeerConnection, made on the local client's factory with the local tracks; its
 * remote video goes to its params' sink. The create and set calls run on the caller's thread (the
 * shared executor); the controls called from other threads are queued on that executor.
 */
public class P2PClient {
    private static final String TAG = P2PClient.class.getSimpleName();
    /**
     * Track and stream ids given to the local tracks and to addTrack.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";

    @Getter private final P2PClientParams params;

    @Getter private PeerConnectionFactory factory;
    @Getter private VideoTrack localVideoTrack;
    @Getter private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Whether the params' capturer is running: it starts true, createVideoTrack and
     * startVideoSource clear it, and stopCapture sets it.
     */
    private boolean videoCapturerStopped = true;

    @Getter private PeerConnection peerConnection;
    /**
     * Made anew in createPeerConnection and used for every offer, answer and remote description on
     * that connection.
     */
    @Getter private P2PSDPObserver p2PSDPObserver;
    /**
     * Set by createOffer and cleared by createAnswer.
     */
    @Getter private boolean initiator;
    /**
     * Set once by reportError; after that, create and set calls return early.
     */
    @Getter private boolean error;
    @Getter @Setter private boolean hasOffer;
    @Getter @Setter private boolean hasAnswer;
    /**
     * Remote candidates wait here until the remote description is set; P2PSDPObserver then adds
     * them and sets the list to null, after which candidates go straight to the connection.
     */
    @Getter @Setter private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();

    /**
     * The call's parameters are the same for every client; a client works from its own params.
     */
    public P2PClient(P2PParameters parameters, P2PClientParams params) {
        this.params = params;
    }

    /**
     * The client holding the factory and the local tracks.
     */
    private P2PClient media() {
        // A remote client's params name the local client, while the local client's do not, so the
        // local client returns itself.
        return params.getLocalClient() != null ? params.getLocalClient() : this;
    }

    /**
     * True only when the audio codec setting equals AudioParams.AUDIO_CODEC_ISAC; false when there
     * are no pcp settings.
     */
    public boolean isPreferIsac() {
        return params.getPcp() != null && AudioParams.AUDIO_CODEC_ISAC.equals(params.getPcp().getAudioCodec());
    }

    public boolean isVideoCallEnabled() {
        // Needs both the video setting and a local video track on the media client, so a video
        // call without a camera asks to receive no video.
        return params.getPcp() != null && params.getPcp().isVideoCallEnabled() && media().localVideoTrack != null;
    }

    /**
     * Uses the shared factory builder, which also initializes WebRTC with the params' context,
     * tracing and FlexFEC settings.
     */
    public void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
        factory = PeerConnectionClient.createFactory(params.getContext(), params.getEglBase(), params.getPcp(), options);
    }

    /**
     * Starts the capturer at the params' preview size and sends the local video to the params' sink.
     */
    public VideoTrack createVideoTrack(VideoCapturer capturer) {
        // Returns null without a factory, so createPeerConnectionFactoryInternal has to run first.
        if (factory == null || capturer == null) {
            WebRTCInterface.printConsolError(TAG, "createVideoTrack: no factory or no camera");
            return null;
        }
        // The params' EglBase is dereferenced here, so the params need to carry one.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", params.getEglBase().getEglBaseContext());
        videoSource = factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(surfaceTextureHelper, params.getContext(), videoSource.getCapturerObserver());
        // Capture uses the params' size and frame rate, the same values startVideoSource uses when
        // it restarts.
        capturer.startCapture(params.getVideoWidth(), params.getVideoHeight(), params.getFrameRate());
        videoCapturerStopped = false;
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        // Every captured frame also goes to the params' preview sink.
        localVideoTrack.addSink(params.getVideosink());
        return localVideoTrack;
    }

    /**
     * Needs the factory from createPeerConnectionFactoryInternal; the track starts enabled.
     */
    public AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    /**
     * The connection of a remote client, sending the local client's tracks.
     */
    public void createPeerConnection() {
        // Takes the local client's factory and tracks at this moment, so tracks made later are not
        // added to this connection.
        P2PClient local = media();
        // Sets no TCP candidate policy or key type, leaving those at RTCConfiguration's defaults;
        // DTLS-SRTP is always on.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(params.getIceServers());
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Both observers receive this client and the params' events, so their callbacks can tell
        // which participant they concern.
        p2PSDPObserver = new P2PSDPObserver(params.getP2PEvents(), this);
        peerConnection = local.factory.createPeerConnection(rtcConfig, new P2PObserver(params.getP2PEvents(), this));
        List<String> streamIds = Collections.singletonList(STREAM_ID);
        if (local.localVideoTrack != null) peerConnection.addTrack(local.localVideoTrack, streamIds);
        if (local.localAudioTrack != null) peerConnection.addTrack(local.localAudioTrack, streamIds);
        WebRTCInterface.printConsolMessage(TAG, "Peer connection created for " + params.getClientID());
    }

    /**
     * Built fresh for each offer or answer, so the video flag reflects the local track at that
     * moment.
     */
    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(isVideoCallEnabled())));
        return constraints;
    }

    /**
     * Marks this client as initiator; the created offer arrives in p2PSDPObserver.
     */
    public void createOffer() {
        if (peerConnection == null || error) return;
        initiator = true;
        peerConnection.createOffer(p2PSDPObserver, sdpConstraints());
    }

    public void createAnswer() {
        if (peerConnection == null || error) return;
        initiator = false;
        peerConnection.createAnswer(p2PSDPObserver, sdpConstraints());
    }

    /**
     * Ignored before createPeerConnection or after an error; the result arrives in p2PSDPObserver.
     */
    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection == null || error) return;
        peerConnection.setRemoteDescription(p2PSDPObserver, sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        // Queued on the executor, so it runs in order with the create and set calls made there.
        params.getExecutor().execute(() -> {
            // While the queue exists the candidate waits in it; once the queue is null the
            // candidate is added only to a connection that is live and has no error.
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else if (peerConnection != null && !error) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    /**
     * Reports the first error only; the client then ignores create and set calls.
     */
    public void reportError(String description) {
        // Every call is logged, but the events hear only this client's first error, with the
        // client passed along.
        WebRTCInterface.printConsolError(TAG, "Peer connection error: " + description);
        if (!error) {
            error = true;
            params.getP2PEvents().onPeerConnectionError(description, this);
        }
    }

    /**
     * Acts on this client's own track field, which is set only on a client that ran
     * createAudioTrack.
     */
    public void setAudioEnabled(boolean enable) {
        params.getExecutor().execute(() -> {
            if (localAudioTrack != null) localAudioTrack.setEnabled(enable);
        });
    }

    /**
     * Acts on this client's own track field, which is set only on a client that ran
     * createVideoTrack.
     */
    public void setVideoEnabled(boolean enable) {
        params.getExecutor().execute(() -> {
            if (localVideoTrack != null) localVideoTrack.setEnabled(enable);
        });
    }

    public void startVideoSource() {
        params.getExecutor().execute(() -> {
            // Restarts the params' capturer only while it is marked stopped, at the params' size
            // and rate.
            if (params.getCapturer() != null && videoCapturerStopped) {
                params.getCapturer().startCapture(params.getVideoWidth(), params.getVideoHeight(), params.getFrameRate());
                videoCapturerStopped = false;
            }
        });
    }

    public void stopVideoSource() {
        params.getExecutor().execute(this::stopCapture);
    }

    /**
     * Shared by stopVideoSource and close; the flag makes a second stop do nothing, and an
     * interrupt is rethrown as an unchecked exception.
     */
    private void stopCapture() {
        if (params.getCapturer() != null && !videoCapturerStopped) {
            try {
                params.getCapturer().stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturerStopped = true;
        }
    }

    public void switchCamera() {
        params.getExecutor().execute(() -> {
            // The switch is given no handler, so its outcome is not reported.
            if (params.getCapturer() instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) params.getCapturer()).switchCamera(null);
            } else {
                WebRTCInterface.printConsolError(TAG, "Will not switch camera, video capturer is not a camera");
            }
        });
    }

    /**
     * Closes this client's connection on the caller's thread; the local client (local true) also
     * stops the camera and frees the sources and the factory.
     */
    public void close(boolean local) {
        // Drops the connection after disposing it, so later create and set calls return early.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // Only the local client releases media: it stops capture before disposing the capturer,
        // then the sources and helper, and the factory last.
        if (local) {
            stopCapture();
            if (params.getCapturer() != null) params.getCapturer().dispose();
            if (videoSource != null) videoSource.dispose();
            if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
            if (audioSource != null) audioSource.dispose();
            if (factory != null) factory.dispose();
            videoSource = null;
            surfaceTextureHelper = null;
            audioSource = null;
            factory = null;
        }
        WebRTCInterface.printConsolMessage(TAG, "Closed " + params.getClientID());
    }
}
