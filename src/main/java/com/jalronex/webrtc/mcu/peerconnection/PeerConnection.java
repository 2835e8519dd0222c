/*
 * Runs a multi-party video meeting on Android around one list of peer connection clients kept in
 * fixed slots (local, remote, content) by index constants. build() sets up everything in a set
 * order: it checks that the app may use the library, creates the shared EGL context, sets up the
 * renderers, audio manager and signalling objects, and queues creation of the local client on the
 * UI thread. Control methods (pause, mute, camera switch) look up the client in the local slot and
 * act on it. Signalling actions such as DTMF, participant removal and ending the call go through
 * socketEventHandler, which only build() sets. endMeeting tears all of this down in a fixed
 * sequence and runs only once.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.json.Dtmf;
import com.jalronex.webrtc.json.Participant;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.mcu.peerconnection.camera.VideoCamera;
import com.jalronex.webrtc.mcu.peerconnection.events.AudioManagerEvents;
import com.jalronex.webrtc.mcu.peerconnection.events.OnMeetingEvents;
import com.jalronex.webrtc.mcu.peerconnection.events.PeerEventHandler;
import com.jalronex.webrtc.mcu.peerconnection.events.SocketEventHandler;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerClient;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;
import com.jalronex.webrtc.mcu.peerconnection.peersteps.Build;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.SignalingParameters;
import com.jalronex.webrtc.params.VideoParams;
import com.jalronex.webrtc.signal.SignalInterfaceMCU;
import com.jalronex.webrtc.utils.AppRTCAudioManager;
import com.jalronex.webrtc.utils.Constants;
import com.jalronex.webrtc.utils.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.Data;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Multi-party (MCU) peer connection: local, remote and content clients.
 */

@Data
public class PeerConnection implements Build {

  private static final String TAG = "PeerConnection";

  /**
   * Set by the first endMeeting call so later calls only log and return; nothing in this class
   * resets it.
   */
  private boolean endMeetingCalled = false;
  /**
   * Shared with every helper, handler and client built here; build() stores the sinks, EGL base
   * and executor in it before any client is created.
   */
  private WebRTCParameters webRTCParameters = null;
  private PeerEventHandler peerEventHandler = null;
  private SocketEventHandler socketEventHandler = null;
  private SignalInterfaceMCU signalInterfaceMCU = null;
  /**
   * Positional list: entries are inserted with add(index, ...) at the Constants slots, so each
   * insert needs the list to already hold at least that many entries, and later entries shift up
   * by one.
   */
  private List<PeerConnectionClient> peerConnectionClientList = new ArrayList<>();
  private VideoCamera videoCamera = new VideoCamera();
  private VideoParams videoParams = new VideoParams();
  /**
   * Created in build(); its context initialises both renderers and every client drawing into them,
   * and endMeeting releases it on the executor.
   */
  private EglBase eglBase = null;
  private Activity activity = null;
  private ContentShareHelper contentShareHelper = null;
  /**
   * Created in the constructor so they exist before build(); their targets decide which renderer
   * shows local and remote video (see createPeerConnection and swapPreview).
   */
  private ProxyVideoSink remoteProxyRenderer = null;
  private ProxyVideoSink localProxyVideoSink = null;
  private OnMeetingEvents meetingEvents = null;
  /**
   * Cache filled on the first createSignallingParams call and returned unchanged afterwards.
   */
  private SignalingParameters signalingParameters = null;
  private LayoutArrangeHelper layoutArrangeHelper = null;
  /**
   * Null before build() and again after endMeeting, which is why the audio methods check it.
   */
  @Nullable private AppRTCAudioManager audioManager = null;
  /**
   * Reported by pauseVideo and resumeVideo; keeps its previous value when there is no local
   * client.
   */
  private boolean videoEnabled = true;
  /**
   * The last fetched participant list with this user's own call entry removed.
   */
  private List<Participant> participantList = new ArrayList<>();

