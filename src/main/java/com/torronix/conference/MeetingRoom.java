/*
 * Runs a WebRTC meeting screen. It reads room, token, display name, bandwidth and ID from the
 * launching intent, makes sure camera and microphone permission is granted, then adds the control
 * fragment and starts the meeting through TSTInterfaceMCU. It builds time-limited TURN credentials
 * with HMAC-SHA1 and passes renderers, layouts and ICE servers in a positional Object array.
 * Control-bar callbacks forward to mInterFace. Meeting events come back through OnMeetingEvents: a
 * disconnect returns home, and content URLs are loaded with Picasso one at a time. mInterFace
 * stays null until permission is granted, so the lifecycle hooks that touch it check for null.
 */
package com.torronix.conference;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.torronix.NativeLogin;
import com.torronix.R;
import com.jalronex.webrtc.TSTInterfaceMCU;
import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.WebrtcStats;
import com.jalronex.webrtc.utils.AppRTCAudioManager;
import com.jalronex.webrtc.utils.Constants;
import com.jalronex.webrtc.utils.PercentFrameLayout;
import com.jalronex.webrtc.utils.UnhandledExceptionHandler;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class MeetingRoom extends Activity implements TSTInterfaceMCU.OnMeetingEvents, MeetingControlFragment.OnMeetingControlEvents {
    /**
     * Written by isLargeScreenDevice and used as the Picasso resize size on large screens.
     */
    private static int DISPLAY_HEIGHT;
    private static int DISPLAY_WIDTH;
    private String roomNumber = "";
    private String jwtToken = "";
    private String dispName = "";
    private int bandWidth = 0;

    RelativeLayout pauseVideoImage = null;

    PercentFrameLayout mLocalRenderLayout = null;
    PercentFrameLayout mRemoteRenderLayout = null;
    PercentFrameLayout mRemoteContentLayout = null;

    SurfaceViewRenderer mLocalRenderer = null;
    SurfaceViewRenderer mRemoteRenderer = null;
    private RelativeLayout mParentLayout = null;

    TSTInterfaceMCU mInterFace = null;
    boolean isLargeScreenDevice = false;

    /**
     * Minimum screen diagonal, in inches, for the large-screen path.
     */
    private double TAB_SIZE = 7.5;
    private int mDispHeight = 0;
    private int mDispWidth = 0;

    private MeetingControlFragment mControlFragment = null;
    private boolean isMCU = true;

    /**
     * Replaced in onCreate by the intent extra, which is null if that extra is absent.
     */
    private String _myID = "1111111111111111111";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must precede setContentView, so the window setup runs first, even
        // before super.onCreate.
        initWakeLock();
        // Besides the boolean result, this call fills DISPLAY_WIDTH and DISPLAY_HEIGHT.
        isLargeScreenDevice = isLargeScreenDevice(this, TAB_SIZE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_room);
        pauseVideoImage = findViewById(R.id.rel_brandView);

        jwtToken = getIntent().getStringExtra(getString(R.string.INTENT_EXTRA_JWTTOKEN));
        dispName = getIntent().getStringExtra(getString(R.string.INTENT_EXTRA_DISPNAME));
        roomNumber = getIntent().getStringExtra(getString(R.string.INTENT_EXTRA_ROOMNUMBER));
        bandWidth = getIntent().getIntExtra(getString(R.string.INTENT_EXTRA_BANDWIDTH), 0);
        _myID = getIntent().getStringExtra(getString(R.string.INTENT_EXTRA_MYID));

        mLocalRenderLayout = findViewById(R.id.local_video_layout);

        mRemoteRenderLayout = findViewById(R.id.remote_video_layout);
        // mImageContent is declared further down, next to the content-loading code that uses it.
        mImageContent = findViewById(R.id.contentView);
        mRemoteContentLayout = findViewById(R.id.content_layout);
        mLocalRenderer = findViewById(R.id.local_video_view);
        mRemoteRenderer = findViewById(R.id.remote_video_view);
        mParentLayout = findViewById(R.id.rl_mainVideoParent);

        // The meeting starts either now or later from onRequestPermissionsResult.
        requestPermission();
    }

    protected void requestPermission() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        int hasAudioPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);

        // Both permissions must already be granted. Otherwise both are requested together, and the
        // answer arrives in onRequestPermissionsResult.
        if(hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasAudioPermission == PackageManager.PERMISSION_GRANTED) {
            initMeetingControls();
            startMeeting();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, Constants.REQUEST_CODE_CAMERA);
        }
    }

    /**
     * Pixel size of the default display in its current orientation.
     */
    private void initDisplay() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mDispHeight = outMetrics.heightPixels;
        mDispWidth = outMetrics.widthPixels;
    }
    /**
     * Once added, the fragment's onAttach casts this activity to OnMeetingControlEvents, which
     * this class implements.
     */
    private void initMeetingControls() {
        mControlFragment = new MeetingControlFragment();
        FragmentManager fragmentManager  = getFragmentManager();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.add(R.id.call_fragment_container, mControlFragment);
        fTransaction.commit();
    }
    private void startMeeting() {
        initDisplay();

        String secret = "videoplatform";
        // The relay's shared key is a setting (TURN_SHARED_SECRET), not part of the code.
        String password = getString(R.string.TURN_SHARED_SECRET);
        // TURN credentials expire three hours from now
        String timeStamp = ""+(System.currentTimeMillis()/1000 + 3 * 3600);
        // Example: with the clock at 1,000,000 s the expiry is 1,010,800, so the username is
        // "1010800:videoplatform".
        String username = timeStamp + ":" + secret;
        // The TURN password is the Base64 HMAC-SHA1 of the username, keyed with the configured
        // shared key.
        String turnPassword = computeSignature(username,password);

        // The list holds STUN, then TURN over TCP, then TURN over TLS, all with the same
        // credentials.
        final List<PeerConnection.IceServer> iceServers = new LinkedList<>();

        PeerConnection.IceServer current = new PeerConnection.IceServer("stun:turn.meeting-service.example:3478");
        iceServers.add(current);
        current = new PeerConnection.IceServer("turn:turn.meeting-service.example:443?transport=tcp",username, turnPassword);
        iceServers.add(current);
        current = new PeerConnection.IceServer("turns:turn.meeting-service.example:443?transport=tcp",username, turnPassword);
        iceServers.add(current);

        // The UDP relay goes in array slot 8 instead of the list.
        PeerConnection.IceServer iceUDP = new PeerConnection.IceServer("turn.meeting-service.example:443?transport=udp", username, turnPassword);

        // Entries are positional, so moving one changes which value the TSTInterfaceMCU
        // constructor finds in each slot.
        Object [] objArray = new Object[14];
        objArray[0] = this;
        objArray[1] = getString(R.string.SIO_URL);

        objArray[2] = mLocalRenderer;
        objArray[3] = mLocalRenderLayout;
        objArray[4] = mRemoteRenderer;
        objArray[5] = mRemoteRenderLayout;

        objArray[6] = mParentLayout;
        objArray[7] = isMCU;
        objArray[8] = iceUDP;
        objArray[9] = 1;

        objArray[10] = 64;
        objArray[11] = mRemoteContentLayout;
        objArray[12] = iceServers;
        objArray[13] = new CallDetails(_myID, getString(R.string.PARTICIPANT_LIST_URL));
        mInterFace = new TSTInterfaceMCU(objArray);
        // Concatenating with "" turns a null roomNumber into the text "null".
        mInterFace.StartMeeting(this, dispName, ""+roomNumber, bandWidth, _myID, jwtToken);
        // Touching the local preview switches cameras. Returning false leaves the touch
        // unconsumed.
        mLocalRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mInterFace.ToggleCamera();
                return false;
            }
        });
    }
    /**
     * The key bytes and message bytes use the platform default charset.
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

        byte[] text = baseString.getBytes();
        byte[] rawHmac = mac.doFinal(text);
        // Base64.DEFAULT ends the output with a line break, and trim removes it before the value
        // is used as a password.
        return Base64.encodeToString(rawHmac,Base64.DEFAULT).trim();
    }

    private void initWakeLock() {
        // Uncaught exceptions on any thread go to UnhandledExceptionHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(
                new UnhandledExceptionHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags keep the screen on and let the meeting show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Sticky immersive mode hides the status and navigation bars, which reappear only briefly
        // on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null while permission is still pending or was refused.
        if(mInterFace != null)
            mInterFace.Pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mInterFace != null)
            mInterFace.Resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both results, camera and microphone in request order, must be granted. An empty array,
        // as from a cancelled request, returns home.
        if (grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            initMeetingControls();
            startMeeting();
        } else {
            gotoHome();
        }
    }

    /**
     * Sets RESULT_OK with an intent naming NativeLogin and closes this screen, so the caller
     * receives the result.
     */
    private void gotoHome() {
        Intent intent = new Intent(this, NativeLogin.class);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    /**
     * Example: 1080x1920 pixels at 400 dpi on both axes gives 2.7 by 4.8 inches. The diagonal is
     * about 5.51, which is below 7.5, so the result is false.
     */
    public static boolean isLargeScreenDevice(Activity activity, double inches) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Compute screen size
        DISPLAY_WIDTH = displayMetrics.widthPixels;
        DISPLAY_HEIGHT = displayMetrics.heightPixels;
        float screenHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
        float screenWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
        double screenDiagonal = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));

        // Large screen when the diagonal reaches the given size in inches
        return screenDiagonal >= inches;
    }

    @Override
    public void onMeetingDisconneted(String message) {
        // Logs the reason and then leaves the meeting screen.
        System.out.println("MSG " + message);
        gotoHome();
    }

    @Override
    public void onMeetingStats(WebrtcStats stats) {

    }

    @Override
    public void onCallConnected() {

    }

    /**
     * A border marks a view still connecting, and resource 0 clears it once the connection
     * completes.
     */
    @Override
    public void onUpdateViews(SurfaceViewRenderer view, boolean connectionComplete) {
        if(!connectionComplete) {
            view.setBackgroundResource(R.drawable.border);
        }
        else {
            view.setBackgroundResource(0);
        }
    }
    @Override
    public boolean onSpeakerButtonPressed() {
        // The new speaker state goes back to the fragment, which styles its button from it.
        return mInterFace.changeSpeakerPhone();
    }

    @Override
    public boolean onVideoButtonPressed() {
        // True hides the brand overlay, and false shows it over the video.
        boolean vStatus = mInterFace.PauseVideo();
        if(vStatus) {
           pauseVideoImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            pauseVideoImage.setVisibility(View.VISIBLE);
        }
        return vStatus;
    }

    @Override
    public void onCameraTogglePressed() {
        mInterFace.ToggleCamera();
    }

    @Override
    public boolean onMicButtonPressed() {
        // Returned unchanged, and the fragment shows the plain mic icon for true.
        return mInterFace.MuteMic();

    }

    @Override
    public void onLeaveButtonPressed() {
        // Leaving and ending both call EndMeeting.
        mInterFace.EndMeeting();
    }

    @Override
    public void onEndButtonPressed() {
        mInterFace.EndMeeting();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only ends a started meeting and does not
        // finish the activity directly.
        if(mInterFace != null)
            mInterFace.EndMeeting();
    }
    /**
     * currentUrl is the image being loaded or shown, and latestUrl is the newest URL received.
     */
    private String currentUrl = "";
    private String latestUrl = "";
    /**
     * The Target is kept in a field so it stays strongly reachable while Picasso loads into it.
     */
    private Target mContentTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // After showing a bitmap, a newer URL that arrived during the load is loaded next.
            // Example: A is loading and B arrives, so latestUrl becomes B. When A lands it is
            // shown, and then B is loaded.
            mImageContent.setImageBitmap(bitmap);
            isImageLoaded = true;
            if(currentUrl.equals(latestUrl) || !isImageLoaded)
                return;

            //Load latest image...
            isImageLoaded = false;
            currentUrl = latestUrl;

            if(isLargeScreenDevice) {
                Picasso.with(MeetingRoom.this)
                        .load(currentUrl)
                        .resize(DISPLAY_WIDTH, DISPLAY_HEIGHT).into(mContentTarget);
            }
            else {
                Picasso.with(MeetingRoom.this)
                        .load(currentUrl)
                        .into(mContentTarget);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failure frees the loader without retrying, so the next onContentData call starts a
            // new load.
            isImageLoaded = true;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    ImageView mImageContent = null;
    ImageView imageViewConverter = null;
    /**
     * True means no content load is in progress.
     */
    private boolean isImageLoaded = true;

    @Override
    public void onContentData(String contentUrl) {
        // Every call records the newest URL, but a load starts only when idle; otherwise the
        // running load's callback picks it up.
        latestUrl = contentUrl;
        if(isImageLoaded) {
            isImageLoaded = false;
            currentUrl = latestUrl;
            if(isLargeScreenDevice) {
                Picasso.with(this)
                        .load(currentUrl)
                        .resize(DISPLAY_WIDTH, DISPLAY_HEIGHT).into(mContentTarget);
            }
            else {
                Picasso.with(this)
                        .load(currentUrl)
                        .into(mContentTarget);
            }
        }

    }

    /**
     * Participant list updates are ignored here.
     */
    @Override
    public void onParticipantList(String inputParticipantList) {

    }

    /**
     * Audio device changes are ignored here.
     */
    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice) {

    }
}
