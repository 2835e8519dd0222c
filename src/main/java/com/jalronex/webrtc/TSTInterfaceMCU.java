/*
 * Runs a multipoint video meeting on Android over one WebRTC connection to a media server, with
 * signalling over a Socket.IO channel. StartMeeting picks a camera size, sets up renderers, starts
 * the audio manager and opens the signalling socket. When the server confirms authentication, one
 * PeerConnectionClient is built, stored under both the user's ID and a random key, and sends an
 * offer. Server answers, offers and ICE candidates go to that client, and the answer's SDP is
 * rewritten for bandwidth and audio rate. Once ICE connects, views are arranged, the host hears
 * through OnMeetingEvents, and a timer turns stats into bitrates and loss figures.
 */
package com.jalronex.webrtc;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.CandidateData;
import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.json.Dtmf;
import com.jalronex.webrtc.json.JoinedJson;
import com.jalronex.webrtc.json.SdpData;
import com.jalronex.webrtc.json.WebrtcStats;
import com.jalronex.webrtc.mcu.peerconnection.MeetingStatsParser;
import com.jalronex.webrtc.mcu.peerconnection.events.PeerConnectionEvents;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.SignalingParameters;
import com.jalronex.webrtc.params.VideoParams;
import com.jalronex.webrtc.signal.SignalInterfaceMCU;
import com.jalronex.webrtc.utils.AppRTCAudioManager;
import com.jalronex.webrtc.utils.Constants;
import com.jalronex.webrtc.utils.PeerConnectionClient;
import com.jalronex.webrtc.utils.PercentFrameLayout;
import com.jalronex.webrtc.utils.WebService;

import io.socket.client.Socket;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Listens to signalling events from SignalInterfaceMCU and connection events from
 * PeerConnectionClient. Many handlers post their work to the UI thread, where the client table and
 * the signalling reference change, so reads and writes of that state stay on one thread.
 */
public class TSTInterfaceMCU implements SignalInterfaceMCU.OnMCUEvents, PeerConnectionEvents {

    /**
     * Renderer for local camera video. ShowPreview swaps in its own renderer here and StopPreview
     * swaps the meeting renderer back, so code that touches the local view always goes through
     * this field.
     */
    protected SurfaceViewRenderer mLocalRenderer = null;
    /** The meeting's own local renderer, given at index 2; StopPreview puts it back. */
    private SurfaceViewRenderer mMeetingLocalRenderer = null;
    protected PercentFrameLayout mLocalRenderLayout = null;

    protected SurfaceViewRenderer mRemoteRendererVideo = null;
    protected PercentFrameLayout mRemoteRenderLayout = null;
    protected PercentFrameLayout mRemoteContentLayout = null;

    protected SurfaceViewRenderer mRemoteRendererVideo2 = null;
    protected PercentFrameLayout mRemoteRenderLayout2 = null;

    protected SurfaceViewRenderer mRemoteRendererVideo3 = null;
    protected PercentFrameLayout mRemoteRenderLayout3 = null;

    private String APP_TAG = "Webrtc Library ";
    protected String mSioURL = "";
    public static CallDetails mCallDetails;
    protected String mDisplayName = "";
    protected String mRoomID = "";
    /**
     * Configured bandwidth in kbps. It chooses the capture size in EnumerateCameraSize, the b=AS
     * value written by modifyAnswer, and the configured bitrate label in the stats.
     */
    protected int mBandWidth  = 512;
    /**
     * Starts as 1024 from the default of 512 plus 512, until StartMeeting sets it equal to the
     * requested bandwidth.
     */
    protected int mSendBandwidth = mBandWidth + 512;
    protected String mWebToken = "";

    protected Activity mActivity = null;
    protected Context mContext = null;
    protected OnMeetingEvents mEvents = null;

    private RelativeLayout mParentLayout = null;
    private boolean isMCU = false;

    PeerConnectionClient previewPC = null;
    PercentFrameLayout previewParentLayout = null;
    protected boolean activityRunning = false;

    /**
     * Holds the device the audio manager last reported. onAudioManagerDevicesChanged sets it and
     * changeSpeakerPhone reads it.
     */
    AppRTCAudioManager.AudioDevice currentlyActiveAudioDevice= AppRTCAudioManager.AudioDevice.NONE;
    private EglBase rootEglBase = null;
    protected RendererCommon.ScalingType mScalingType = null;
    /**
     * Preview position taken from the constructor's arguments at indexes 9 and 10; the defaults
     * are 5 and 72.
     */
    private int MCU_PREVIEW_XPOS = 0;
    private int MCU_PREVIEW_YPOS = 0;

    protected VideoParams mVideoParams = null;
    protected AudioParams mAudioParams = null;
    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParams = null;

    private SignalInterfaceMCU mSocketInterface = null;
    private String _myID = "";
    private AppRTCAudioManager audioManager = null;
    /**
     * Reaching this count only shows a toast in onConnectedToRoomInternal; the connection is still
     * built.
     */
    private int MAXIMUM_MEMEBRS = 5;
    /**
     * Random numeric key set in onAuthSuccess. Server offers, answers and candidates are routed to
     * the client stored under it.
     */
    private String VIDEO_PEER_KEY = "";
    /**
     * Table key for the content share connection; onContentAnswer looks it up and
     * clearContentLayout removes it.
     */
    private String APPSHARE_PEER_KEY = "";

    /**
     * Call IDs collected from join and leave events; EndMeeting asks the server to remove every ID
     * in it.
     */
    private List<String> mParticipantList = new LinkedList<String>();
    private Gson mGson = new Gson();
    /**
     * Maps keys to connections. The single MCU connection is stored twice, under _myID and under
     * VIDEO_PEER_KEY, so loops over values can meet the same client twice.
     */
    private Map<String, PeerConnectionClient> connectedClientTable = new HashMap<String, PeerConnectionClient>();
    /**
     * Started in callConnected when stats are enabled and cancelled in cleanMeetingRoom.
     */
    private Timer statsTimer = null;

    public TSTInterfaceMCU(Context context) {
        mContext = context;
    }

