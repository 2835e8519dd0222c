/*
 * Runs a video conference inside a host activity, using WebRTCInterface for media and signalling
 * and receiving its callbacks through OnMeetingEvents. initMeetingView must be called first: it
 * binds the layout views, places the self-preview from a Pip configuration, requests a token,
 * fills WebRTCParameters, adds the control fragment, starts the WebRTC session and prepares the
 * exit dialog. The toggle methods flip the paused and micMuted flags and return them for the
 * control buttons. Leaving goes through leaveYesPresed, reached from the dialog's yes button or an
 * endcall socket event, and ends by switching back to the login page.
 */
package com.torronix.conferencev2;

import static com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface.printConsolError;
import static com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface.printConsolMessage;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torronix.NativeLogin;
import com.torronix.R;
import com.torronix.conferencev2.entity.Pip;
import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.json.WebrtcStats;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
import com.jalronex.webrtc.mcu.peerconnection.events.OnMeetingEvents;
import com.jalronex.webrtc.utils.Constants;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class MeetingRoomV2 implements OnMeetingEvents {
    private static final String TAG = "MeetingRoomNew";
    /**
     * Placeholder id; initMeetingView replaces it with a fresh random UUID that goes into
     * CallDetails.
     */
    private String _myID = "11111111";


    private String jwtToken = "";

    /**
     * Tapping the self-preview switches camera; before initMeetingView there is no interface and
     * the tap does nothing.
     */
    @OnClick(R.id.preview)
    public void onPreviewClicked() {
        if (webRTCInterface != null)
            webRTCInterface.switchCamera();
    }

    @BindView(R.id.preview)
    SurfaceViewRenderer previewRender;

    @BindView(R.id.remote_video)
    SurfaceViewRenderer fullscreen_video_view;

    @BindView(R.id.contentView)
    ImageView contentViewer;

    @BindView(R.id.login_page_include)
    RelativeLayout loginPageinclude;

    @BindView(R.id.meetin_page_include)
    ConstraintLayout meetingPageInclude;

    /**
     * The same value goes into the token request and into WebRTCParameters.
     */
    private int bandWidth = 512;
    RelativeLayout pauseVideoImage = null;

    WebRTCInterface webRTCInterface = null;

    private Activity activity = null;

    /**
     * Filled setter by setter in initMeetingView and handed to the WebRTCInterface constructor, so
     * every setter must run before that constructor.
     */
    WebRTCParameters parameters = new WebRTCParameters();
    Dialog dialog = null;
    boolean paused = false;
    boolean micMuted = false;
    DialogHolder dialogHolder=null;
    /**
     * Order matters: activity is stored first because later steps read it, ButterKnife.bind must
     * precede setPreviewPosition and the setters that use the bound views, and WebRTCInterface is
     * built only once parameters is complete. Calling it again replaces the id, token and
     * interface and adds another control fragment, but keeps the first exit dialog.
     */
    public void initMeetingView(Activity activity,String meetingId,String displayName,Pip pip) {
        this.activity = activity;
        // Hides the soft keyboard if some view has focus; with no focused view this is skipped.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Stored here, though the arrange methods read fresh metrics each time.
        displayMetrics = activity.getResources().getDisplayMetrics();
        ButterKnife.bind(this, activity);
        setPreviewPosition(pip);
        meetingPageInclude.setBackgroundColor(activity.getResources().getColor(R.color.black));
        jwtToken =NativeLogin.getJwtToken(meetingId,displayName,bandWidth);
        System.out.println("Auth "+meetingId+"  dis : "+displayName);
        // A new id every time the meeting view is initialized.
        _myID = UUID.randomUUID().toString();
        parameters.setPipRender(previewRender);
        parameters.setVideoBorder(R.drawable.border);
        parameters.setPreviewOnly(false);
        parameters.setContentViewer(contentViewer);
        parameters.setTablet(true);
        parameters.setOnMeetingEvents(this);
        parameters.setFullscreenRender(fullscreen_video_view);
        parameters.setIceServers(getICEServers());
        parameters.setContext(activity);
        parameters.setBandwidth(bandWidth);
        parameters.setConfUrl(activity.getString(R.string.SIO_URL));
        parameters.setDisplayName(displayName);
        parameters.setConfToken(jwtToken);
        CallDetails callDetails = new CallDetails(_myID, activity.getString(R.string.PARTICIPANT_LIST_URL));
        parameters.setCallDetails(callDetails);
        // Resets the pause and mute flags and queues the control fragment; commit does not add it
        // immediately.
        initMeetingControls();
        webRTCInterface = new WebRTCInterface(parameters);
        setMeetingRoom(true);
        hideStatusBar();
        initExitDialog(activity,this);
    }

    /**
     * Builds the dialog only on the first call; later calls keep the existing dialog and holder
     * even if another activity is passed.
     */
    public void initExitDialog(Activity activity,MeetingRoomV2 meetingRoomV2) {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.v2_exitdialog);
            // Cancelling, by back or by touching outside, reapplies full-screen mode, as the no
            // button does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideStatusBar();
                }
            });
            dialogHolder = new DialogHolder(dialog,meetingRoomV2);
        }
    }

    /**
     * Does nothing until an activity is stored. Below Jelly Bean it sets the window full-screen
     * flag; otherwise it uses sticky immersive flags that hide both status and navigation bars
     * while keeping the layout stable.
     */
    public void hideStatusBar(){
     if(activity==null)
         return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    /**
     * True shows the meeting page and lets the user rotate freely; false shows the login page and
     * locks landscape.
     */
    private void setMeetingRoom(boolean meeting) {
        if (meeting) {
            meetingPageInclude.setVisibility(View.VISIBLE);
            loginPageinclude.setVisibility(View.INVISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        } else {
            meetingPageInclude.setVisibility(View.INVISIBLE);
            loginPageinclude.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    private MeetingControlFragmentV2 mControlFragment = null;

    /**
     * Each call adds a new fragment into call_fragment_container; leaveYesPresed later removes the
     * one stored here.
     */
    private void initMeetingControls() {
        paused = false;
        micMuted = false;
        mControlFragment = new MeetingControlFragmentV2();

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(R.id.call_fragment_container, mControlFragment);
        ft.commit();

    }
    @Override
    public void onCallConnected() {

    }

    /**
     * One STUN entry followed by two TURN entries with credentials, one over UDP on port 3478 and
     * one over TLS on port 443.
     */
    private List<PeerConnection.IceServer> getICEServers() {
        List<PeerConnection.IceServer> list = new ArrayList<PeerConnection.IceServer>();

        list.add( new PeerConnection.IceServer("stun:turn.conference.example:3478" ) );
        list.add( new PeerConnection.IceServer("turn:turn.conference.example:3478?transport=udp","TURN_USERNAME","TURN_PASSWORD") );
        list.add( new PeerConnection.IceServer("turns:turn.conference.example:443?transport=udp","TURN_USERNAME","TURN_PASSWORD") );
        return list;
    }

    /**
     * Returns the Base64 text of an HMAC-SHA1 over baseString keyed by keyString, both turned into
     * bytes with the platform default charset. Base64.DEFAULT appends a line break, which trim
     * removes.
     */
    private static String computeSignature(String baseString, String keyString) {
        byte[] keyBytes = keyString.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "sha1");

        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // sign it, base64 it, change it to string and return.
        byte[] base = baseString.getBytes();
        return Base64.encodeToString(mac.doFinal(base), Base64.DEFAULT).trim();
    }

    /**
     * This and the participant callback only log the received object as JSON through the shared
     * Gson.
     */
    @Override
    public void onMeetingStats(WebrtcStats webrtcStats) {
        printConsolMessage(TAG, Constants.GSON.toJson(webrtcStats));
    }

    @Override
    public void onParticipantList(ParticipantList participantList) {
        printConsolMessage(TAG, Constants.GSON.toJson(participantList));
    }

    @Override
    public void onMeetingDisconnected(String reason) {

    }

    @Override
    public void onLeaveMeetingPressed() {

    }

    /**
     * Once the WebRTC side reports cleanup, the screen returns to the login page.
     */
    @Override
    public void onMeetingRoomCleaned() {
        gotoHome();
    }

    /**
     * Shared content is shown in locked landscape; when sharing stops, free rotation returns.
     */
    @Override
    public void onContentSharing(boolean sharing) {
        if (sharing) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    @Override
    public void onSocketEvents(String event, String data) {
        printConsolMessage(TAG, "message " + event);

        // A server endcall runs the same teardown as confirming the exit dialog.
        if (event.equals("endcall")) {
            leaveYesPresed();
        }
    }

    private void gotoHome() {

        setMeetingRoom(false);

    }

    /**
     * Toggles and returns the new paused state. Example: paused is false, pauseVideo runs and true
     * is returned. With no interface the flag is left as is and returned.
     */
    public boolean videoButtonPressed(){
      if(webRTCInterface!=null){
          if(paused){
              webRTCInterface.resumeVideo();
          }else{
              webRTCInterface.pauseVideo();
          }
          paused=!paused;
      }
      return paused;
    }

    /**
     * Same toggle for the microphone: returns true right after muteMic and false after unMuteMic.
     */
    public boolean micButtonPressed(){
        if(webRTCInterface!=null){
            if(micMuted){
                webRTCInterface.unMuteMic();
            }else{

                webRTCInterface.muteMic();
            }
            micMuted=!micMuted;
        }
        return micMuted;
    }

    /**
     * Only shows the confirmation; the meeting ends when yes is chosen.
     */
    public void leaveButtonPressed(){
        if(dialogHolder!=null){
            dialogHolder.showExitDialog();
        }
    }

    /**
     * Each step is null-guarded so this can run from the dialog or a socket event: end the
     * session, remove the control fragment, hide the dialog, then show the login page.
     */
    public void leaveYesPresed(){
        if(webRTCInterface!=null)
        webRTCInterface.endMeeting();

        if(activity!=null&&mControlFragment!=null)
        activity.getFragmentManager().beginTransaction().remove(mControlFragment).commit();
        if(dialogHolder!=null){
            dialogHolder.hideExitDialog();
        }
        gotoHome();
    }

    /**
     * Multiplier on the computed top; with 1 the preview's y equals top.
     */
    private int OFFSET=1;
    Pip latestPipConfiguration=null;
    DisplayMetrics displayMetrics =null;
    /**
     * Stores the configuration for later calls of the public arrange methods and lays out for the
     * current orientation; an undefined orientation leaves the preview untouched.
     */
    private void setPreviewPosition(Pip pip) {
        latestPipConfiguration = pip;

        int orientation = activity.getResources().getConfiguration().orientation;
        if(orientation== Configuration.ORIENTATION_LANDSCAPE){
          arrangePreviewInLandscape();

        }else if(orientation==Configuration.ORIENTATION_PORTRAIT){
            arrangePreviewInPortrait();
        }
    }
    /**
     * Turns the portrait Pip percentages into pixels: width and left scale by screen width, top by
     * screen height, and height is aspect ratio times width. Example on 1080 x 1920: width 25
     * gives 270, left 70 gives 756, top 10 gives 192, aspect ratio 1.5 gives height 405. Elevation
     * 8 on Lollipop and later lifts the preview above other views.
     */
    public void arrangePreviewInPortrait(){

        if(activity==null){
            return;
        }
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        if(latestPipConfiguration!=null){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) previewRender.getLayoutParams();

            float width = (latestPipConfiguration.getPortrait().getWidth() * displayMetrics.widthPixels / 100.0F);
            float top = (latestPipConfiguration.getPortrait().getTop() * displayMetrics.heightPixels / 100.0F);
            float left = (latestPipConfiguration.getPortrait().getLeft() * displayMetrics.widthPixels / 100.0F);
            float height = (latestPipConfiguration.getPortrait().getAspectRatio() * width);
            previewRender.setX(left);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                previewRender.setElevation(8);
            }
            previewRender.setY(top*OFFSET);
            params.width = (int) width;
            params.height = (int) height;
            previewRender.setLayoutParams(params);
            printConsolMessage(TAG, "Pip position portrait(Calculation) : Left :" + left + " top :" + top + " width: " + width + " height :" + height + " elevation : " + previewRender.getElevation());
            // This log reads the view after setLayoutParams; its width and height still show the
            // old size until the next layout pass.
            printConsolMessage(TAG, "Pip position portrait(real position) : Left :" + previewRender.getX() + " top :" + previewRender.getY() + " width: " + previewRender.getWidth() + " height :" + previewRender.getHeight() + " elevation : " + previewRender.getElevation());

        }else{
            printConsolError(TAG,"Pip is null arrangePreviewInPortrait");
        }
        // Runs even when no configuration is stored, unlike the landscape method, where it sits
        // inside the non-null branch.
        previewRender.bringToFront();
    }
    /**
     * Same calculation with the landscape Pip values.
     */
    public void arrangePreviewInLandscape(){

        if(activity==null){
            return;
        }
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        if(latestPipConfiguration!=null){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) previewRender.getLayoutParams();

            float width = (latestPipConfiguration.getLandscape().getWidth() * displayMetrics.widthPixels / 100.0F);
            float top = (latestPipConfiguration.getLandscape().getTop() * displayMetrics.heightPixels / 100.0F);
            float left = (latestPipConfiguration.getLandscape().getLeft() * displayMetrics.widthPixels / 100.0F);
            float height = (latestPipConfiguration.getLandscape().getAspectRatio() * width);
            previewRender.setX(left);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                previewRender.setElevation(8);
            }
            previewRender.setY(top*OFFSET);
            params.width = (int) width;
            params.height = (int) height;
            previewRender.setLayoutParams(params);
            printConsolMessage(TAG, "Pip position landscape(Calculation) : Left :" + left + " top :" + top + " width: " + width + " height :" + height + " elevation : " + previewRender.getElevation());
            printConsolMessage(TAG, "Pip position landscape(real position) : Left :" + previewRender.getX() + " top :" + previewRender.getY() + " width: " + previewRender.getWidth() + " height :" + previewRender.getHeight() + " elevation : " + previewRender.getElevation());
            previewRender.bringToFront();

        }else{
            printConsolError(TAG,"Pip is null arrangePreviewInLandscape");
        }
    }
}
