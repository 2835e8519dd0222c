/*
 * The control bar's callbacks forward to the MeetingRoomV2 made by join, so they need join to have
 * run first; before that meetingRoomV2 is null. The speaker button instead toggles the system
 * AudioManager directly. getJwtToken is a static helper that signs a room, name and bandwidth
 * payload with HMAC-SHA256 in the three-part header.payload.signature form.
 */
package com.torronix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.jalronex.webrtc.utils.AppRTCAudioManager;
import com.jalronex.webrtc.utils.Constants;
import com.torronix.conferencev2.MeetingControlFragmentV2;
import com.torronix.conferencev2.MeetingRoomV2;
import com.torronix.conferencev2.entity.Pip;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: the login page (meeting id, display name, join). Joining runs the meeting in this
 * activity through MeetingRoomV2; leaving it shows the login page again.
 */
public class NativeLogin extends Activity implements MeetingControlFragmentV2.OnMeetingControlEvents {
    private static final String TAG = "NativeLogin";
    /**
     * HMAC key with which getJwtToken signs tokens.
     */
    private static final String TOKEN_KEY = "torronix-conference";
    /**
     * URL-safe alphabet, no line breaks and no '=' padding, the form JWT segments use.
     */
    private static final int TOKEN_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private MeetingRoomV2 meetingRoomV2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_login);
        findViewById(R.id.join).setOnClickListener(v -> join());
    }

    private void join() {
        // Trimmed first, so input of only spaces counts as empty and the press is ignored.
        String id = ((EditText) findViewById(R.id.meeting_id)).getText().toString().trim();
        String name = ((EditText) findViewById(R.id.display_name)).getText().toString().trim();
        if (id.isEmpty() || name.isEmpty()) {
            return;
        }
        // A new room for each join, replacing any earlier reference.
        meetingRoomV2 = new MeetingRoomV2();
        meetingRoomV2.initMeetingView(this, id, name, readPip());
    }

    /**
     * The pip placement shipped with the app in assets/pip.json.
     */
    private Pip readPip() {
        // The reader is closed by try-with-resources; a missing or unreadable asset gives null,
        // which initMeetingView then receives as the pip.
        try (Reader reader = new InputStreamReader(getAssets().open("pip.json"), StandardCharsets.UTF_8)) {
            return Constants.GSON.fromJson(reader, Pip.class);
        } catch (IOException e) {
            Log.e(TAG, "pip settings", e);
            return null;
        }
    }

    /**
     * A signed token (JWT, HS256) naming the meeting room and the caller for the signalling server.
     */
    public static String getJwtToken(String id, String name, int bandwidth) {
        try {
            // Example: id r, name n and bandwidth 512 give a payload with room r, name n and
            // bandwidth as the number 512.
            JSONObject payload = new JSONObject().put("room", id).put("name", name).put("bandwidth", bandwidth);
            String content = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature covers the exact header.payload text and is encoded the same way as
            // the other two segments.
            return content + "." + base64(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException e) {
            // Checked failures become an unchecked exception, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, TOKEN_FLAGS);
    }

    @Override
    public void onLeaveButtonPressed() {
        meetingRoomV2.leaveButtonPressed();
    }

    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice) {
        Log.d(TAG, "audio device " + audioDevice);
    }

    @Override
    public boolean onMicButtonPressed() {
        return meetingRoomV2.micButtonPressed();
    }

    @Override
    public boolean onVideoButtonPressed() {
        // The control bar shows the active video icon for true, so it gets "not paused".
        return !meetingRoomV2.videoButtonPressed();
    }

    @Override
    public boolean onSpeakerButtonPressed() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        // Reads the state back, so the result is what the device now reports.
        return audioManager.isSpeakerphoneOn();
    }
}