    /**
     * Takes positional arguments: 0 Context, 1 socket URL, 2 local renderer, 3 its layout, 4
     * remote renderer, 5 its layout, 6 parent RelativeLayout, 7 a Boolean MCU flag, 9 and 10
     * preview position, 11 content layout, 12 ICE server list, 13 CallDetails. Index 7 is read at
     * once, so the array needs at least eight elements. When every renderer argument is given,
     * index 13 is read, so it then needs fourteen. A wrong type throws ClassCastException.
     */
    public TSTInterfaceMCU(Object... objects) {
        if(objects[0] != null) {
            mContext = (Context) objects[0];

            isMCU = false;
            if(objects[7] != null){
                isMCU = (boolean) objects[7];
            }

            // Nothing but mContext and isMCU is set when this check fails. Each nested check below
            // gates the next ones, so a null early argument leaves all later fields unset.
            if(Constants.isAuthorizedApplication(mContext, isMCU)) {
                //mSioURL, mLocalRenderer, mLocalRenderLayout, mRemoteRendererVideo,mRemoteRenderLayout
                if (objects[1] != null) {

                    mSioURL = (String) objects[1];
                    if (objects[2] != null) {
                        mLocalRenderer = (SurfaceViewRenderer) objects[2];
                        mMeetingLocalRenderer = mLocalRenderer;
                        if (objects[3] != null) {
                            mLocalRenderLayout = (PercentFrameLayout) objects[3];

                            if (objects[4] != null) {
                                mRemoteRendererVideo = (SurfaceViewRenderer) objects[4];
                                if (objects[5] != null) {
                                    mRemoteRenderLayout = (PercentFrameLayout) objects[5];

                                    if (objects[6] != null) {
                                        mParentLayout = (RelativeLayout) objects[6];

                                        if (objects[9] != null) {
                                            MCU_PREVIEW_XPOS = (int) objects[9];
                                        } else {
                                            MCU_PREVIEW_XPOS = 5;
                                        }

                                        if (objects[10] != null) {
                                            MCU_PREVIEW_YPOS = (int) objects[10];
                                        } else {
                                            MCU_PREVIEW_YPOS = 72;
                                        }

                                        if (objects[11] != null) {
                                            mRemoteContentLayout = (PercentFrameLayout) objects[11];
                                        } else {
                                            Log.e(APP_TAG, "remote content layout Should not be null");
                                        }


                                        if (objects[12] != null) {
                                            // The ICE servers are stored in Constants, and
                                            // onAuthSuccess reads them back when building the
                                            // connection's signalling parameters.
                                            Constants.setmIceServerList((LinkedList) objects[12]);
                                        } else {
                                            Log.e(APP_TAG, "remote content layout Should not be null");
                                        }

                                        if (objects[13] != null) {
                                            // mCallDetails is static, so the last constructed
                                            // instance sets it for all of them. modifyAnswer,
                                            // onAuthSuccess and listParticipants read it.
                                            mCallDetails = (CallDetails) objects[13];
                                        } else {
                                            Log.e(APP_TAG, "Call Details null");
                                        }
                                        // The context must be an Activity, or this cast throws.
                                        // Handlers use mActivity.runOnUiThread.
                                        mActivity = (Activity) mContext;
                                        mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

                                    } else {
                                        Log.e(APP_TAG, "Local renderer layout Should not be null");
                                    }
                                } else {
                                    Log.e(APP_TAG, "Local renderer layout Should not be null");
                                }
                            } else {
                                Log.e(APP_TAG, "Remote renderer Should not be null");
                            }
                        } else {
                            Log.e(APP_TAG, "Local renderer layout Should not be null");
                        }
                    }else{
                        Log.e(APP_TAG, "Local renderer Should not be null");
                    }
                } else {
                    Log.e(APP_TAG, "Socket IO URL Should not be null");
                }
            }else{
                Log.e(APP_TAG,"App authentication failure !");
            }
        }
    }

