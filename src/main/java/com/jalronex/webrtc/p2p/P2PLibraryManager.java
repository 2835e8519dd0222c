/*
 * Builds and owns the parts of a peer-to-peer call: a layout manager, a signal manager and a
 * communication manager that all share one map of P2PClient objects, plus a single-thread executor
 * that is handed to them through the parameters. The constructor runs init once, which prepares
 * the media settings, the EGL context, the camera capturer and the renderers before it creates the
 * signal and communication managers. The local-media methods look up the local client under the
 * parameters' own call id and act only on it. EndMeeting tears down signalling and then every
 * client on the executor, and listParticipants fetches members from a web service and reports them
 * without the local participant.
 */
package com.jalronex.webrtc.p2p;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.Participant;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;
import com.jalronex.webrtc.p2p.events.OnMeetingEvents;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.p2p.peerutils.P2PCommunicationManager;
import com.jalronex.webrtc.p2p.peerutils.VideoCamera;
import com.jalronex.webrtc.p2p.signalling.P2PSignalManager;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.VideoParams;
import com.jalronex.webrtc.utils.Constants;
import com.jalronex.webrtc.utils.WebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class P2PLibraryManager {
    private static String TAG = "P2PLibraryManager";

    /**
     * The same map instance goes to the layout, signal and communication managers, so entries they
     * add are seen here. The local client is looked up under parameters.getCallId().
     */
    private final HashMap<String, P2PClient> clientHashMap = new HashMap<>();

    /**
     * One worker thread runs queued tasks one at a time, in submission order. init passes it to
     * the parameters and to the client params.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private P2PSignalManager signalManager = null;
    private P2PLayoutManager layoutManager = null;
    private P2PCommunicationManager p2PCommunicationManager = null;

    private P2PParameters parameters = null;

    private Activity activity = null;
    private TextView txt_status = null;

    private List<Participant> participantList = null;
    /**
     * Holds the state last set by pauseVideo or resumeVideo, and starts as true.
     */
    private boolean videoEnabled=true;

    protected P2PLibraryManager(P2PParameters parameters) {
        this.parameters = parameters;

        txt_status = parameters.getStatusView();

        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) parameters.getContext();

        // This status is shown before init runs; printStatus does nothing when no status view was
        // given.
        printStatus(Constants.STATUS_MSG_AUTHENTICATING);

        init(parameters);
        WebRTCInterface.printConsolMessage(TAG, "Layout initlization ... done !");
    }

    public P2PSignalManager getSignalManager() {
        return signalManager;
    }

    public P2PLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public P2PCommunicationManager getP2PCommunicationManager() {
        return p2PCommunicationManager;
    }

    public P2PParameters getParameters() {
        return parameters;
    }

    public Activity getActivity() {
        return activity;
    }

    private void init(P2PParameters parameters) {

        //Audio and Video Params
        VideoParams videoParams = new VideoParams();
        AudioParams audioParams = new AudioParams();

        // The executor is set on the parameters before any of the managers below receive them.
        parameters.setExecutor(executor);

        //Egl Base
        EglBase eglBase = EglBase.create();

        //Video Capturer
        VideoCamera videoCamera = new VideoCamera();
        ProxyVideoSink localRender = new ProxyVideoSink();

        //Video and Audio parameters
        VideoCamera.Params videoCapurParams = new VideoCamera.Params(parameters.getBandwidth(), parameters.getContext(), videoParams, audioParams);

        //LayoutManager
        layoutManager = new P2PLayoutManager(clientHashMap, parameters);

        //local Event handler
        P2PEventHandler eventHandler = new P2PEventHandler(this);

        //P2p Client Params
        P2PClientParams p2PClientParams = P2PClientParams.params()
                .init(parameters.getContext(), executor, parameters.getCallId(), eventHandler)
                .setPreviewParams(640, 360, 30)
                .setConnectionParams(getPeerConnectionParameters(videoCapurParams))
                .setMediaParams(audioParams, videoParams)
                .setRender(eglBase, localRender)
                .setCapurer(videoCamera.createVideoCapturer(videoCapurParams))
                .build();

        // Render UI
        if (parameters.getRendersMap() != null) {
            // The renderers are initialised with the client params' EGL context, so this has to
            // follow the build above. When both the map form and the list form are present, both
            // get set up.
            parameters.setRenderes(initRenders(parameters.getRendersMap(), p2PClientParams), parameters.getGroups());
        }
        if (parameters.getRendererList() != null) {
            parameters.setRenderList(initRenders(parameters.getRendererList(), p2PClientParams), parameters.getGroups());
        }

        //Signal Manager
        signalManager = new P2PSignalManager(this, clientHashMap, parameters);

        // Created last, with the same client map and the finished client params.
        p2PCommunicationManager = new P2PCommunicationManager(this, clientHashMap, parameters, p2PClientParams);
    }

    /**
     * Restarts the local client's video source; when there is no local client it only logs an
     * error.
     */
    public void fireOnResume() {
        if (clientHashMap != null) {
            P2PClient client = clientHashMap.get(getParameters().getCallId());
            if (client != null) {
                client.startVideoSource();
            } else {
                WebRTCInterface.printConsolError(TAG, "No local video");
            }
        } else {
            WebRTCInterface.printConsolError(TAG, "Peer coneection Map null");
        }
    }
    /**
     * Disables local video and hides the first renderer of the renderer list. That list must be
     * non-null and non-empty, or the UI task fails.
     */
    protected boolean pauseVideo(){
        if(clientHashMap!=null) {
            P2PClient mypeer = clientHashMap.get(getParameters().getCallId());
            if(mypeer!=null) {
                // Sets videoEnabled off, as resumeVideo sets it on, whatever earlier calls did.
                // The return value is the flag afterwards, or the unchanged flag when there is no
                // local client.
                videoEnabled = false;
                mypeer.startVideoSource();
                mypeer.setVideoEnabled(videoEnabled);
                // The view change is posted to the UI thread, so callers can use any thread.
                // Renderer 0 is the one initRenders gave the media-overlay z-order.
                activity.runOnUiThread(() -> {
                    getParameters().getRendererList().get(0).setVisibility(View.INVISIBLE);
                });
            }else WebRTCInterface.printConsolError(TAG,"removeParticipant PeerConnection is 'null'!");
        }
        return videoEnabled;
    }
    /**
     * Mirrors pauseVideo: it sets the flag to true, enables local video and shows renderer 0
     * again. When there is no local client, it returns the flag unchanged.
     */
    protected boolean resumeVideo(){
        if(clientHashMap!=null) {
            P2PClient mypeer = clientHashMap.get(getParameters().getCallId());
            if(mypeer!=null){
                videoEnabled=true;
                mypeer.startVideoSource();
                mypeer.setVideoEnabled(videoEnabled);
                activity.runOnUiThread(()->{
                    getParameters().getRendererList().get(0).setVisibility(View.VISIBLE);
                });
            }else WebRTCInterface.printConsolError(TAG,"removeParticipant PeerConnection is 'null'!");
        }
        return videoEnabled;
    }

    /**
     * Delegates to the signal manager. When that is null, it logs an error and returns false.
     */
    protected boolean removeParticipant(String participantId){
        if(signalManager!=null)
        return signalManager.removeParticipant(participantId);
        else WebRTCInterface.printConsolError(TAG,"removeParticipant PeerConnection is 'null'!");
        return false;
    }

    /**
     * Stops the local client's video source; when there is no local client it only logs an error.
     */
    public void fireOnPause() {
        if (clientHashMap != null) {
            P2PClient client = clientHashMap.get(getParameters().getCallId());
            if (client != null) {
                client.stopVideoSource();
            } else {
                WebRTCInterface.printConsolError(TAG, "No local video");
            }
        } else {
            WebRTCInterface.printConsolError(TAG, "Peer coneection Map null");
        }
    }

    /**
     * The text is set inside a UI-thread task, because a TextView may only be changed there. When
     * there is no status view, nothing is posted.
     */
    public void printStatus(String status) {
        if (txt_status != null) {
            activity.runOnUiThread(() -> {
                WebRTCInterface.printConsolMessage(TAG, "Msg connected printed " + status);
                txt_status.setText(status);
            });
        }
    }

    /**
     * Order matters here. The exit signal goes out first, and the signalling socket closes after
     * it. The local client is then taken out of the map so the loop closes only remote peers, with
     * false, and the local client closes last, with true. The cleanup is queued on the executor, so
     * it runs after earlier tasks and before later ones. onMeetingRoomCleaned is called on that
     * worker thread, not the UI thread.
     */
    public void EndMeeting() {
        // signalManager and the meeting-events listener used below must be non-null, or this call
        // throws.
        signalManager.signalServer("exit", "");
        signalManager.disconnectSignalManager();
        P2PClient leaveClient = clientHashMap.get(parameters.getCallId());
        clientHashMap.remove(parameters.getCallId());
        executor.execute(() -> {
            Iterator<Map.Entry<String, P2PClient>> entries = clientHashMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, P2PClient> entry = entries.next();
                P2PClient peer = entry.getValue();
                if (peer != null) {
                    peer.close(false);
                    // Removing through the iterator empties the map during iteration without a
                    // ConcurrentModificationException. Entries with a null value are skipped and
                    // stay in the map.
                    entries.remove();
                }
            }
            if (leaveClient != null) leaveClient.close(true);
            getParameters().getMeetingEvents().onMeetingRoomCleaned();
        });
    }

    // set Audio Enabled
    public void enableAudio(boolean status) {
        // Affects only the local client. When no client is stored under our call id, the call does
        // nothing.
        if (clientHashMap != null) {
            P2PClient client = clientHashMap.get(parameters.getCallId());
            if (client != null) client.setAudioEnabled(status);
        }
    }

    public boolean MuteAudio() {
        //TODO: Need to write code for muting audio.
        return true;
    }

    //swap camera
    public void switchCamera() {
        // Switches the camera of the local client only, and does nothing when there is none.
        if (clientHashMap != null) {
            P2PClient client = clientHashMap.get(parameters.getCallId());
            if (client != null) client.switchCamera();
        }
    }

    public void swapPreview() {
    }

    /**
     * Unlike EndMeeting, this delivers onMeetingRoomCleaned on the UI thread.
     */
    private void roomCleaingCompleted() {
        getActivity().runOnUiThread(() -> parameters.getMeetingEvents().onMeetingRoomCleaned());
    }

    /**
     * Every renderer is initialised with the shared EGL context and aspect-fit scaling. Only index
     * 0 also gets the media-overlay z-order and the hardware scaler; the others have the scaler
     * off. For a list of three, renderer 0 is the overlay and renderers 1 and 2 are plain. The
     * same list object is returned, changed in place.
     */
    private List<SurfaceViewRenderer> initRenders(List<SurfaceViewRenderer> renderList, P2PClientParams clientParams) {
        EglBase rootEglBase = clientParams.getEglBase();
        for (int i = 0; i < renderList.size(); i++) {
            if (i == 0) {
                renderList.get(i).init(rootEglBase.getEglBaseContext(), null);
                renderList.get(i).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                renderList.get(i).setZOrderMediaOverlay(true);
                renderList.get(i).setEnableHardwareScaler(true);
            } else {
                renderList.get(i).init(rootEglBase.getEglBaseContext(), null);
                renderList.get(i).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                renderList.get(i).setEnableHardwareScaler(false);
            }
        }

        return renderList;
    }

    /**
     * Applies the same set-up as the list version to each group's list, with index 0 of each group
     * getting the overlay.
     */
    private HashMap<String, List<SurfaceViewRenderer>> initRenders(HashMap<String, List<SurfaceViewRenderer>> rendersMap, P2PClientParams clientParams) {
        EglBase rootEglBase = clientParams.getEglBase();

        for (Map.Entry<String, List<SurfaceViewRenderer>> entry : rendersMap.entrySet()) {
            List<SurfaceViewRenderer> renderers = entry.getValue();
            for (int i = 0; i < renderers.size(); i++) {
                if (i == 0) {
                    renderers.get(i).init(rootEglBase.getEglBaseContext(), null);
                    renderers.get(i).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    renderers.get(i).setZOrderMediaOverlay(true);
                    renderers.get(i).setEnableHardwareScaler(true);
                } else {
                    renderers.get(i).init(rootEglBase.getEglBaseContext(), null);
                    renderers.get(i).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    renderers.get(i).setEnableHardwareScaler(false);
                }
            }

            // This replaces the value of a key that already exists, which is not a structural
            // change, so the loop over entrySet keeps working.
            rendersMap.put(entry.getKey(), renderers);
        }

        return rendersMap;
    }

    /**
     * Copies the fields of the video and audio params into the constructor in its argument order,
     * with null as the last argument. Because init passes newly built params, the values are those
     * params' defaults.
     */
    private PeerConnectionParameters getPeerConnectionParameters(VideoCamera.Params params) {

        VideoParams videoParams = params.getVideoParams();
        AudioParams audioParams = params.getAudioParams();

        return new PeerConnectionParameters(videoParams.isVideoenabled(), videoParams.isEnabledLoopback(),
                videoParams.isEnabledTracing(), videoParams.getVideoWidth(), videoParams.getVideoHeight(),
                videoParams.getVideoFPS(), videoParams.getVideoBitrate(), videoParams.getVideoCodec(),
                videoParams.isHardwareEncoding(), videoParams.isFlexFEC(), audioParams.getAudioBitrate(),
                audioParams.getAudioCodec(), audioParams.isEnabledAudioProcessing(), audioParams.isEnabledAECDump(),
                audioParams.isEnabledOpenSLES(), audioParams.isEnabledBuiltInAEC(), audioParams.isEnabledBuiltInAGC(),
                audioParams.isEnabledBuiltInNS(), audioParams.isEnabledLevelControl(), audioParams.isDisableWebRtcAGCAndHPF()
                , audioParams.isEnableRtcEventLog(), audioParams.isUseLegacyAudioDevice(), null);
    }

    //Participants List
    public void listParticipants() {
        CallDetails callDetails = new CallDetails();
        callDetails.setCallId(parameters.getCallId());
        callDetails.setWebUrl(parameters.getPartipantUrl());

        OnMeetingEvents meetingEvents = parameters.getMeetingEvents();

        // The network callback decides what to do with the response, and the parsing and
        // onParticipantList run on the UI thread.
        WebService.getWebservice().fetchMembers(activity, callDetails, (meetingStatus, response) -> {
            // No event is raised when meetingEvents is missing or the response is null, empty or
            // not a participant list; only an error is logged.
            if (meetingEvents != null && response != null && !response.equals("")) {
                WebRTCInterface.printConsolMessage(TAG, "participant list :" + response);
                activity.runOnUiThread(() -> {
                    ParticipantList list = WebService.readParticipantList(response);

                    if (list != null) {
                        // The filtered list is kept in a field and also written back into the
                        // parsed list, so listeners never see the local participant.
                        participantList = filterList(list.getParticipants());
                        list.setParticipants(participantList);
                        meetingEvents.onParticipantList(list);
                    } else {
                        WebRTCInterface.printConsolError(TAG, "participant list is 'null'");
                    }
                });
            } else WebRTCInterface.printConsolError(TAG, "ParticpantList", meetingStatus);
        });
    }

    //filter pariticpant list
    private List<Participant> filterList(List<Participant> participantList) {
        // Changes the list that is passed in, removing every entry whose call id equals ours,
        // which may be more than one. For [A, self, B] the log shows 3 before and 2 after. An
        // entry with a null call id throws here.
        WebRTCInterface.printConsolMessage(TAG, "Participant count before : " + participantList.size());

        // drop the local participant from the list
        Iterator<Participant> iterator = participantList.iterator();
        while (iterator.hasNext()) {
            Participant p = iterator.next();
            if (p.getCallid().equals(parameters.getCallId()))
                iterator.remove();
        }
        WebRTCInterface.printConsolMessage(TAG, "Participant count after : " + participantList.size());

        return participantList;
    }
}
