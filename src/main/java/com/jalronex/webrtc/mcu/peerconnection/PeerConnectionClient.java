/*
 * Runs one WebRTC peer of a meeting: the local client builds the factory, camera capture and local
 * tracks, and each remote client copies them into its own PeerConnection. Each public call queues
 * a task, so createPeerConnection has to be called before createOffer or createAnswer, or those
 * tasks find no connection and do nothing. The inner PCObserver and SDPObserver take WebRTC
 * callbacks. They rewrite and set the local SDP, route remote video to the sinks and pass results
 * on to PeerConnectionEvents. The first error sets isError, and most later tasks then do nothing.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.content.Context;

import com.jalronex.webrtc.mcu.peerconnection.events.PeerConnectionEvents;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;
import com.jalronex.webrtc.mcu.peerconnection.observers.SDPModifiers;
import com.jalronex.webrtc.params.SignalingParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.Setter;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One WebRTC client. The local client (no localPeer) owns the factory, the capturer and the local
 * tracks; a remote client borrows them from its local client and owns a PeerConnection. All work
 * runs on the shared single-thread executor, so calls keep the order they were made in.
 */
public class PeerConnectionClient {
  private static final String TAG = "PeerConnectionClient";
  /**
   * Track and stream ids for the local tracks and addTrack; every client uses the same ones.
   */
  private static final String VIDEO_TRACK_ID = "ARDAMSv0";
  private static final String AUDIO_TRACK_ID = "ARDAMSa0";
  private static final String STREAM_ID = "ARDAMS";

  /**
   * Static, so the tasks of the local client and all remote clients run one at a time in the order
   * they were submitted.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private Context context;
  private EglBase eglBase;
  private PeerConnectionEvents events;
  private PeerConnectionParameters peerConnectionParameters;
  /**
   * Null for the local client. For a remote client it is the client whose factory and tracks
   * createPeerConnection copies, and whose media close releases.
   */
  private PeerConnectionClient localPeer;

  private PeerConnectionFactory factory;
  private PeerConnection peerConnection;
  private SurfaceTextureHelper surfaceTextureHelper;
  private VideoSource videoSource;
  private AudioSource audioSource;
  /**
   * localVideoTrack is made by the local client or copied from localPeer. remoteVideoTrack is the
   * last remote track routed to remoteSinks, kept so the same track is not routed twice.
   */
  private VideoTrack localVideoTrack, remoteVideoTrack;
  private AudioTrack localAudioTrack;
  /**
   * Replaced by the caller's list in createPeerConnection; each remote video track gets every sink
   * in it.
   */
  private List<VideoSink> remoteSinks = new ArrayList<>();
  /**
   * Null until createPeerConnection sets an empty list. drainCandidates adds the queued candidates
   * and sets it back to null, after which addRemoteIceCandidate adds candidates directly.
   */
  private List<IceCandidate> queuedRemoteCandidates;
  private MediaConstraints sdpMediaConstraints;
  /**
   * The description last passed to setLocalDescription; onSetSuccess hands it to
   * onLocalDescription.
   */
  private SessionDescription localSdp;
  /**
   * Daemon timer started by enableStatsEvents; null while stats are off.
   */
  private Timer statsTimer;
  /**
   * isInitiator is true only after createOffer, and onSetSuccess uses it to decide when the local
   * description is ready to send. isError blocks further work after the first error.
   */
  private boolean isInitiator, isError, videoCapturerStopped;
  /**
   * Wanted enabled state of the local tracks, kept even while no track exists, so a track made
   * later starts in this state.
   */
  private volatile boolean renderVideo = true, enableAudio = true;

  /**
   * When set, this sink gets the local video in createVideoTrack.
   */
  @Setter private VideoSink localRender;
  /**
   * Capture size and rate for createVideoTrack and startVideoSource; changes only affect captures
   * started afterwards.
   */
  @Setter private int videoWidth, videoHeight, videoFps;
  @Getter @Setter private VideoCapturer videoCapturer;