    protected void toast(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces mLocalRenderer with a new renderer that copies the layout of templateRenderer. The
     * passed renderer is not added to the layout.
     */
    public void ShowPreview( Context context, SurfaceViewRenderer templateRenderer, PercentFrameLayout previewLayout, int posx, int posy, int width, int backgroundResId){

        previewParentLayout=previewLayout;
        initCameraValues();
        initAudioParams();
        initPeerConnectionParams();


        // The new renderer only copies the template's layout parameters. The template itself stays
        // where it is.
        mLocalRenderer = new SurfaceViewRenderer(context);
        mLocalRenderer.setLayoutParams(templateRenderer.getLayoutParams());

        mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        previewLayout.removeAllViewsInLayout();

        // Replaces rootEglBase. initRenders replaces it again when a meeting starts, and Destroy
        // releases whichever one is current.
        rootEglBase = EglBase.create();
        mLocalRenderer.init(rootEglBase.getEglBaseContext(), null);
        mLocalRenderer.setZOrderMediaOverlay(true);
        mLocalRenderer.setEnableHardwareScaler(true);

        // This preview client only captures and draws the local camera. It is not placed in
        // connectedClientTable and carries no signalling.
        previewPC = new PeerConnectionClient(context, rootEglBase, mVideoParams, mLocalRenderer);
        previewPC.createVideoTrack(createVideoCapturer());

        // Width is passed for both dimensions, so the preview area is square.
        previewLayout.setPosition(posx, posy, width, width);
        mLocalRenderer.setScalingType(mScalingType);

        mLocalRenderer.setBackgroundResource(backgroundResId);
        previewLayout.addView(mLocalRenderer);
        previewLayout.bringToFront();
        previewLayout.setVisibility(View.VISIBLE);

    }


    /**
     * Releases mLocalRenderer, which is the renderer created by ShowPreview, and puts the
     * meeting's own local renderer back in its place.
     */
    public void StopPreview() {
        if(previewParentLayout!=null){
            previewParentLayout.removeAllViewsInLayout();
            previewParentLayout.setVisibility(View.INVISIBLE);
        }
        if(previewPC!=null){
            previewPC.stopPreview();
            previewPC=null;
        }
        if(mLocalRenderer!=null){
            mLocalRenderer.release();
            mLocalRenderer=mMeetingLocalRenderer;
        }
    }


    /**
     * Fields are assigned before joinMeeting because EnumerateCameraSize reads mBandWidth and
     * createAudioManager's callback uses mEvents. Connection continues asynchronously:
     * onSocketConnected, onAuthSuccess, then onAnswer and onIceConnected.
     */
    public void StartMeeting(OnMeetingEvents events, String displayName, String roomID, int bandwidth, String myID, String webToken) {

        this.mEvents = events;
        this.mDisplayName = displayName;
        this.mRoomID = roomID;
        this.mBandWidth = bandwidth;

        this.mWebToken = webToken;

        mSendBandwidth = mBandWidth;

        _myID = myID;

        joinMeeting();

    }

    /**
     * Releases only rootEglBase. Connections and the socket are closed by ExitMeeting or
     * EndMeeting through cleanMeetingRoom.
     */
    public void Destroy() {
        if(rootEglBase!=null) {
            rootEglBase.release();
        }

    }

    /**
     * Because one client sits under two keys, stopVideoSource can run twice on the same client.
     * activityRunning false also makes callConnected do nothing.
     */
    public void Pause() {
        activityRunning = false;
        for ( String key : connectedClientTable.keySet()) {
            PeerConnectionClient client = connectedClientTable.get(key);
            if(client!=null){
                client.stopVideoSource();
            }
        }

    }


    /**
     * Sets activityRunning, which callConnected needs before it shows video or starts stats.
     */
    public void Resume() {

        activityRunning = true;
        for ( String key : connectedClientTable.keySet()) {
            PeerConnectionClient client = connectedClientTable.get(key);
            if(client!=null){
                client.startVideoSource();
            }
        }
    }
    public void ExitMeeting() {
        cleanMeetingRoom("Meeting exit by user");
    }

    /**
     * Copies the strings into a JSONArray in list order, for example ["a","b"] from a list of a
     * then b.
     */
    private JSONArray getJSONArray(List<String> list){
        JSONArray jsonArray = new JSONArray();
        for(int i=0 ; i<list.size() ; i++){
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }

    /**
     * A null or empty ID returns false and sends nothing. Otherwise the removal is sent and the
     * participant list is fetched again, and the return is true whether or not the server acts.
     */
    public boolean RemoveParticipant(String callID) {
        if (callID != null && !callID.equals("")) {
            List<String> list = new ArrayList<>();
            list.add(callID);
            disconnectParticipants(list);
            listParticipants();
            return true;
        }
        return false;
    }

    /**
     * An empty list, or a meeting already cleaned up, sends nothing. Otherwise it sends
     * {"callids":[...]} in list order.
     */
    private void disconnectParticipants(List<String> removeCallIds){

        if (removeCallIds.size() > 0 && mSocketInterface != null) {
            JSONObject call = new JSONObject();
            try {
                call.put("callids", getJSONArray(removeCallIds));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocketInterface.sendMSG("removecalls", call.toString());
        }
    }
    /**
     * The removal must be sent before cleanMeetingRoom, which sets mSocketInterface to null; after
     * that disconnectParticipants would send nothing.
     */
    public void EndMeeting() {
        disconnectParticipants(mParticipantList);
        cleanMeetingRoom("Meeting End by user");
    }

    /**
     * The flag flips even when no connection exists, and the new value is returned. Both table
     * keys hold the same client, so every entry matches _myID and takes the first branch. Errors
     * on one entry are printed and the loop goes on.
     */
    public boolean PauseVideo() {
        isVideoEnabled = !isVideoEnabled;

        Iterator<Map.Entry<String, PeerConnectionClient>> iterator = connectedClientTable.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, PeerConnectionClient> entry = iterator.next();
                PeerConnectionClient client = entry.getValue();
                if (client != null && client == connectedClientTable.get(_myID)) {
                    client.setVideoEnabled(isVideoEnabled);
                    if (!isVideoEnabled) {
                        mLocalRenderer.setVisibility(View.INVISIBLE);
                    }else {
                        // Matches callConnected, which hides the local view once the table holds
                        // more than two entries.
                        if(connectedClientTable.size()<=2) {
                            mLocalRenderer.setVisibility(View.VISIBLE);
                        }
                    }

                }else if(client!=null){
                    client.setVideoEnabled(isVideoEnabled);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return isVideoEnabled;
    }

    public void ToggleCamera() {
        // The camera runs with the connection stored under _myID; before it, nothing switches.
        PeerConnectionClient client = connectedClientTable.get(_myID);
        if (client != null) {
            client.switchCamera();
        }
    }

    boolean isVideoEnabled = true;
    boolean isSpeakerOn = true;
    /**
     * Switches to the earpiece only when the current device is none of earpiece, wired headset,
     * Bluetooth or NONE, for example the speakerphone. In every other case it selects the
     * speakerphone. Returns whether the speakerphone is selected afterwards.
     */
    public boolean changeSpeakerPhone() {
        if ((currentlyActiveAudioDevice != AppRTCAudioManager.AudioDevice.EARPIECE)
                && (currentlyActiveAudioDevice != AppRTCAudioManager.AudioDevice.WIRED_HEADSET)
                && (currentlyActiveAudioDevice != AppRTCAudioManager.AudioDevice.BLUETOOTH)
                && (currentlyActiveAudioDevice != AppRTCAudioManager.AudioDevice.NONE)) {
            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        } else {
            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        }
        // The audio manager reports the device it selected back to currentlyActiveAudioDevice.
        isSpeakerOn = currentlyActiveAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;

        return isSpeakerOn;
    }

    /**
     * Sends the serialized Dtmf as a "userinput" message; with no signalling channel nothing is
     * sent.
     */
    public void sendDTMF(String data, String sessionid) {
        if (mSocketInterface != null) {
            Dtmf dtmf = new Dtmf(data,sessionid);
            String message = mGson.toJson(dtmf);
            mSocketInterface.sendMSG("userinput",message);
        }
    }


    private boolean micEnabled = true;

    /**
     * Needs a connection stored under _myID; without one the state stays and is returned. The
     * flag is flipped first, and the new state is applied and returned.
     */
    public boolean MuteMic() {
         PeerConnectionClient client = connectedClientTable.get(_myID);
         if (client == null) {
             return micEnabled;
         }

         micEnabled = !micEnabled;

         client.setAudioEnabled(micEnabled);

         return micEnabled;
    }


    /**
     * Shows the content layout over the remote video; clearContentLayout hides it again.
     */
    @Override
    public void onContentShareStart() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRemoteContentLayout.setVisibility(View.VISIBLE);
                mRemoteContentLayout.bringToFront();
            }
        });
    }

