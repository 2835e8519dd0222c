/*
 * Builds the in-meeting control bar and forwards its button presses to the hosting activity, which
 * must implement OnMeetingControlEvents. onAttach stores that activity as the listener and loads a
 * shared icon typeface once; onCreateView then inflates the layout, wires each button and sets
 * starting icons. The speaker, video and mic handlers call the listener and restyle their button
 * from the boolean it returns, so the listener's return value alone decides the displayed state.
 */
package com.torronix.conferencev2;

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
import com.jalronex.webrtc.utils.AppRTCAudioManager;
import com.jalronex.webrtc.utils.Constants;

public class MeetingControlFragmentV2 extends Fragment
{
    private Button bt_More=null;
    private Button bt_VideoToggle=null;
    private Button bt_Speaker=null;
    private Button bt_video = null;
    private Button bt_Mic=null;
    private Button bt_Leave=null;
    /**
     * Set in onAttach, which runs before onCreateView, so it is assigned by the time any button
     * click arrives.
     */
    private OnMeetingControlEvents meetingEvents = null;
    private View controlView = null;
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        controlView =  inflater.inflate(R.layout.action_meeting_layout, container, false);
         bt_More = controlView.findViewById(R.id.bt_more);
        bt_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        bt_VideoToggle = controlView.findViewById(R.id.bt_videoToggle);
        bt_VideoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        bt_Speaker = controlView.findViewById(R.id.bt_speaker);
        bt_Speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              // The returned flag picks the look: false gives text "v" with normal colors and
              // circle_bg, true gives "u" with clicked colors and circle_click.
              boolean result =  meetingEvents.onSpeakerButtonPressed();
              if(!result){
                  bt_Speaker.setText("v");
                  bt_Speaker.setTextColor(getResources().getColor(R.color.meeting_button_text_color_normal));
                  bt_Speaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_bg));
              }else{
                  bt_Speaker.setTextColor(getResources().getColor(R.color.meeting_button_text_color_clicked));
                  bt_Speaker.setText("u");
                  bt_Speaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_click));
              }
            }
        });
        bt_video = controlView.findViewById(R.id.bt_video);
        bt_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // True shows the active video drawable, false the plain one.
                boolean res = meetingEvents.onVideoButtonPressed();
                if(res){
                    bt_video.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_video_active));
                }
                else{
                    bt_video.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_video));
                }
            }
        });
        bt_Mic = controlView.findViewById(R.id.bt_mic);
        bt_Mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // True shows the muted mic drawable, false the normal mic drawable.
             boolean result=  meetingEvents.onMicButtonPressed();
             if(result){
                 bt_Mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_mic_mute));
             }
             else{
                 bt_Mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_mic));
             }
            }
        });
        // Starting icons match a false mic result and a true video result; they are set here
        // because the handlers only restyle after a press.
        bt_Mic.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_mic));
        bt_video.setBackgroundDrawable(getResources().getDrawable(R.drawable.hd_icon_video_active));
        bt_Leave = controlView.findViewById(R.id.bt_leaveMeeting);
        bt_Leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only forwards the press; the listener decides what leaving involves.
                meetingEvents.onLeaveButtonPressed();
            }
        });

        return controlView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The typeface lives in a shared static, so it is read from assets only by the first
        // fragment to attach.
        if(Constants.BUTTONS_TYPEFACE==null){
            Constants.BUTTONS_TYPEFACE = Typeface.createFromAsset(activity.getAssets(), "font/fonticons.ttf");
        }

        // Throws ClassCastException if the activity does not implement OnMeetingControlEvents.
        meetingEvents = (OnMeetingControlEvents) activity;

    }
    /**
     * Callbacks the host supplies; the three boolean methods return the new state that decides
     * each button's look.
     */
    public interface OnMeetingControlEvents{
        void onLeaveButtonPressed();
        void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice);
        boolean onMicButtonPressed();
        boolean onVideoButtonPressed();
        boolean onSpeakerButtonPressed();
    }
}
