/*
 * Shows the meeting control bar and sends each button press to the hosting activity through
 * OnMeetingControlEvents. For the speaker, video and mic buttons, the boolean each callback
 * returns sets the button's look. onAttach must run before onCreateView. It stores the activity as
 * the callback target and loads the icon typeface that every button gets at the end of
 * onCreateView. The typeface lives in a static Constants field, so all instances share it.
 */
package com.torronix.conference;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.torronix.R;
import com.jalronex.webrtc.utils.Constants;

public class MeetingControlFragment extends Fragment {
    /**
     * Set only in onAttach, so every click handler depends on the fragment being attached first.
     */
    private OnMeetingControlEvents meetingEvents = null;
    private View controlView = null;
    private Button bt_More = null;
    private Button bt_Speaker = null;
    private Button bt_video = null;
    private Button bt_Mic = null;
    private Button bt_Leave = null;
    private Button bt_End = null;
    private Button bt_ToggleVideo = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The typeface is loaded once per process because the field is static, and later attaches
        // reuse it.
        if(Constants.BUTTONS_TYPEFACE == null) {
            Constants.BUTTONS_TYPEFACE = Typeface.createFromAsset(activity.getAssets(),
                    "font/fonticons.ttf");
        }
        // The cast throws ClassCastException if the host activity does not implement
        // OnMeetingControlEvents.
        meetingEvents = (OnMeetingControlEvents) activity;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        controlView = inflater.inflate(R.layout.action_meeting_layout, container, false);

        bt_More = controlView.findViewById(R.id.bt_more);
        bt_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        bt_Speaker = controlView.findViewById(R.id.bt_speaker);
        bt_Speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned value is the new speaker state: true gives the clicked colour, the
                // "u" text and the circle_click background, and false restores the normal colour,
                // "v" and circle_bg. The text is drawn in the icon typeface set below.
                boolean isSpeaker = meetingEvents.onSpeakerButtonPressed();
                if(!isSpeaker) {
                    bt_Speaker.setText("v");
                    bt_Speaker.setTextColor(getResources().getColor(R.color.meeting_button_text_color_normal));
                    bt_Speaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_bg));
                } else {
                    bt_Speaker.setTextColor(getResources().getColor(R.color.meeting_button_text_color_clicked));
                    bt_Speaker.setText("u");
                    bt_Speaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_click));
                }
            }
        });
        bt_video = controlView.findViewById(R.id.bt_video);
        bt_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True from the host selects the active video drawable, and false selects the
                // plain one.
                if(meetingEvents.onVideoButtonPressed()) {
                    bt_video.setBackground(getResources().getDrawable(R.drawable.hd_icon_video_active));
                }
                else {
                    bt_video.setBackground(getResources().getDrawable(R.drawable.hd_icon_video));
                }
            }
        });

        bt_ToggleVideo = controlView.findViewById(R.id.bt_videoToggle);
        bt_ToggleVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        bt_Mic = controlView.findViewById(R.id.bt_mic);
        bt_Mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here true shows the plain mic icon and false shows the muted icon, so true means
                // the microphone is live.
                if(meetingEvents.onMicButtonPressed()) {
                    bt_Mic.setBackground(getResources().getDrawable(R.drawable.hd_icon_mic));
                }
                else {
                    bt_Mic.setBackground(getResources().getDrawable(R.drawable.hd_icon_mic_mute));
                }
            }
        });

        bt_Leave = controlView.findViewById(R.id.bt_leaveMeeting);
        bt_Leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving carries no state back, so the button's look does not change.
                meetingEvents.onLeaveButtonPressed();
            }
        });

        bt_End = controlView.findViewById(R.id.bt_endMeeting);
        bt_End.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what ending means, and the button keeps its look.
                meetingEvents.onEndButtonPressed();
            }
        });
        // Every button gets the icon typeface only after all views are found, which relies on
        // onAttach having set Constants.BUTTONS_TYPEFACE.
        bt_More.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_Speaker.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_Mic.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_video.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_ToggleVideo.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_Leave.setTypeface(Constants.BUTTONS_TYPEFACE);
        bt_End.setTypeface(Constants.BUTTONS_TYPEFACE);
        return controlView;
    }

    /**
     * The boolean methods return the state after the press, and the fragment styles its buttons
     * from that value.
     */
    public interface OnMeetingControlEvents {
        boolean onSpeakerButtonPressed();
        boolean onVideoButtonPressed();
        void onCameraTogglePressed();
        boolean onMicButtonPressed();
        void onLeaveButtonPressed();
        void onEndButtonPressed();
    }
}
