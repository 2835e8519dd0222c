// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * One connection to a peer. Offers and answers are real SDP made from the tracks added; after a
 * local description one host candidate per m-line on 127.0.0.1 is gathered, and once both
 * descriptions are set ICE counts as connected. Remote tracks get frames made here (15 a second,
 * of the size the remote m-line names, else 640x360) while connected. Every callback runs on the
 * factory's signaling thread.
 */
public class PeerConnection {
  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum KeyType { RSA, ECDSA }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  /** A STUN or TURN server; none is contacted, candidates are host ones only. */
  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri) {
      this(uri, "", "");
    }

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;
      private String username = "";
      private String password = "";

      private Builder(String uri) {
        this.uri = uri;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(uri, username, password);
      }
    }

    @Override
    public String toString() {
      return uri + " [" + username + ":" + password + "]";
    }
  }

  /** Connection settings; with no network they change nothing in the stand-in. */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public KeyType keyType = KeyType.ECDSA;
    public Boolean enableDtlsSrtp;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  private static final int REMOTE_FPS = 15;
  private static final int[] REMOTE_SIZE = {640, 360};
  private static final String[] KINDS = {
      MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final Random random = new Random();
  private final String sessionId = Long.toString(random.nextLong() >>> 2);
  private final String iceUfrag = randomText(4);
  private final String icePwd = randomText(24);
  /**
   * Random bytes, not the hash of a DTLS certificate as in the library; no handshake ever checks
   * it.
   */
  private final String fingerprint = randomFingerprint();
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<RtpReceiver> receivers = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private final Map<RtpReceiver, int[]> remoteVideoSizes = new LinkedHashMap<>();
  private final List<FramePump> remoteFrames = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Set<String> gatheredMids = new HashSet<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private boolean closed;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  /** Null when the connection is closed or already sends the track. */
  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    // Null here for a closed connection, a null track or a track that is already sent, where the
    // library's addTrack throws instead of returning null.
    if (closed || track == null || senderOf(track) != null) {
      return null;
    }
    RtpSender sender = new RtpSender(track, streamIds);
    // No onRenegotiationNeeded follows, unlike the library, which fires it when a track is added;
    // if ICE is already connected, counting starts at once without a new offer and answer.
    senders.add(sender);
    if (iceConnectionState == IceConnectionState.CONNECTED) {
      sender.counter.start();
    }
    return sender;
  }

  public synchronized boolean addStream(MediaStream stream) {
    if (closed) {
      return false;
    }
    List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
    tracks.addAll(stream.videoTracks);
    for (MediaStreamTrack track : tracks) {
      addTrack(track, Collections.singletonList(stream.getId()));
    }
    return true;
  }

  public synchronized void removeStream(MediaStream stream) {
    List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
    tracks.addAll(stream.videoTracks);
    for (MediaStreamTrack track : tracks) {
      RtpSender sender = senderOf(track);
      if (sender != null) {
        sender.counter.stop();
        senders.remove(sender);
      }
    }
  }

  public synchronized List<RtpSender> getSenders() {
    return new ArrayList<>(senders);
  }

  public synchronized List<RtpReceiver> getReceivers() {
    return new ArrayList<>(receivers);
  }

  /**
   * An m-line per kind that has a track to send or that OfferToReceiveAudio/Video asks to
   * receive; a kind with a track receives unless the constraint says "false".
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp = null;
    synchronized (this) {
      if (!closed) {
        List<Sdp.Media> media = new ArrayList<>();
        // At most one m-line per kind, and only the first sender of that kind is described; the
        // library offers one m-line per transceiver, so two video tracks give two video m-lines.
        for (String kind : KINDS) {
          String wanted = constraints == null ? null : constraints.find(
              kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
          boolean send = senderOf(kind) != null;
          boolean receive = wanted == null ? send : Boolean.parseBoolean(wanted);
          if (send || receive) {
            Sdp.Media offered = Sdp.offered(kind);
            offered.direction = Sdp.direction(send, receive);
            describeSending(offered);
            media.add(offered);
          }
        }
        sdp = Sdp.write(sessionId, iceUfrag, icePwd, fingerprint, "actpass", media);
      }
    }
    SessionDescription offer =
        sdp == null ? null : new SessionDescription(SessionDescription.Type.OFFER, sdp);
    post(() -> {
      if (offer == null) {
        sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      } else {
        sdpObserver.onCreateSuccess(offer);
      }
    });
  }

  /**
   * Answers each m-line of the remote offer: the offer's payload types this side knows, in its
   * order; sends where a local track of that kind exists and the offer receives, receives where
   * the offer sends. An m-line with no known codec is rejected (port 0).
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp = null;
    synchronized (this) {
      if (!closed && (signalingState == SignalingState.HAVE_REMOTE_OFFER
          || signalingState == SignalingState.HAVE_LOCAL_PRANSWER)) {
        List<Sdp.Media> media = new ArrayList<>();
        for (Sdp.Media offer : Sdp.parse(remoteDescription.description)) {
          Sdp.Media answer = new Sdp.Media(offer.kind, offer.mid);
          answer.proto = offer.proto;
          answer.payloadTypes = Sdp.supported(offer);
          if (offer.port == 0 || answer.payloadTypes.isEmpty()) {
            answer.port = 0;
            answer.payloadTypes = offer.payloadTypes;
            answer.direction = "inactive";
          } else {
            answer.direction = Sdp.direction(senderOf(offer.kind) != null && offer.receives(), offer.sends());
            describeSending(answer);
            for (String payloadType : answer.payloadTypes) {
              answer.attributes.addAll(offer.codecLines(payloadType));
            }
          }
          media.add(answer);
        }
        sdp = Sdp.write(sessionId, iceUfrag, icePwd, fingerprint, "active", media);
      }
    }
    SessionDescription answer =
        sdp == null ? null : new SessionDescription(SessionDescription.Type.ANSWER, sdp);
    post(() -> {
      if (answer == null) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
      } else {
        sdpObserver.onCreateSuccess(answer);
      }
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    setDescription(sdpObserver, sdp, true);
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    setDescription(sdpObserver, sdp, false);
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** False before a remote description, after close, or for no candidate line. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null || candidate == null || candidate.sdp == null
        || !candidate.sdp.contains("candidate:")) {
      return false;
    }
    // The candidate is only stored: none is checked for connectivity, and ICE reaches CONNECTED
    // whether or not any candidate is added, unlike the library.
    remoteCandidates.add(candidate);
    return true;
  }

  public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
    for (IceCandidate candidate : candidates) {
      remoteCandidates.removeIf(c -> c.sdp.equals(candidate.sdp));
    }
    return !closed;
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    RTCStatsReport report = statsReport();
    post(() -> callback.onStatsDelivered(report));
  }

  /** The RTP entries of getStats(RTCStatsCollectorCallback), of track only unless it is null. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    Map<String, RTCStats> stats = statsReport().getStatsMap();
    List<StatsReport> reports = new ArrayList<>();
    for (RTCStats entry : stats.values()) {
      RTCStats trackStats = stats.get(String.valueOf(entry.getMembers().get("trackId")));
      if (!entry.getType().endsWith("-rtp") || trackStats == null || (track != null
          && !track.id().equals(trackStats.getMembers().get("trackIdentifier")))) {
        continue;
      }
      List<StatsReport.Value> values = new ArrayList<>();
      for (Map.Entry<String, Object> member : entry.getMembers().entrySet()) {
        values.add(new StatsReport.Value(member.getKey(), String.valueOf(member.getValue())));
      }
      reports.add(new StatsReport(entry.getId(), "ssrc", entry.getTimestampUs() / 1000.0,
          values.toArray(new StatsReport.Value[0])));
    }
    post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
    return true;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceConnectionState;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  /** No sound is played. */
  public void setAudioPlayout(boolean playout) {}

  /** No sound is recorded. */
  public void setAudioRecording(boolean recording) {}

  /** Stops counting and the remote frames; ICE and signalling go CLOSED. */
  public void close() {
    List<FramePump> stopping;
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      iceConnectionState = IceConnectionState.CLOSED;
      signalingState = SignalingState.CLOSED;
      for (RtpSender sender : senders) {
        sender.counter.stop();
      }
      for (RtpReceiver receiver : receivers) {
        receiver.counter.stop();
      }
      stopping = new ArrayList<>(remoteFrames);
      remoteFrames.clear();
    }
    try {
      for (FramePump pump : stopping) {
        pump.stop();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    post(() -> {
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
      observer.onSignalingChange(SignalingState.CLOSED);
    });
  }

  /** Closes, and frees the remote tracks; local tracks stay their owner's. */
  public void dispose() {
    close();
    List<MediaStream> streams;
    synchronized (this) {
      // Only the remote streams are disposed here; the library's dispose also disposes the streams
      // given to addStream and frees its senders and receivers.
      streams = new ArrayList<>(remoteStreams.values());
    }
    for (MediaStream stream : streams) {
      stream.dispose();
    }
  }

  private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
    String error;
    synchronized (this) {
      error = check(sdp, local);
      if (error == null) {
        apply(sdp, local);
      }
    }
    post(() -> {
      if (error == null) {
        sdpObserver.onSetSuccess();
      } else {
        sdpObserver.onSetFailure(error);
      }
    });
    if (error == null) {
      afterSet(local);
    }
  }

  /** Why sdp can't be set now, or null. */
  private String check(SessionDescription sdp, boolean local) {
    String what = "Failed to set " + (local ? "local" : "remote") + " "
        + (sdp == null || sdp.type == null ? "" : sdp.type.canonicalForm()) + " sdp: ";
    if (closed) {
      return what + "Called in wrong state: " + SignalingState.CLOSED;
    }
    if (sdp == null || sdp.type == null) {
      return what + "SessionDescription is NULL.";
    }
    List<Sdp.Media> media;
    try {
      media = Sdp.parse(sdp.description);
    } catch (IllegalArgumentException e) {
      return what + "Failed to parse SessionDescription. " + e.getMessage();
    }
    if (nextState(sdp.type, local) == null) {
      return what + "Called in wrong state: " + signalingState;
    }
    if (sdp.type != SessionDescription.Type.OFFER) {
      List<String> answered = new ArrayList<>();
      for (Sdp.Media m : Sdp.parse((local ? remoteDescription : localDescription).description)) {
        answered.add(m.kind);
      }
      List<String> answering = new ArrayList<>();
      for (Sdp.Media m : media) {
        answering.add(m.kind);
      }
      if (!answered.equals(answering)) {
        return what + "The order of m-lines in answer doesn't match order in offer.";
      }
    }
    return null;
  }

  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    SignalingState ownOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState ownPranswer =
        local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
    if (type == SessionDescription.Type.OFFER) {
      return signalingState == SignalingState.STABLE || signalingState == ownOffer ? ownOffer : null;
    }
    if (signalingState != otherOffer && signalingState != ownPranswer) {
      return null;
    }
    return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : ownPranswer;
  }

  /** Stores sdp, moves the signalling state and, for a remote one, adds the tracks it sends. */
  private void apply(SessionDescription sdp, boolean local) {
    SignalingState next = nextState(sdp.type, local);
    if (local) {
      localDescription = sdp;
    } else {
      remoteDescription = sdp;
    }
    if (next != signalingState) {
      signalingState = next;
      post(() -> observer.onSignalingChange(next));
    }
    if (local) {
      return;
    }
    List<MediaStream> newStreams = new ArrayList<>();
    Map<RtpReceiver, MediaStream> added = new LinkedHashMap<>();
    for (Sdp.Media m : Sdp.parse(sdp.description)) {
      // At most one receiver per kind: a second sending m-line of a kind that already has a
      // receiver gets no track, where the library makes a receiver for each m-line.
      if (!m.sends() || Sdp.codecs(m.kind).length == 0 || receiverOf(m.kind) != null) {
        continue;
      }
      String msid = m.attribute("msid");
      String[] ids = msid == null ? new String[0] : msid.trim().split(" ");
      String streamId = ids.length > 0 ? ids[0] : "remote_stream";
      String trackId = ids.length > 1 ? ids[1] : "remote_" + m.kind;
      MediaStream stream = remoteStreams.get(streamId);
      if (stream == null) {
        stream = new MediaStream(streamId);
        remoteStreams.put(streamId, stream);
        newStreams.add(stream);
      }
      RtpReceiver receiver;
      if (m.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
        AudioTrack track = new AudioTrack(trackId);
        stream.addTrack(track);
        receiver = new RtpReceiver(track);
      } else {
        VideoTrack track = new VideoTrack(trackId, null);
        stream.addTrack(track);
        receiver = new RtpReceiver(track);
        int[] size = m.sendSize();
        remoteVideoSizes.put(receiver, size == null ? REMOTE_SIZE : size);
      }
      receivers.add(receiver);
      if (iceConnectionState == IceConnectionState.CONNECTED) {
        startReceiving(receiver);
      }
      added.put(receiver, stream);
    }
    for (MediaStream stream : newStreams) {
      post(() -> observer.onAddStream(stream));
    }
    for (Map.Entry<RtpReceiver, MediaStream> entry : added.entrySet()) {
      post(() -> observer.onAddTrack(entry.getKey(), new MediaStream[] {entry.getValue()}));
    }
  }

  /** Gathers candidates for new m-lines of a local description; connects once both are set. */
  private void afterSet(boolean local) {
    List<IceCandidate> candidates = new ArrayList<>();
    boolean connect;
    synchronized (this) {
      if (local) {
        List<Sdp.Media> media = Sdp.parse(localDescription.description);
        for (int i = 0; i < media.size(); i++) {
          if (media.get(i).port != 0 && gatheredMids.add(media.get(i).mid)) {
            // The port is drawn from 49152 to 65535 with no socket bound to it, unlike the
            // library's host candidates, which name a port it really listens on.
            int port = 49152 + random.nextInt(16384);
            candidates.add(new IceCandidate(media.get(i).mid, i,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
          }
        }
      }
      connect = !closed && localDescription != null && remoteDescription != null
          && iceConnectionState == IceConnectionState.NEW;
      if (connect) {
        iceConnectionState = IceConnectionState.CHECKING;
      }
    }
    if (!candidates.isEmpty()) {
      post(() -> {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate candidate : candidates) {
          observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      });
    }
    if (connect) {
      post(() -> {
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
      });
      post(this::connected);
    }
  }

  private void connected() {
    synchronized (this) {
      if (closed) {
        return;
      }
      iceConnectionState = IceConnectionState.CONNECTED;
      for (RtpSender sender : senders) {
        sender.counter.start();
      }
      for (RtpReceiver receiver : receivers) {
        startReceiving(receiver);
      }
    }
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  private void startReceiving(RtpReceiver receiver) {
    receiver.counter.start();
    int[] size = remoteVideoSizes.get(receiver);
    if (size != null) {
      VideoTrack track = (VideoTrack) receiver.track();
      remoteFrames.add(new FramePump("remote video " + track.id(), size[0], size[1], REMOTE_FPS,
          track::deliver));
    }
  }

  /** The msid of a sending m-line, and the frame size its video is sent at. */
  private void describeSending(Sdp.Media media) {
    RtpSender sender = senderOf(media.kind);
    if (sender == null || sender.track() == null || !media.sends()) {
      return;
    }
    media.attributes.add(0, "msid:" + sender.streamId() + " " + sender.track().id());
    if (sender.track() instanceof VideoTrack && ((VideoTrack) sender.track()).frameWidth() > 0) {
      VideoTrack track = (VideoTrack) sender.track();
      media.attributes.add(1, "imageattr:* send [x=" + track.frameWidth() + ",y="
          + track.frameHeight() + "] recv *");
    }
  }

  /**
   * Codec entries first (payload type 0 of each m-line of the answer, or of the local offer),
   * then for each sender outbound-rtp and track, for each receiver inbound-rtp and track.
   */
  private synchronized RTCStatsReport statsReport() {
    long now = System.nanoTime() / 1000;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    SessionDescription negotiated = localDescription;
    if (remoteDescription != null && remoteDescription.type != SessionDescription.Type.OFFER) {
      negotiated = remoteDescription;
    }
    Map<String, String> codecIds = new LinkedHashMap<>();
    for (Sdp.Media m : negotiated == null ? new ArrayList<Sdp.Media>() : Sdp.parse(negotiated.description)) {
      String codec = m.port == 0 || m.payloadTypes.isEmpty() ? null : m.codec(m.payloadTypes.get(0));
      String[] parts = codec == null ? new String[0] : codec.split("/");
      if (parts.length < 2 || codecIds.containsKey(m.kind)) {
        continue;
      }
      String payloadType = m.payloadTypes.get(0);
      Map<String, Object> members = new LinkedHashMap<>();
      try {
        members.put("payloadType", Long.parseLong(payloadType));
        members.put("mimeType", m.kind + "/" + parts[0]);
        members.put("clockRate", Long.parseLong(parts[1]));
        if (parts.length > 2) {
          members.put("channels", Long.parseLong(parts[2]));
        }
      } catch (NumberFormatException e) {
        continue;
      }
      String fmtp = m.attribute("fmtp:" + payloadType);
      if (fmtp != null) {
        members.put("sdpFmtpLine", fmtp.substring(fmtp.indexOf(' ') + 1));
      }
      String id = "RTCCodec_" + m.mid + "_" + payloadType;
      stats.put(id, new RTCStats(now, "codec", id, members));
      codecIds.put(m.kind, id);
    }
    for (RtpSender sender : senders) {
      rtpStats(stats, now, "outbound-rtp", codecIds.get(sender.kind()), sender.track(), sender.counter);
    }
    for (RtpReceiver receiver : receivers) {
      rtpStats(stats, now, "inbound-rtp", codecIds.get(receiver.track().kind()), receiver.track(),
          receiver.counter);
    }
    return new RTCStatsReport(now, stats);
  }

  private static void rtpStats(Map<String, RTCStats> stats, long now, String type, String codecId,
      MediaStreamTrack track, RtpCounter counter) {
    if (codecId == null || track == null) {
      return;
    }
    boolean remote = type.equals("inbound-rtp");
    String kind = track.kind();
    String trackId = "RTCMediaStreamTrack_" + (remote ? "receiver_" : "sender_") + counter.ssrc;
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("ssrc", counter.ssrc);
    members.put("mediaType", kind);
    members.put("kind", kind);
    members.put("trackId", trackId);
    members.put("codecId", codecId);
    if (remote) {
      members.put("packetsReceived", counter.packets());
      members.put("bytesReceived", counter.bytes());
      members.put("packetsLost", 0L);
    } else {
      members.put("packetsSent", counter.packets());
      members.put("bytesSent", counter.bytes());
      members.put("nackCount", 0L);
      members.put("pliCount", 0L);
    }
    String id = (remote ? "RTCInboundRTP" : "RTCOutboundRTP")
        + (kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "Audio" : "Video") + "Stream_" + counter.ssrc;
    stats.put(id, new RTCStats(now, type, id, members));

    Map<String, Object> trackMembers = new LinkedHashMap<>();
    trackMembers.put("trackIdentifier", track.id());
    trackMembers.put("kind", kind);
    trackMembers.put("remoteSource", remote);
    trackMembers.put("ended", track.state() == MediaStreamTrack.State.ENDED);
    if (track instanceof VideoTrack && ((VideoTrack) track).frameWidth() > 0) {
      VideoTrack video = (VideoTrack) track;
      trackMembers.put("frameWidth", (long) video.frameWidth());
      trackMembers.put("frameHeight", (long) video.frameHeight());
    }
    stats.put(trackId, new RTCStats(now, "track", trackId, trackMembers));
  }

  private RtpSender senderOf(String kind) {
    for (RtpSender sender : senders) {
      if (sender.kind().equals(kind)) {
        return sender;
      }
    }
    return null;
  }

  private RtpSender senderOf(MediaStreamTrack track) {
    for (RtpSender sender : senders) {
      if (sender.track() == track) {
        return sender;
      }
    }
    return null;
  }

  private RtpReceiver receiverOf(String kind) {
    for (RtpReceiver receiver : receivers) {
      if (receiver.track().kind().equals(kind)) {
        return receiver;
      }
    }
    return null;
  }

  private void post(Runnable callback) {
    factory.post(callback);
  }

  private String randomText(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < length; i++) {
      text.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }
    return text.toString();
  }

  private String randomFingerprint() {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      text.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
    }
    return text.toString();
  }
}