  /**
   * Fresh VideoParams and AudioParams replace whatever webRTCParameters held; only the
   * audio-enabled flag is carried over. The context must be an Activity, or the cast throws
   * ClassCastException.
   */
  protected PeerConnection(WebRTCParameters webRTCParameters) {
    this.webRTCParameters = webRTCParameters;
    VideoParams videoParams = new VideoParams();
    AudioParams audioParams = new AudioParams();
    audioParams.setEnableAudio(webRTCParameters.isEnableAudio());

    this.webRTCParameters.setVideoParams(videoParams);
    this.webRTCParameters.setAudioParams(audioParams);

    this.meetingEvents = webRTCParameters.getOnMeetingEvents();
    // Every client uses the static PeerConnectionClient executor, so work queued here runs in
    // order with client work, including the EGL release in endMeeting.
    this.webRTCParameters.setExecutor(PeerConnectionClient.executor);
    this.activity = (Activity) webRTCParameters.getContext();
    remoteProxyRenderer = new ProxyVideoSink();
    localProxyVideoSink = new ProxyVideoSink();
  }

  /**
   * Returns null without creating anything when the app is not authorised, so callers must check
   * the result. The EGL base must exist before either renderer is initialised with its context,
   * and the sinks must be set on webRTCParameters before the local client is created, because
   * createPeerConnection reads getLocalVideoSink().
   */
  @Override public PeerConnection build() {
    if (!Constants.isAuthorizedApplication(activity)) {
      WebRTCInterface.printConsolError("Unauthorized application !",
          "Calling application is unauthorized to use this library");
      return null;
    }

    eglBase = EglBase.create();

    this.webRTCParameters.setLocalVideoSink(localProxyVideoSink);
    this.webRTCParameters.setRemoteVideoSink(remoteProxyRenderer);
    this.webRTCParameters.setEglBase(eglBase);
    this.socketEventHandler = initSignallingComponents();
    // A null second argument means no renderer event listener is registered.
    this.webRTCParameters.getPipRender().init(eglBase.getEglBaseContext(), null);
    this.webRTCParameters.getPipRender()
        .setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

    this.webRTCParameters.getFullscreenRender()
        .init(eglBase.getEglBaseContext(), null);
    this.webRTCParameters.getFullscreenRender()
        .setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

    // The pip surface is placed above the fullscreen surface, and only the pip uses the hardware
    // scaler.
    this.webRTCParameters.getPipRender().setZOrderMediaOverlay(true);
    this.webRTCParameters.getPipRender().setEnableHardwareScaler(true /* enabled */);
    this.webRTCParameters.getFullscreenRender().setEnableHardwareScaler(false /* enabled */);
    this.audioManager = AppRTCAudioManager.create(activity.getApplicationContext());

    this.audioManager.start(new AudioManagerEvents());

    // If build() runs on the UI thread, runOnUiThread runs the creation at once and the local
    // client is in the list before build() returns; otherwise it is added later.
    this.initPeerEventHandlers(socketEventHandler, PeerClient.LOCAL_VIDEO);
    this.contentShareHelper = new ContentShareHelper(this, webRTCParameters);
    this.layoutArrangeHelper = new LayoutArrangeHelper(this, webRTCParameters, peerConnectionClientList);
    // Must come after layoutArrangeHelper is set; before that, updateLayout only logs an error.
    this.updateLayout();

    return this;
  }

  /**
   * Forces speakerphone output; does nothing before build() or after endMeeting.
   */
  protected void selectAudioOutDevice() {
    if (this.audioManager != null) {
      this.audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }
  }

  /**
   * The tone and index are serialised with Gson and sent as a "userinput" socket message; before
   * build() this only logs.
   */
  protected void sendDTMF(String tone, String dtmfIndex) {
    if (this.socketEventHandler != null) {
      Dtmf dtmf = new Dtmf(tone, dtmfIndex);
      String json = Constants.GSON.toJson(dtmf);
      this.socketEventHandler.sendMessage("userinput", json);
    } else {
      WebRTCInterface.printConsolError(TAG, "sendDTMF failed ! 'socketEventHandler' is 'null'");
    }
  }