  /**
   * One observer of each kind per client, reused for every connection callback and SDP step.
   */
  private final PCObserver pcObserver = new PCObserver();
  private final SDPObserver sdpObserver = new SDPObserver();

  /** Content slot placeholder: holds nothing, every call is a no-op. */
  public PeerConnectionClient() {}

  /** Local client: owns factory, capturer and local tracks. */
  public PeerConnectionClient(WebRTCParameters webRTCParameters,
      PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
    this.context = webRTCParameters.getContext();
    this.eglBase = webRTCParameters.getEglBase();
    this.events = events;
    this.peerConnectionParameters = peerConnectionParameters;
    // The audio state comes from the WebRTC parameters, not from peerConnectionParameters;
    // createAudioTrack applies it.
    this.enableAudio = webRTCParameters.isEnableAudio();
    this.videoWidth = peerConnectionParameters.getVideoWidth();
    this.videoHeight = peerConnectionParameters.getVideoHeight();
    this.videoFps = peerConnectionParameters.getVideoFps();
  }

  /** Remote client: uses the local client's factory and tracks in its own PeerConnection. */
  public PeerConnectionClient(WebRTCParameters webRTCParameters, PeerConnectionEvents events,
      PeerConnectionClient localPeer) {
    this.context = webRTCParameters.getContext();
    this.eglBase = webRTCParameters.getEglBase();
    this.events = events;
    this.localPeer = localPeer;
    // A remote client shares the local client's parameters; its capture size and rate fields stay
    // zero unless set.
    this.peerConnectionParameters = localPeer.peerConnectionParameters;
  }