    @Override
    public void onMessageReceived(String from, String msg) {

    }

    @Override
    public void sendMessage(String from, String msg) {

    }


    /**
     * Order matters: camera size and audio parameters first, then renderers, which create
     * rootEglBase, then the audio manager and signalling, whose callbacks build the connection
     * with those values.
     */
    protected void joinMeeting() {
        initCameraValues();
        initAudioParams();
        initRenders();
        createPeerConnection();
    }

    /**
     * Fetches the list from the web service, not from mParticipantList. The callback passes a
     * non-empty result to the host. A null or empty result, or no host, is logged with whatever
     * exception came back.
     */
    private void listParticipants() {
        WebService.getWebservice().fetchMembers(mContext, mCallDetails, new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (mEvents != null && result != null && !result.equals("")) {
                    mEvents.onParticipantList(result);
                } else {
                    Log.e(APP_TAG, "ParticpantList", e);
                }
            }
        });
    }

    private void init() {

    }

    /**
     * Builds a hidden container that copies the remote layout's parameters and adds it to
     * mParentLayout. It needs rootEglBase, so initRenders must have run first. Z is set to 0 only
     * on Lollipop and later, where setZ exists.
     */
    private SurfaceViewRenderer CreateVideoContainer(final PeerConnectionClient clientPC) {
        PercentFrameLayout parentlayout = new PercentFrameLayout(mActivity);
        parentlayout.setLayoutParams(mRemoteRenderLayout.getLayoutParams());

        final SurfaceViewRenderer videoRenderer = new SurfaceViewRenderer(mActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoRenderer.setZ(0);
        }

        parentlayout.addView(videoRenderer);
        videoRenderer.setLayoutParams(mRemoteRendererVideo.getLayoutParams());
        parentlayout.setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parentlayout.setZ(0);
        }

        mParentLayout.addView(parentlayout);
        videoRenderer.init(rootEglBase.getEglBaseContext(), null);
        videoRenderer.setEnableHardwareScaler(true);

        return videoRenderer;
    }

    private boolean isVideoReceived = false ;

    /**
     * mLocalRenderer must be non-null here. After StopPreview it is the meeting's own renderer
     * again.
     */
    protected void initRenders() {
        // Created first because each renderer init below needs its EGL context. ShowPreview's
        // context is replaced here.
        rootEglBase = EglBase.create();

        mLocalRenderer.init(rootEglBase.getEglBaseContext(), null);
        mLocalRenderer.setZOrderMediaOverlay(true);
        mLocalRenderer.setEnableHardwareScaler(true);
        mRemoteRendererVideo.init(rootEglBase.getEglBaseContext(), null);

        // Places the remote renderer in its layout before any connection exists.
        updateVideoView(null);
    }

    /**
     * Builds fresh VideoParams on each call, so earlier size choices do not carry over.
     */
    private void initCameraValues() {
        mVideoParams = new VideoParams();
        EnumerateCameraSize(mVideoParams);
    }

    private void initAudioParams() {
        mAudioParams = new AudioParams();
    }

    private void initPeerConnectionParams() {
        mPeerConnectionParams = new PeerConnectionClient.PeerConnectionParameters();
    }

    /**
     * Creates the signalling channel with this object as listener. Socket events come back through
     * the OnMCUEvents methods below, starting with onSocketConnected.
     */
    private void initSignalling() {
        mSocketInterface = new SignalInterfaceMCU(mContext,this,mSioURL,mWebToken,mDisplayName);
    }

    /**
     * Camera2 is used only when the device supports it and VideoParams enables it. In that case a
     * disabled capture-to-texture setting returns null. Otherwise Camera1 is used with that
     * setting. A null result is passed on to the peer connection as the capturer.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        if (useCamera2()) {

            if (!captureToTexture()) {
                return null;
            }

            videoCapturer = createCameraCapturer(new Camera2Enumerator(mContext));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }

    /**
     * Sets the target capture size in videoParams from mBandWidth, then lowers it to a supported
     * front-camera format. This must run after mBandWidth is set, which is why StartMeeting
     * assigns it before joinMeeting.
     */
    private void EnumerateCameraSize(VideoParams videoParams) {

        CameraEnumerator enumerator;
        String[] deviceNames;
        // The enumerator is chosen by device support alone here, while createVideoCapturer also
        // checks VideoParams, so the two can use different camera APIs.
        if (Camera2Enumerator.isSupported(mContext)) {
            enumerator = new Camera2Enumerator(mContext);
            deviceNames = enumerator.getDeviceNames();
        }else{
            enumerator = new Camera1Enumerator();
            deviceNames = enumerator.getDeviceNames();

        }

        // Pick the target resolution from the configured bandwidth (kbps)
        if(mBandWidth==1024) {
            videoParams.setVideoWidth(1280);
            videoParams.setVideoHeight(720);
        }else if(mBandWidth==512){
            videoParams.setVideoWidth(640);
            videoParams.setVideoHeight(360);
        }else if(mBandWidth==256){
            videoParams.setVideoWidth(176);
            videoParams.setVideoHeight(144);
        }

        for (String deviceName : deviceNames) {

            if (enumerator.isFrontFacing(deviceName)) {
                List<CameraEnumerationAndroid.CaptureFormat> list = enumerator.getSupportedFormats(deviceName);

                // Sorts by width, largest first, because b is compared to a. A format list of 640,
                // 1920 and 1280 becomes 1920, 1280, 640.
                Collections.sort(list, new Comparator<CameraEnumerationAndroid.CaptureFormat>() {
                    @Override
                    public int compare(CameraEnumerationAndroid.CaptureFormat a, CameraEnumerationAndroid.CaptureFormat b) {
                        return Integer.valueOf(b.width).compareTo(a.width);
                    }
                });


                boolean foundFormat = false;
                int width = 0;
                int height = 0;
                // Worked case at 512 kbps with a target of 640x360 and formats 1920x1080,
                // 1280x720, 640x480, 640x360. The two largest have ratio about 1.78 but exceed the
                // target, so foundFormat stays false. 640x480 has ratio 1.33 and is skipped.
                // 640x360 fits and is taken. If nothing fits, the target size stays.
                for (int i=0; i<list.size(); i++) {
                    double ratio = (double) list.get(i).width / (double) list.get(i).height;

                    // Accepts only formats near 16:9; 1280x720 gives about 1.78. Only the first
                    // fitting format per device is taken. Because videoParams is updated, each later
                    // front-facing device is capped by the size already chosen.
                    if( ratio >= 1.7 && ratio <= 1.8 && foundFormat==false) {
                        width = list.get(i).width;
                        height = list.get(i).height;

                        if (width <= videoParams.getVideoWidth() && height <= videoParams.getVideoHeight()) {
                            videoParams.setVideoWidth(width);
                            videoParams.setVideoHeight(height);

                            System.out.println("Selected Device Name : " + deviceName + "  " + list.get(i).width + " X " + list.get(i).height + "   Ratio :" + ratio + "  Format :" + list.get(i).imageFormat + "  frameRate : " + list.get(i).framerate);
                            foundFormat = true;

                        }
                    }


                    System.out.println("Device Name : " + deviceName + "  " + list.get(i).width + " X " + list.get(i).height + "   Ratio :" + ratio + "  Format :" + list.get(i).imageFormat + "  frameRate : " + list.get(i).framerate);


                }
            }
        }
    }

    /**
     * Returns the first front-facing camera that yields a capturer. Failing that, it tries the
     * others. It gives null when none works, and no event handler is passed.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private boolean captureToTexture() {
        return mVideoParams.isEnabledCapturetoTexture();
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(mContext) && mVideoParams.isEnabledCamera2();
    }

    /**
     * Uses the application context so the manager does not hold the Activity. Device changes come
     * back through onAudioManagerDevicesChanged.
     */
    private void createAudioManager() {
        audioManager =
                AppRTCAudioManager.create(mContext.getApplicationContext());
        //Start AudioManager
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }
    /**
     * Stores the device for changeSpeakerPhone and tells the host. mEvents must already be set,
     * which StartMeeting does before joinMeeting.
     */
    private void onAudioManagerDevicesChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        currentlyActiveAudioDevice = device;
        mEvents.onAudioDeviceChanged(device);
        Log.d("Audio", "onAudioManagerDevicesChanged: " + availableDevices  + ", "+ "selected: " + device);
    }

    private void cleanMeetingRoom(String from)
    {
        // Closing the socket brings onSocketDisconnected back here; the meeting is cleaned once.
        if (mSocketInterface == null) {
            return;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        // The copy into a HashSet keeps one entry per client. The MCU client sits under two keys,
        // so close runs once on it and the table can then be cleared without changing the set
        // being walked.
        for (PeerConnectionClient client : new HashSet<>(connectedClientTable.values())) {
            client.close();
        }
        connectedClientTable.clear();
        mSocketInterface.closeSocket();
        mSocketInterface = null;
        // Both meeting renderers are released here. A new meeting needs initRenders to init them
        // again, which joinMeeting does.
        mLocalRenderer.release();
        mRemoteRendererVideo.release();
        mEvents.onMeetingDisconneted(from);
    }

    private void onConnectedToRoomInternal(String UserPK, final SignalingParameters signalingParameters, String video_type) {

        // Only a toast shows at the limit; the connection below is still made.
        if(connectedClientTable.size()>=MAXIMUM_MEMEBRS){
            Toast.makeText(mContext, "Maximum Members reached ...", Toast.LENGTH_LONG).show();
        }

        // One MCU connection carries both the local media (_myID) and the server's video (UserPK).
        PeerConnectionClient client = new PeerConnectionClient(mContext, rootEglBase, mVideoParams, mPeerConnectionParams, this, mLocalRenderer, mRemoteRendererVideo);
        // Both entries are stored before createPeerConnection and createOffer, so callbacks they
        // raise can find the client. createOffer leads to onLocalDescription, which sends the
        // offer.
        connectedClientTable.put(_myID, client);
        connectedClientTable.put(UserPK, client);
        client.createPeerConnection(createVideoCapturer(), signalingParameters);
        client.createOffer();
    }

    /**
     * Rebuilds the SDP line by line. After a mid:video line, b=AS:<mBandWidth> is inserted when
     * the SDP has no b=AS line anywhere. Each existing b=AS line is replaced; at 512 kbps
     * "b=AS:2000" becomes "b=AS:512". With 16 kHz enabled, the exact fmtp line for payload 111
     * gets ";maxplaybackrate=16000;sprop-maxcapturerate=16000" appended. A CRLF is added at the
     * end.
     */
    private String modifyAnswer(String sdp){
        String[] lines = sdp.split("\r\n");
        List<String> modSdp = new ArrayList<String>();
        for (String line : lines) {
            modSdp.add(line);

            if(line.contains("mid:video")){
                if(!sdp.contains("b=AS:")){
                    modSdp.add("b=AS:"+mBandWidth);
                }
            }

            if(line.contains("b=AS:")) {
                modSdp.remove(line);
                modSdp.add("b=AS:"+mBandWidth);
            }

            //16khz Audio
            if(mCallDetails.isEnable16khz()){
                if(line.contains("a=fmtp:111 minptime=10;useinbandfec=1")) {
                    modSdp.remove(line);
                    modSdp.add(line + ";maxplaybackrate=16000;sprop-maxcapturerate=16000");
                }

            }

        }
        return (TextUtils.join("\r\n", modSdp) + "\r\n");

    }

    /**
     * Signalling starts last, so the connection parameters and the audio manager exist before
     * onAuthSuccess builds a connection.
     */
    private void createPeerConnection() {
        initPeerConnectionParams();
        createAudioManager();
        initSignalling();
    }

    /**
     * Offers and answers both pass through modifyAnswer. A null description, or a key with no
     * client, changes nothing.
     */
    public void onRemoteDescription(final SessionDescription sdp,final String UserPK) {
        if(sdp!=null) {
            SessionDescription sdp_new = new SessionDescription(sdp.type, modifyAnswer(sdp.description));
            PeerConnectionClient client = connectedClientTable.get(UserPK);
            if (client != null) {
                client.setRemoteDescription(sdp_new);
            }

        }
    }

    /**
     * The lookup runs on the UI thread, where the table is filled, and a candidate for an unknown
     * ID is dropped.
     */
    public void onRemoteIceCandidate(final String Id, final IceCandidate candidate ){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient client = connectedClientTable.get(Id);
                if (client == null) {
                    return;
                }
                client.addRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * Set when the server's answer arrives in onAnswer, before ICE itself reports a connection.
     */
    protected boolean isIceConnected = false;

    /**
     * Sends the join with the room ID and display name under keys from string resources. A JSON
     * error is printed, and whatever was built is still sent.
     */
    @Override
    public void onSocketConnected(Socket socket) {
        JSONObject room = new JSONObject();
        try {
            room.put(mContext.getString(R.string.SIO_PARAM_ROOM), mRoomID);
            room.put(mContext.getString(R.string.SIO_PARAM_NAME), mDisplayName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSocketInterface.sendMSG(mContext.getString(R.string.SIO_EMIT_JOIN_MEETING), room.toString());
    }

    /**
     * Stores the call ID from the server, then builds the connection with the ICE servers saved by
     * the constructor. The key is a random number from 0 to 8999999 as text, for example
     * "4821337".
     */
    @Override
    public void onAuthSuccess(AuthData auth) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("", "Authentication success");
                mCallDetails.setCallId(auth.getCallid());
                SignalingParameters signalingParameters = new SignalingParameters(Constants.getmIceServerList(), true, null, null, null, null, null);
                VIDEO_PEER_KEY  = new Random().nextInt(9000000) + "";
                onConnectedToRoomInternal(VIDEO_PEER_KEY, signalingParameters, Constants.VIDEO_TYPE_VIDEO);
            }
        });
    }

    @Override
    public void onOffer(final SessionDescription sdpOffer) {
        mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                            public void run() {
        onRemoteDescription(sdpOffer, VIDEO_PEER_KEY);
            }
        });
    }

    @Override
    public void onRemoteCandidate(final CandidateData candidate) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like onRemoteIceCandidate, a candidate with no connection under VIDEO_PEER_KEY
                // is dropped.
                PeerConnectionClient client = connectedClientTable.get(VIDEO_PEER_KEY);
                if (client == null) {
                    return;
                }
                client.addRemoteIceCandidate(candidate.getICECandidate());
            }
        });
    }

    /**
     * Asks the server whether content is being shared, then applies the answer to the MCU client.
     */
    @Override
    public void onAnswer(final SessionDescription sdpAnswer) {
        isIceConnected = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("", "Call answered");
                mSocketInterface.sendMSG( "checkcontentpresent", "");
                onRemoteDescription(sdpAnswer, VIDEO_PEER_KEY);
            }
        });
    }

    /**
     * The list change is posted to the UI thread, but the refresh starts at once. It does not read
     * mParticipantList, so the order does not matter to it.
     */
    @Override
    public void onUserJoined(final JoinedJson participant) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParticipantList.add(participant.getCallid());
            }
        });
        listParticipants();
    }

    /**
     * remove drops only the first matching call ID; an ID not in the list changes nothing.
     */
    @Override
    public void onUserLeft(final JoinedJson participant) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParticipantList.remove(participant.getCallid());
            }
        });
        listParticipants();
    }

    /**
     * Both an ended call and a lost socket go through cleanMeetingRoom, whose null check makes the
     * second arrival do nothing.
     */
    @Override
    public void onCallEnded(String from) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanMeetingRoom("participant ended meeting");
            }
        });
    }

    @Override
    public void onSocketDisconnected(Object... objects) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanMeetingRoom("Socket disoonnected");
            }
        });
    }


    /**
     * The answer is applied only if a client is stored under APPSHARE_PEER_KEY;
     * onRemoteDescription ignores it otherwise.
     */
    @Override
    public void onContentAnswer(final SessionDescription sdpAnswer) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRemoteDescription(sdpAnswer, APPSHARE_PEER_KEY);
            }
        });
    }

    @Override
    public void onContentShareStop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearContentLayout();
            }
        });
    }

    /**
     * Passes only the content URL to the host.
     */
    @Override
    public void onContentData(final ContentData data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEvents.onContentData(data.getURL());
            }
        });
    }

    /**
     * Sends on the UI thread, where cleanMeetingRoom closes the socket; after that nothing is sent.
     */
    private void sendPeerMessage(final String msgType, final String json) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSocketInterface != null) {
                    mSocketInterface.sendMSG(msgType, json);
                }
            }
        });
    }

    /**
     * Sends the local description as an "offer" message carrying the SDP text and the type's
     * canonical name, such as "offer" or "answer".
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        SdpData sdpData = new SdpData();
        sdpData.setSdp(sdp.description);
        sdpData.setType(sdp.type.canonicalForm());
        sendPeerMessage("offer", mGson.toJson(sdpData));
    }

    /**
     * Sends each local candidate as an "ice" message with its SDP line, m-line index and mid.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        CandidateData ice = new CandidateData();
        ice.setCandidate(candidate.sdp);
        ice.setSdpMLineIndex(candidate.sdpMLineIndex);
        ice.setSdpMid(candidate.sdpMid);
        sendPeerMessage("ice", mGson.toJson(ice));
    }

    /**
     * Passes the client under VIDEO_PEER_KEY; callConnected posts its view work to the UI thread.
     */
    @Override
    public void onIceConnected() {
        callConnected(connectedClientTable.get(VIDEO_PEER_KEY));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    @Override
    public void onIceDisconnected() {

    }

    @Override
    public void onPeerConnectionClosed() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport report) {

    }

    @Override
    public void onPeerConnectionError(String description) {
        Log.e(APP_TAG, "Peer connection error: " + description);
    }

    /**
     * Callbacks to the host app. Some arrive on the UI thread and onMeetingStats arrives from the
     * stats path; onAudioDeviceChanged comes from the audio manager.
     */
    public interface OnMeetingEvents {
        void onMeetingDisconneted(final String from);
        void onContentData(String contentdata);
        void onUpdateViews(SurfaceViewRenderer multiViewRendererLocal, boolean isContentState);
        void onCallConnected();
        void onParticipantList(final String Participants);
        void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice status);
        void onMeetingStats(WebrtcStats stats);
    }

    /**
     * Drops the content share entry, hides the content view and puts the remote video back in its
     * layout.
     */
    private void clearContentLayout() {
        connectedClientTable.remove(APPSHARE_PEER_KEY);
        mRemoteContentLayout.setVisibility(View.INVISIBLE);
        updateVideoView(null);
    }


    /**
     * Previous sample, kept so calculateBitrate can compute deltas between two reports.
     */
    WebrtcStats mPreviousStats = null;
    /**
     * US symbols make the decimal separator a dot, which calculatePercentageLost splits on; "##.#"
     * keeps at most one decimal.
     */
    DecimalFormat df = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Walks every stats entry and fills audio and video figures from inbound, outbound and track
     * entries; other types are skipped. A missing key throws JSONException, so the rest of that
     * entry is lost but later entries still count. Loss percentages, the bandwidth label and
     * bitrates are added at the end.
     */
    private WebrtcStats parseWebRTCStats(RTCStatsReport report) {
        WebrtcStats stats = new WebrtcStats();
        Map<String, RTCStats> statsMAP = report.getStatsMap();
        Map<String, String> codecMap = MeetingStatsParser.codecMimeTypes(statsMAP);
        JSONObject mediaObject;
        stats.setTimeStamp(report.getTimestampUs());
        for (Map.Entry<String, RTCStats> entry : statsMAP.entrySet()) {
            RTCStats rtcStats = entry.getValue();
            String type = rtcStats.getType();
            Map<String, Object> rtcMap = rtcStats.getMembers();
            mediaObject = new JSONObject(rtcMap);
            try {
                switch (type) {
                    case "inbound-rtp": {
                        String mediaType = mediaObject.getString("mediaType");
                        String mime = codecMap.get(mediaObject.getString("codecId"));
                        // The codec is the part after the slash in the mime type, for example
                        // "video/VP8" gives "VP8". The mime type comes from the codec entries
                        // collected before this pass.
                        String codecType = mime.split("/")[1];

                        if (mediaType.equals("audio")) {
                            stats.getAudioStats().setInPacketReceived(mediaObject.getInt("packetsReceived"));
                            stats.getAudioStats().setInCodec(codecType);
                            stats.getAudioStats().setInPacketLost(mediaObject.getInt("packetsLost"));
                            stats.getAudioStats().setByteReceived(mediaObject.getInt("bytesReceived"));
                        } else if (mediaType.equals("video")) {
                            stats.getVideoStats().setInPacketReceived(mediaObject.getInt("packetsReceived"));
                            stats.getVideoStats().setInCodec(codecType);
                            stats.getVideoStats().setByteReceived(mediaObject.getInt("bytesReceived"));
                            stats.getVideoStats().setInPacketLost(mediaObject.getInt("packetsLost"));
                        }
                    }
                    break;
                    case "outbound-rtp": {
                        String mediaType = mediaObject.getString("mediaType");
                        String mime = codecMap.get(mediaObject.getString("codecId"));
                        String codecType = mime.split("/")[1];
                        if (mediaType.equals("audio")) {
                            stats.getAudioStats().setOutPacketSent(mediaObject.getInt("packetsSent"));
                            stats.getAudioStats().setByteSent(mediaObject.getInt("bytesSent"));
                            stats.getAudioStats().setOutCodec(codecType);
                        } else if (mediaType.equals("video")) {
                            stats.getVideoStats().setOutPacketSent(mediaObject.getInt("packetsSent"));
                            stats.getVideoStats().setByteSent(mediaObject.getInt("bytesSent"));
                            stats.getVideoStats().setOutCodec(codecType);


                            // Shown as "NACK/PLI"; for example 12 NACKs and 3 PLIs give "12/3".
                            int NACK = mediaObject.getInt("nackCount");
                            int PLI = mediaObject.getInt("pliCount");
                            stats.getVideoStats().setNack(NACK + "/" + PLI);
                        }
                    }
                    break;
                    case "track": {
                        String kind = mediaObject.getString("kind");
                        // Remote tracks give the received resolution and local tracks the sent
                        // one, written as width x height, for example "640x360".
                        Boolean isRemote = mediaObject.getBoolean("remoteSource");
                        if (kind.equals("video")) {
                            String resolution = mediaObject.getInt("frameWidth") + "x" + mediaObject.getInt("frameHeight");
                            if (isRemote) {
                                stats.getVideoStats().setInResolution(resolution);
                            } else {
                                stats.getVideoStats().setOutResolution(resolution);
                            }
                        }
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        stats.getVideoStats().setInPercentageLost(calculatePercentageLost(stats.getVideoStats().getInPacketReceived(), stats.getVideoStats().getInPacketLost()));
        stats.getVideoStats().setOutPercentageLost(calculatePercentageLost(stats.getVideoStats().getOutPacketSent(), stats.getVideoStats().getOutPacketLost()));
        stats.getAudioStats().setOutPercentageLost(calculatePercentageLost(stats.getAudioStats().getOutPacketSent(), stats.getAudioStats().getOutPacketLost()));
        stats.getAudioStats().setInPercentageLost(calculatePercentageLost(stats.getAudioStats().getInPacketReceived(), stats.getAudioStats().getInPacketLost()));
        stats.getVideoStats().setOutConfiguredBitRate(mBandWidth + "kbps");
        stats = calculateBitrate(stats);
        stats.setLibVersion(BuildConfig.VERSION_NAME);
        return stats;
    }

    /**
     * Timestamps are in microseconds. A gap above 500000 is divided by 1000 into milliseconds, and
     * smaller gaps are used as they are. Bytes times 8 per millisecond equals kbps. Example: a
     * 1000000 µs gap is 1000 ms, and 125000 more bytes received give 1000000 bits / 1000 = 1000
     * kbps. The first sample gets no bitrates, and each call becomes the next baseline.
     */
    private WebrtcStats calculateBitrate(WebrtcStats newStats) {
        if (mPreviousStats != null && mPreviousStats.getTimeStamp() > 0) {
            double timeDiff = newStats.getTimeStamp() - mPreviousStats.getTimeStamp();
            timeDiff = timeDiff>500000?timeDiff/1000:timeDiff;

            int audioIn = (int) Math.round(((newStats.getAudioStats().getByteReceived() - mPreviousStats.getAudioStats().getByteReceived()) * 8) / timeDiff);
            int audioOut = (int) Math.round(((newStats.getAudioStats().getByteSent() - mPreviousStats.getAudioStats().getByteSent()) * 8) / timeDiff);
            int videoIn = (int) Math.round(((newStats.getVideoStats().getByteReceived() - mPreviousStats.getVideoStats().getByteReceived()) * 8) / timeDiff);
            int videoOut = (int) Math.round(((newStats.getVideoStats().getByteSent() - mPreviousStats.getVideoStats().getByteSent()) * 8) / timeDiff);

            newStats.getAudioStats().setInBitrate(audioIn + "kbps");
            newStats.getAudioStats().setOutBitrate(audioOut + "kbps");
            newStats.getVideoStats().setInBitrate(videoIn + "kbps");
            newStats.getVideoStats().setOutBitrate(videoOut + "kbps");
        }

        mPreviousStats = newStats;
        return newStats;
    }
    /**
     * Zero or negative totals or losses give "0.0%". 3 lost of 200 gives 1.5, so "1.5%". 5 lost of
     * 100 formats as "5" with no dot, so ".0%" is added to give "5.0%".
     */
    private String calculatePercentageLost(int total, int lost) {
        String percentageLose = "0.0%";

        if(total>0 && lost>0) {
            percentageLose = df.format(((float) lost / (float) total) * 100);

            if(percentageLose.split("\\.").length<2){
                percentageLose = percentageLose + ".0%";
            }else{
                percentageLose = percentageLose + "%";
            }
        }
        return percentageLose;
    }

    /**
     * Returns the fixed text "0%".
     */
    private String calculateRecentPercentageLost(){
        return "0%";
    }



    /**
     * Empties the content layout and raises it above the other views.
     */
    private void arrangeContent(){
        mRemoteContentLayout.removeAllViewsInLayout();
        mRemoteContentLayout.bringToFront();

    }
    /**
     * Does nothing unless Resume has set activityRunning, so a connection made while paused never
     * shows video or starts stats.
     */
    private void callConnected(final PeerConnectionClient peerClient) {

        if(activityRunning) {

            if (mPeerConnectionParams.mSwapPeerVideo) {
                peerClient.setSwapFeeds(true);
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mPeerConnectionParams.mEnableStats) {

                        // The first tick and each later one come after
                        // Constants.STAT_CALLBACK_PERIOD. Ticks run on the timer's thread, and
                        // parsed stats go to the host from the stats callback, not from the UI
                        // thread.
                        statsTimer = new Timer();
                        RTCStatsCollectorCallback callback = new RTCStatsCollectorCallback() {
                            @Override
                            public void onStatsDelivered(RTCStatsReport report) {
                                WebrtcStats stats = parseWebRTCStats(report);

                                if (mEvents!=null) {
                                    mEvents.onMeetingStats(stats);
                                }
                            }
                        };

                        TimerTask tickTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (peerClient != null) {
                                    peerClient.getStats(callback);
                                }
                            }
                        };
                        statsTimer.schedule(tickTask, Constants.STAT_CALLBACK_PERIOD, Constants.STAT_CALLBACK_PERIOD);
                    }



                    if(peerClient!=null) {
                        peerClient.setRemoteRenderer(mRemoteRendererVideo);
                    }else{
                        peerClient.setRemoteRenderer(null);
                    }

                    mRemoteRendererVideo.setVisibility(View.VISIBLE);

                    // The one MCU connection stands under two keys; with more entries than that
                    // the local preview is hidden. PauseVideo only shows it again while there
                    // are at most two.
                    if(connectedClientTable.size()>2){
                        mLocalRenderer.setVisibility(View.GONE);
                    }else{
                        mLocalRenderer.setVisibility(View.VISIBLE);
                    }

                    updateVideoView(peerClient);
                    mEvents.onCallConnected();
                }

            });
        }
    }


    /**
     * Removing the layout's children first lets addView succeed when the renderer is already
     * inside it, since Android throws when a view that has a parent is added again. The peerClient
     * argument is not read.
     */
    protected void updateVideoView( PeerConnectionClient peerClient) {
        mLocalRenderer.setScalingType(mScalingType);

        mRemoteRendererVideo.setMirror(false);
        mRemoteRenderLayout.removeAllViewsInLayout();


        mRemoteRenderLayout.addView(mRemoteRendererVideo);
        mRemoteRenderLayout.bringToFront();

        mRemoteRendererVideo.setScalingType(mScalingType);
        mRemoteRendererVideo.setMirror(false);

    }

}