  /**
   * get throws if the list is still empty, so this needs the local client to have been added by
   * build().
   */
  protected void fireOnPause() {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null){
      peerConnectionClient.stopVideoSource();
    }
  }

  protected void fireOnResume() {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null){
      peerConnectionClient.startVideoSource();
    }
  }

  /**
   * With two or fewer clients, e.g. [local, remote], the pip renderer is hidden; with a content
   * client as well (size 3) it stays visible. Returns false once a local client exists.
   */
  protected boolean pauseVideo() {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null) {
      if (peerConnectionClientList.size()<=2){
        this.webRTCParameters.getPipRender().setVisibility(View.INVISIBLE);
      }
      peerConnectionClient.setVideoEnabled(false);
      this.videoEnabled = false;
    }
    return this.videoEnabled;
  }

  /**
   * The video source is restarted before the track is enabled, because fireOnPause may have
   * stopped it.
   */
  protected boolean resumeVideo() {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null) {
      if (this.webRTCParameters.getPipRender().getVisibility() == View.INVISIBLE){
        this.webRTCParameters.getPipRender().setVisibility(View.VISIBLE);
      }
      peerConnectionClient.startVideoSource();
      peerConnectionClient.setVideoEnabled(true);
      this.videoEnabled = true;
    }
    return this.videoEnabled;
  }

  /**
   * Only the room owner may remove everyone; the request carries the call id of each fetched
   * participant. Nothing happens before build().
   */
  protected void removeAllParticipants() {
    if (socketEventHandler != null) {
      if (webRTCParameters.isMyRoom()) {
        List<String> callIdList = new ArrayList<>();
        // participantList is set only by listParticipants. Until a list has been fetched it is
        // empty, and nothing is sent.
        for (Participant participant : participantList) {
          callIdList.add(participant.getCallid());
        }
        socketEventHandler.removeMeetingParticipants(callIdList);
      } else {
        WebRTCInterface.printConsolError(TAG,
            "removeAllParticipants failed. You are not authenticate to do this task.This is not your room!");
      }
    }
  }

  /**
   * Returns the socket handler's answer, or false when there is no handler yet.
   */
  protected boolean removeParticipant(String callId) {
    if (socketEventHandler != null) {
      return socketEventHandler.removeParticipant(callId);
    } else {
      WebRTCInterface.printConsolError(TAG, "removeParticipant PeerConnection is 'null'!");
    }
    return false;
  }

  /**
   * Teardown order: send end call, detach both proxy sinks, release the renderers, close one
   * client, release EGL on the executor, clear the content viewer, disconnect the socket, then
   * stop audio.
   */
  protected void endMeeting() {
    if (endMeetingCalled == true) {
      WebRTCInterface.printConsolError(TAG, "End meeting already fired .");
      return;
    } else {
      endMeetingCalled = true;
    }
    if (this.socketEventHandler != null){
      this.socketEventHandler.endCall(this.webRTCParameters.getRoomNumber());
    }

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , Socket closed !");
    // Targets are cleared before the renderers are released, so no further frames reach released
    // views.
    remoteProxyRenderer.setTarget(null);
    localProxyVideoSink.setTarget(null);

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , video sink target to null");

    if (webRTCParameters.getPipRender() != null) {
      webRTCParameters.getPipRender().release();
      webRTCParameters.getPipRender().setVisibility(View.INVISIBLE);
      // The renderers are set to null in webRTCParameters, so swapPreview and fireMeetingConnected
      // must not be relied on after this point.
      webRTCParameters.setPipRender(null);
    }

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , released pip renderer ... ");

    if (webRTCParameters.getFullscreenRender() != null) {
      webRTCParameters.getFullscreenRender().release();
      webRTCParameters.getFullscreenRender().setVisibility(View.INVISIBLE);
      webRTCParameters.setFullscreenRender(null);
    }

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , released fullscreen renderer ... ");

    // Closes only one client: the remote one when more than one entry exists, otherwise the local
    // one. Example: [local, remote] closes and removes remote and leaves local in the list.
    if (peerConnectionClientList.size() > 1) {
      PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_REMOTE);
      if (peerConnectionClient != null){
        peerConnectionClient.close();
        peerConnectionClientList.remove(peerConnectionClient);
      }
    } else {
      PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
      if (peerConnectionClient != null){
        peerConnectionClient.close();
        peerConnectionClientList.remove(peerConnectionClient);
      }
    }

    if (this.eglBase != null) {
      // Released on the executor, after the close above has disposed the factory that uses it.
      this.webRTCParameters.getExecutor().execute(this.eglBase::release);
    }

    if (this.webRTCParameters!=null){
      this.webRTCParameters.getContentViewer().setBackgroundResource(0);
      this.webRTCParameters.getContentViewer().setVisibility(View.INVISIBLE);
    }

    // socketEventHandler is used here without a null check, so endMeeting expects build() to have
    // run.
    this.socketEventHandler.disconnectSocket();

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , stoping audio manager ...");

    // Audio is stopped last, and the field is set to null so selectAudioOutDevice becomes a no-op.
    if (this.audioManager != null) {
      this.audioManager.stop();
      this.audioManager = null;
    }

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , stoped audio manager ...");

    WebRTCInterface.printConsolMessage(TAG, "Cleaning room , completed !");
  }

  /**
   * Delegates to the local client, which owns the capturer.
   */
  protected void switchCamera() {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null) {
      peerConnectionClient.switchCamera();
    } else {
      WebRTCInterface.printConsolError(TAG, "switch camera PeerConnection is 'null'!");
    }
  }

  protected void muteMic(boolean mute) {
    PeerConnectionClient peerConnectionClient = peerConnectionClientList.get(Constants.INDEX_LOCAL);
    if (peerConnectionClient != null) {
      // true mutes: the audio track is disabled.
      peerConnectionClient.setAudioEnabled(!mute);
    } else {
      WebRTCInterface.printConsolError(TAG, "mute mic PeerConnection is 'null'!");
    }
  }

  /**
   * Inserts a bare client at the content slot, shifting any later entries, then lays out again and
   * reports that sharing started; all of this runs on the UI thread.
   */
  public void initContentReceiver() {
    activity.runOnUiThread(() -> {
      PeerConnectionClient peerConnectionClient = this.createContentPC();
      peerConnectionClientList.add(Constants.INDEX_CONTENT, peerConnectionClient);
      updateLayout();
      if (meetingEvents != null)
        meetingEvents.onContentSharing(true);
    });
  }

  /**
   * remove(int) drops whatever entry is in the content slot by position, so the slot must still
   * hold the content client when this runs.
   */
  public void stopContenReceiver(){
    activity.runOnUiThread(() -> {
        peerConnectionClientList.remove(Constants.INDEX_CONTENT);
      contentShareHelper.stopContentViewing();
        updateLayout();
        if (meetingEvents != null)
          meetingEvents.onContentSharing(false);
    });
  }

  /**
   * The event handler is created and returned at once, but the client is created on the UI thread.
   * LOCAL_VIDEO goes to the local slot and REMOTE_VIDEO to the remote slot; any other PeerClient
   * value gets a null client that is not stored.
   */
  public PeerEventHandler initPeerEventHandlers(SocketEventHandler socketEventHandler,
      PeerClient peerClient) {
    PeerEventHandler peerEventHandler = new PeerEventHandler(this, webRTCParameters, socketEventHandler);
    activity.runOnUiThread(() -> {
      PeerConnectionClient peerConnectionClient = this.createPeerConnection(peerEventHandler, peerClient);
      if (peerClient == PeerClient.LOCAL_VIDEO) {
        peerConnectionClientList.add(Constants.INDEX_LOCAL, peerConnectionClient);
      } else if (peerClient == PeerClient.REMOTE_VIDEO) {
        peerConnectionClientList.add(Constants.INDEX_REMOTE, peerConnectionClient);
      }
    });
    return peerEventHandler;
  }

  /**
   * The local client is configured on the calling thread, then its factory, video track and audio
   * track are built on the executor in that order. The remote client reuses the local client's
   * capturer and sends an offer. Returns null when the local client is missing or the PeerClient
   * value is neither of the two.
   */
  private PeerConnectionClient createPeerConnection(PeerEventHandler peerEventHandler,
      PeerClient peerClient) {
    WebRTCInterface.printConsolMessage(TAG, "New client connected " + peerClient);
    PeerConnectionClient peerConnectionClient = null;

    if (peerClient == PeerClient.LOCAL_VIDEO) {
      VideoCapturer videoCapturer = this.videoCamera.createVideoCapturer(this.webRTCParameters);
      peerConnectionClient = new PeerConnectionClient(webRTCParameters,
          this.getPeerConnectionParameters(), peerEventHandler);

      peerConnectionClient.setLocalRender(this.webRTCParameters.getLocalVideoSink());
      peerConnectionClient.setVideoWidth(this.webRTCParameters.getVideoParams().getVideoWidth());
      peerConnectionClient.setVideoHeight(this.webRTCParameters.getVideoParams().getVideoHeight());
      peerConnectionClient.setVideoFps(this.webRTCParameters.getVideoParams().getVideoFPS());
      peerConnectionClient.setVideoCapturer(videoCapturer);

      final PeerConnectionClient localClient = peerConnectionClient;
      this.webRTCParameters.getExecutor().execute(() -> {
        localClient.createPeerConnectionFactoryInternal(null);
        localClient.createVideoTrack(videoCapturer);
        // Local preview first goes to the fullscreen renderer; swapPreview later moves it to the
        // pip.
        localProxyVideoSink.setTarget(this.webRTCParameters.getFullscreenRender());

        localClient.createAudioTrack();
      });

    } else if (peerClient == PeerClient.REMOTE_VIDEO) {
      PeerConnectionClient localPeer = peerConnectionClientList.get(Constants.INDEX_LOCAL);
      if (localPeer != null) {
        VideoSink[] videoSinks = new VideoSink[1];
        videoSinks[0] = this.remoteProxyRenderer;
        peerConnectionClient = new PeerConnectionClient(webRTCParameters, peerEventHandler, localPeer);
        SignalingParameters signalingParameters = createSignallingParams();

        // Only the remote proxy sink receives remote video, and the signalling parameters are the
        // shared cache, so every remote client gets the same ICE server settings.
        peerConnectionClient.createPeerConnection(this.localProxyVideoSink, new ArrayList<>(Arrays.asList(videoSinks)),
            localPeer.getVideoCapturer(), signalingParameters);
        peerConnectionClient.createOffer();

        // Skipped when the cached parameters carry no candidates.
        if (signalingParameters.iceCandidates != null) {
          for (IceCandidate iceCandidate : signalingParameters.iceCandidates) {
            peerConnectionClient.addRemoteIceCandidate(iceCandidate);
          }
        }
        // Turns on periodic stats reporting at the interval set by Constants.STAT_CALLBACK_PERIOD.
        peerConnectionClient.enableStatsEvents(true,Constants.STAT_CALLBACK_PERIOD);
      } else {
        WebRTCInterface.printConsolError(TAG, "Local peer not initilized !");
      }
    }
    return peerConnectionClient;
  }

  protected void initialImageLoaded() {
    this.updateLayout();
  }

  /**
   * Built with the no-argument constructor, so it gets no parameters, event handler or media set
   * up here.
   */
  private PeerConnectionClient createContentPC() {
    return new PeerConnectionClient();
  }

  /**
   * Built once from the configured ICE servers and reused by every remote client that follows.
   */
  private SignalingParameters createSignallingParams() {
    if (this.signalingParameters != null) {
      return this.signalingParameters;
    }

    this.signalingParameters =
        new SignalingParameters(webRTCParameters.getIceServers(), true, null, null, null, null,
            null);

    return this.signalingParameters;
  }

  /**
   * Fetches asynchronously and needs call details to be set. A null or empty response, or a
   * missing listener, logs the error passed to the callback instead.
   */
  public void listParticipants() {
    CallDetails callDetails = this.webRTCParameters.getCallDetails();
    if (callDetails != null){
      WebService.getWebservice()
          .fetchMembers(this.activity, callDetails, (ex, res) -> {
            if (null != meetingEvents && res != null && !res.equals("")) {
              WebRTCInterface.printConsolMessage(TAG, "participant list :" + res);
              activity.runOnUiThread(() -> {
                // Parsing and list replacement run on the UI thread, so participantList changes
                // there. A body that is not a participant list is only logged.
                ParticipantList participantList = WebService.readParticipantList(res);
                if (participantList != null){
                  // The filtered list is written back into the parsed object, so the listener sees
                  // the same list that removeAllParticipants will later use.
                  this.participantList = filterList(participantList.getParticipants());
                  participantList.setParticipants(this.participantList);
                  meetingEvents.onParticipantList(participantList);
                }else {
                  WebRTCInterface.printConsolError(TAG, "participant list is 'null'");
                }
              });
            } else {
              WebRTCInterface.printConsolError(TAG, "ParticpantList", ex);
            }
          });
    }else {
      WebRTCInterface.printConsolError(TAG, "You should setup call details for getting participant list!");
    }

  }

  /**
   * Removes in place every entry whose call id equals this user's, and returns the same list
   * object. Example: callers [A, B, me] give [A, B], logged as count 3 then 2. Each participant
   * must have a non-null call id, because equals is called on it.
   */
  private List<Participant> filterList(List<Participant> participants) {
    WebRTCInterface.printConsolMessage(TAG, "Participant count before : " + participants.size());
    Iterator<Participant> participantIterator= participants.iterator();
    while (participantIterator.hasNext()) {
      if (participantIterator.next().getCallid().equals(this.webRTCParameters.getCallDetails()
          .getCallId())) {
        participantIterator.remove();
      }
    }
    WebRTCInterface.printConsolMessage(TAG, "Participant count after : " + participants.size());
    return participants;
  }

  /**
   * Builds a new object from the current video and audio settings on every call, passing null as
   * the last argument.
   */
  private PeerConnectionParameters getPeerConnectionParameters() {
    VideoParams videoParams = this.webRTCParameters.getVideoParams();
    AudioParams audioParams = this.webRTCParameters.getAudioParams();
    return new PeerConnectionParameters(videoParams.isVideoenabled(), videoParams.isEnabledLoopback(),
        videoParams.isEnabledTracing(), videoParams.getVideoWidth(), videoParams.getVideoHeight(),
        videoParams.getVideoFPS(), videoParams.getVideoBitrate(), videoParams.getVideoCodec(),
        videoParams.isHardwareEncoding(), videoParams.isFlexFEC(), audioParams.getAudioBitrate(),
        audioParams.getAudioCodec(), audioParams.isEnabledAudioProcessing(), audioParams.isEnabledAECDump(),
        audioParams.isEnabledOpenSLES(), audioParams.isEnabledBuiltInAEC(), audioParams.isEnabledBuiltInAGC(),
        audioParams.isEnabledBuiltInNS(), audioParams.isEnabledLevelControl(), audioParams.isDisableWebRtcAGCAndHPF(),
        audioParams.isEnableRtcEventLog(), audioParams.isUseLegacyAudioDevice(), null);
  }

  /**
   * The signalling interface gets the conference URL, token and display name, and sends its events
   * to the returned socket handler.
   */
  private SocketEventHandler initSignallingComponents() {
    SocketEventHandler socketEventHandler = new SocketEventHandler(this, webRTCParameters);
    signalInterfaceMCU =
        new SignalInterfaceMCU(this.webRTCParameters.getContext(), socketEventHandler,
            this.webRTCParameters.getConfUrl(), this.webRTCParameters.getConfToken(),
            this.webRTCParameters.getDisplayName());
    return socketEventHandler;
  }

  /**
   * Before build() there is no helper, so content data is only logged as an error.
   */
  public void updateContentData(ContentData contentData){
    if (this.contentShareHelper != null){
      this.contentShareHelper.updateContentData(contentData);
    } else {
      WebRTCInterface.printConsolError(TAG, " 'ContentShareHelper' is 'null' !");
    }
  }

  /**
   * Local video moves to the pip and remote video to fullscreen; only the pip is mirrored, as a
   * self-view. Both renderers must still be non-null, which no longer holds after endMeeting.
   */
  public void swapPreview(){
    SurfaceViewRenderer fullscreenRenderer = this.webRTCParameters.getFullscreenRender();
    SurfaceViewRenderer pipRenderer = this.webRTCParameters.getPipRender();
    this.localProxyVideoSink.setTarget(pipRenderer);
    this.remoteProxyRenderer.setTarget(fullscreenRenderer);
    fullscreenRenderer.setMirror(false);
    pipRenderer.setMirror(true);
  }

  public void updateLayout(){
    if (this.layoutArrangeHelper != null){
      this.layoutArrangeHelper.updateLayout();
    } else {
      WebRTCInterface.printConsolError(TAG, " 'LayoutHelper' is 'null' !");
    }
  }

  /**
   * Unlike fireSignallingDisconencted, this calls the listener and changes view visibility on the
   * calling thread, so the caller must already be on the UI thread. The pip is shown only when a
   * listener is set.
   */
  public void fireMeetingConnected(){
    if (this.meetingEvents != null){
      this.meetingEvents.onCallConnected();
      SurfaceViewRenderer pipRender = this.webRTCParameters.getPipRender();
      if (pipRender != null){
        pipRender.setVisibility(View.VISIBLE);
      }
    }
  }

  public void fireSignallingDisconencted(String message){
    // Listener callbacks are delivered on the UI thread, and only when a listener is set.
    if (meetingEvents != null)
      activity.runOnUiThread(() -> meetingEvents.onMeetingDisconnected(message));
  }

}