  /**
   * Replaces the factory; createVideoTrack and createAudioTrack call this with null options when
   * no factory exists yet.
   */
  public void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
    factory = createFactory(context, eglBase, peerConnectionParameters, options);
  }

  /** A factory for these parameters; the P2P client makes its factory here too. */
  public static PeerConnectionFactory createFactory(Context context, EglBase eglBase,
      PeerConnectionParameters parameters, PeerConnectionFactory.Options options) {
    boolean flexfec = parameters.isVideoFlexfecEnabled();
    // Initializes WebRTC for the process before building, with the tracer setting and, only when
    // FlexFEC is enabled, field trials that advertise and enable it.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
        .setEnableInternalTracer(parameters.isTracing())
        .setFieldTrials(flexfec ? "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/" : "")
        .createInitializationOptions());
    PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
    // With null options the builder keeps its defaults.
    if (options != null) {
      builder.setOptions(options);
    }
    // Hardware codecs need an EGL context, so without eglBase the software factories are used even
    // when hardware acceleration is requested. The H264 High profile is enabled only when the
    // codec setting is exactly "H264 High".
    if (parameters.isVideoCodecHwAcceleration() && eglBase != null) {
      builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true,
              "H264 High".equals(parameters.getVideoCodec())))
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
    } else {
      builder.setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
          .setVideoDecoderFactory(new SoftwareVideoDecoderFactory());
    }
    WebRTCInterface.printConsolMessage(TAG, "Peer connection factory created");
    return builder.createPeerConnectionFactory();
  }

  /** Starts the capturer and returns a local video track that feeds the local render. */
  public VideoTrack createVideoTrack(VideoCapturer capturer) {
    // A null capturer leaves the tracks unchanged and returns null, so createPeerConnection then
    // adds no video.
    if (capturer == null) {
      WebRTCInterface.printConsolError(TAG, "createVideoTrack failed, no video capturer");
      return null;
    }
    // Creates the factory on demand with default options, so a track can be made before any
    // connection exists.
    if (factory == null) {
      createPeerConnectionFactoryInternal(null);
    }
    videoCapturer = capturer;
    // The helper's thread delivers captured frames; without eglBase it gets a null shared context.
    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
        eglBase == null ? null : eglBase.getEglBaseContext());
    videoSource = factory.createVideoSource(capturer.isScreencast());
    // The capturer has to be initialized with the source's observer before startCapture, so that
    // frames reach videoSource.
    capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
    capturer.startCapture(videoWidth, videoHeight, videoFps);
    videoCapturerStopped = false;
    localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
    // The track starts disabled if setVideoEnabled(false) ran before it existed.
    localVideoTrack.setEnabled(renderVideo);
    if (localRender != null) {
      localVideoTrack.addSink(localRender);
    }
    WebRTCInterface.printConsolMessage(TAG, "Capturing " + videoWidth + "x" + videoHeight + "@" + videoFps);
    return localVideoTrack;
  }

  /**
   * Makes an audio source with empty constraints and a track that starts in the enableAudio state,
   * creating the factory first if needed.
   */
  public AudioTrack createAudioTrack() {
    if (factory == null) {
      createPeerConnectionFactoryInternal(null);
    }
    audioSource = factory.createAudioSource(new MediaConstraints());
    localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
    localAudioTrack.setEnabled(enableAudio);
    return localAudioTrack;
  }

  /**
   * Queues the setup. A remote client copies the local client's factory and tracks when the task
   * runs, while the local client makes any missing tracks itself. If there is no factory, or
   * WebRTC returns no connection, it reports an error and stops. Otherwise it resets isInitiator,
   * starts a fresh candidate queue and adds the audio track, then the video track, under one
   * stream id.
   */
  public void createPeerConnection(VideoSink localRender, List<VideoSink> remoteSinks,
      VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
    executor.execute(() -> {
      if (localPeer != null) {
        // These reads happen on the executor, so the local client's createPeerConnection has to be
        // queued first for its tracks to exist here.
        factory = localPeer.factory;
        localVideoTrack = localPeer.localVideoTrack;
        localAudioTrack = localPeer.localAudioTrack;
      } else {
        // Video is made only in video calls and only when no track exists, so a second call reuses
        // the first track.
        if (localVideoTrack == null && peerConnectionParameters.isVideoCallEnabled()) {
          this.localRender = localRender;
          createVideoTrack(videoCapturer);
        }
        if (localAudioTrack == null) {
          createAudioTrack();
        }
      }
      if (factory == null) {
        reportError("createPeerConnection: the factory is not created");
        return;
      }
      this.remoteSinks = remoteSinks;
      // The offer and the answer both use these constraints; video is requested for receiving only
      // in video calls.
      sdpMediaConstraints = new MediaConstraints();
      sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
      sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
          Boolean.toString(peerConnectionParameters.isVideoCallEnabled())));

      List<PeerConnection.IceServer> iceServers = signalingParameters.iceServers;
      PeerConnection.RTCConfiguration rtcConfig =
          new PeerConnection.RTCConfiguration(iceServers == null ? new ArrayList<>() : iceServers);
      // TCP candidates are off, all media shares one bundled transport with RTCP multiplexed on
      // it, and gathering continues after the first pass so network changes produce new
      // candidates.
      rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
      rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
      rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
      rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
      rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
      // DTLS-SRTP is disabled only for loopback calls.
      rtcConfig.enableDtlsSrtp = !peerConnectionParameters.isLoopback();
      rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
      peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
      if (peerConnection == null) {
        reportError("Failed to create the peer connection");
        return;
      }
      isInitiator = false;
      // A new list here means every candidate that arrives before the remote description waits for
      // drainCandidates.
      queuedRemoteCandidates = new ArrayList<>();
      List<String> streamIds = Collections.singletonList(STREAM_ID);
      if (localAudioTrack != null) {
        peerConnection.addTrack(localAudioTrack, streamIds);
      }
      if (localVideoTrack != null) {
        peerConnection.addTrack(localVideoTrack, streamIds);
      }
      WebRTCInterface.printConsolMessage(TAG, "Peer connection created");
    });
  }

  /**
   * Marks this client as initiator before requesting an offer, whose result goes to
   * SDPObserver.onCreateSuccess; does nothing with no connection or after an error.
   */
  public void createOffer() {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        isInitiator = true;
        peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
      }
    });
  }

  /**
   * Clears the initiator flag so that onSetSuccess sends the answer only after it has been set
   * locally.
   */
  public void createAnswer() {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        isInitiator = false;
        peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
      }
    });
  }

  /**
   * The outcome arrives in SDPObserver.onSetSuccess or onSetFailure; on success the queued
   * candidates are drained.
   */
  public void setRemoteDescription(SessionDescription sdp) {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        peerConnection.setRemoteDescription(sdpObserver, sdp);
      }
    });
  }

  /** Candidates that come before the remote description wait in a queue. */
  public void addRemoteIceCandidate(IceCandidate candidate) {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        // The queue is null only after drainCandidates has run, that is, once a remote description
        // was set or candidates were removed.
        if (queuedRemoteCandidates != null) {
          queuedRemoteCandidates.add(candidate);
        } else {
          peerConnection.addIceCandidate(candidate);
        }
      }
    });
  }

  public void removeRemoteIceCandidates(IceCandidate[] candidates) {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        // Drains the queue first, so queued candidates are on the connection before any of them is
        // removed.
        drainCandidates();
        peerConnection.removeIceCandidates(candidates);
      }
    });
  }

  /**
   * Cancels any running timer first, so a second call changes the period without leaving two
   * timers. With enable, a daemon timer fires at once and then every periodMs, and each tick
   * queues getStats; periodMs must be positive, because Timer.schedule rejects zero or less.
   */
  public void enableStatsEvents(boolean enable, int periodMs) {
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }
    if (enable) {
      statsTimer = new Timer("stats", true);
      statsTimer.schedule(new TimerTask() {
        @Override public void run() {
          if (events != null) {
            getStats(report -> events.onPeerConnectionStatsReady(report));
          }
        }
      }, 0, periodMs);
    }
  }

  /**
   * Passes the connection's stats report to the callback; nothing happens with no connection or
   * after an error.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    executor.execute(() -> {
      if (peerConnection != null && !isError) {
        peerConnection.getStats(callback);
      }
    });
  }

  /**
   * On a remote client the track is the one borrowed from the local client, so the change affects
   * every connection that sends it.
   */
  public void setAudioEnabled(boolean enable) {
    executor.execute(() -> {
      enableAudio = enable;
      if (localAudioTrack != null) {
        localAudioTrack.setEnabled(enable);
      }
    });
  }

  /**
   * Stores the wanted state even with no track yet; createVideoTrack applies it later.
   */
  public void setVideoEnabled(boolean enable) {
    executor.execute(() -> {
      renderVideo = enable;
      if (localVideoTrack != null) {
        localVideoTrack.setEnabled(enable);
      }
    });
  }

  public void stopVideoSource() {
    executor.execute(() -> {
      // Stops capture once; the flag stops repeat calls from stopping it again and lets
      // startVideoSource restart it. After an interrupt the capturer is still marked stopped.
      if (videoCapturer != null && !videoCapturerStopped) {
        try {
          videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          WebRTCInterface.printConsolError(TAG, "stopCapture interrupted", e);
        }
        videoCapturerStopped = true;
      }
    });
  }

  /**
   * Restarts only a capturer that stopVideoSource stopped, using the current videoWidth,
   * videoHeight and videoFps.
   */
  public void startVideoSource() {
    executor.execute(() -> {
      if (videoCapturer != null && videoCapturerStopped) {
        videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
        videoCapturerStopped = false;
      }
    });
  }

  /**
   * Switches to the next camera only when the capturer is a camera; the handler only logs the
   * outcome.
   */
  public void switchCamera() {
    executor.execute(() -> {
      if (videoCapturer instanceof CameraVideoCapturer && !isError) {
        ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
          @Override public void onCameraSwitchDone(boolean isFront) {
            WebRTCInterface.printConsolMessage(TAG, "Camera switched, front: " + isFront);
          }

          @Override public void onCameraSwitchError(String error) {
            WebRTCInterface.printConsolError(TAG, "Camera switch failed: " + error);
          }
        });
      } else {
        WebRTCInterface.printConsolError(TAG, "switchCamera: no camera capturer");
      }
    });
  }

  /**
   * Closes the peer connection. The meeting ends with its remote client, so closing a remote client
   * also releases the camera and media of its local client.
   */
  public void close() {
    // Stops stats at once on the caller's thread, then queues the teardown behind any tasks
    // already pending.
    enableStatsEvents(false, 0);
    executor.execute(() -> {
      if (peerConnection != null) {
        // Closes and disposes the connection, then sets it to null so that later queued tasks skip
        // it.
        peerConnection.close();
        peerConnection.dispose();
        peerConnection = null;
      }
      remoteVideoTrack = null;
      // On a remote client this only clears the borrowed references, since releaseLocalMedia
      // disposes objects only when localPeer is null.
      releaseLocalMedia();
      if (localPeer != null) {
        localPeer.releaseLocalMedia();
      }
      WebRTCInterface.printConsolMessage(TAG, "Peer connection closed");
      if (events != null) {
        events.onPeerConnectionClosed();
      }
    });
  }

  /** Stops the capturer and disposes what this client created; call on the executor. */
  protected void releaseLocalMedia() {
    // Only the local client stops and disposes the capturer; a remote client just drops its
    // reference.
    if (videoCapturer != null && localPeer == null) {
      try {
        videoCapturer.stopCapture();
      } catch (InterruptedException e) {
        WebRTCInterface.printConsolError(TAG, "stopCapture interrupted", e);
      }
      videoCapturer.dispose();
    }
    videoCapturer = null;
    videoCapturerStopped = true;
    // Disposes the tracks before their sources and the factory last, since the factory made all of
    // them.
    if (localPeer == null) {
      if (localVideoTrack != null) {
        localVideoTrack.dispose();
      }
      if (localAudioTrack != null) {
        localAudioTrack.dispose();
      }
      if (videoSource != null) {
        videoSource.dispose();
      }
      if (audioSource != null) {
        audioSource.dispose();
      }
      if (surfaceTextureHelper != null) {
        surfaceTextureHelper.dispose();
      }
      if (factory != null) {
        factory.dispose();
      }
    }
    // The fields are cleared on every client, so a second call finds nothing to dispose.
    localVideoTrack = null;
    localAudioTrack = null;
    videoSource = null;
    audioSource = null;
    surfaceTextureHelper = null;
    factory = null;
  }

  /**
   * Adds the queued candidates in arrival order, then sets the queue to null so later candidates
   * skip it; runs on the executor and needs a connection.
   */
  private void drainCandidates() {
    if (queuedRemoteCandidates != null) {
      for (IceCandidate candidate : queuedRemoteCandidates) {
        peerConnection.addIceCandidate(candidate);
      }
      queuedRemoteCandidates = null;
    }
  }

  /**
   * Logs at once but queues the flag and the callback, so onPeerConnectionError runs at most once
   * per client even when several failures are reported.
   */
  private void reportError(String description) {
    WebRTCInterface.printConsolError(TAG, description);
    executor.execute(() -> {
      if (!isError) {
        isError = true;
        if (events != null) {
          events.onPeerConnectionError(description);
        }
      }
    });
  }

  /**
   * Routes a remote video track to every sink in remoteSinks. onAddStream and onAddTrack can both
   * report the same track, and the identity check keeps its sinks from being added twice.
   */
  private void addRemoteVideoTrack(VideoTrack track) {
    executor.execute(() -> {
      if (track == null || track == remoteVideoTrack || peerConnection == null) {
        return;
      }
      remoteVideoTrack = track;
      for (VideoSink sink : remoteSinks) {
        remoteVideoTrack.addSink(sink);
      }
      WebRTCInterface.printConsolMessage(TAG, "Remote video track routed to " + remoteSinks.size() + " sink(s)");
    });
  }

  /**
   * Receives WebRTC callbacks and moves those that touch client state or events onto the executor;
   * state changes that are only logged stay on the caller's thread.
   */
  private class PCObserver implements PeerConnection.Observer {
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {
      WebRTCInterface.printConsolMessage(TAG, "SignalingState: " + state);
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
      executor.execute(() -> {
        WebRTCInterface.printConsolMessage(TAG, "IceConnectionState: " + state);
        if (events == null) {
          return;
        }
        // Only CONNECTED, DISCONNECTED and FAILED reach the events; FAILED is reported as an
        // error, which stops further work.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
          events.onIceConnected();
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
          events.onIceDisconnected();
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
          reportError("ICE connection failed.");
        }
      });
    }

    @Override public void onIceConnectionReceivingChange(boolean receiving) {}

    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
      WebRTCInterface.printConsolMessage(TAG, "IceGatheringState: " + state);
    }

    /**
     * Each local candidate goes to the events to be sent to the peer.
     */
    @Override public void onIceCandidate(IceCandidate candidate) {
      executor.execute(() -> {
        if (events != null) {
          events.onIceCandidate(candidate);
        }
      });
    }

    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {
      executor.execute(() -> {
        if (events != null) {
          events.onIceCandidatesRemoved(candidates);
        }
      });
    }

    /**
     * Takes only the first video track of the stream.
     */
    @Override public void onAddStream(MediaStream stream) {
      if (!stream.videoTracks.isEmpty()) {
        addRemoteVideoTrack(stream.videoTracks.get(0));
      }
    }

    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
      MediaStreamTrack track = receiver.track();
      if (track instanceof VideoTrack) {
        addRemoteVideoTrack((VideoTrack) track);
      }
    }

    @Override public void onRemoveStream(MediaStream stream) {}

    @Override public void onDataChannel(DataChannel dataChannel) {}

    @Override public void onRenegotiationNeeded() {}
  }

  /**
   * WebRTC reports the results of createOffer, createAnswer and both set calls through this one
   * observer.
   */
  private class SDPObserver implements SdpObserver {
    /** The local description gets the preferred audio and video codecs before it is set. */
    @Override public void onCreateSuccess(SessionDescription origSdp) {
      // Audio is rewritten only when an audio codec is set, and video only in video calls, using
      // the name from getSdpVideoCodecName; for example, "H264 High" becomes "H264".
      String description = origSdp.description;
      if (peerConnectionParameters.getAudioCodec() != null) {
        description = SDPModifiers.preferCodec(description, peerConnectionParameters.getAudioCodec(), true);
      }
      if (peerConnectionParameters.isVideoCallEnabled()) {
        description = SDPModifiers.preferCodec(description,
            SDPModifiers.getSdpVideoCodecName(peerConnectionParameters), false);
      }
      // The rewritten SDP keeps the original type; it becomes localSdp only if the task still
      // finds an open connection.
      SessionDescription sdp = new SessionDescription(origSdp.type, description);
      executor.execute(() -> {
        if (peerConnection != null && !isError) {
          localSdp = sdp;
          peerConnection.setLocalDescription(sdpObserver, sdp);
        }
      });
    }

    @Override public void onSetSuccess() {
      executor.execute(() -> {
        if (peerConnection == null || isError) {
          return;
        }
        // onSetSuccess follows both local and remote sets, so the descriptions present show which
        // set just finished. For the initiator, the offer is set locally while no answer exists
        // yet, so it is sent. For the answerer, the remote offer is set first, and only the later
        // local set makes localSet true and sends the answer.
        boolean remoteSet = peerConnection.getRemoteDescription() != null;
        boolean localSet = peerConnection.getLocalDescription() != null;
        if (isInitiator ? !remoteSet : localSet) {
          // Our own offer (or answer) is set: send it.
          if (events != null) {
            events.onLocalDescription(localSdp);
          }
        }
        // Once any remote description exists, the queued candidates are added; later calls find
        // the queue already null.
        if (remoteSet) {
          drainCandidates();
        }
      });
    }

    /**
     * Create and set failures go through reportError, so only the first of them reaches the
     * events.
     */
    @Override public void onCreateFailure(String error) {
      reportError("createSDP error: " + error);
    }

    @Override public void onSetFailure(String error) {
      reportError("setSDP error: " + error);
    }
  }
}
