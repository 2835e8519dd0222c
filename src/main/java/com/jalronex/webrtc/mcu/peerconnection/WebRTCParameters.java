/*
 * Holds the settings for one WebRTC call, such as ICE servers, the EGL context, video renderers
 * and sinks, audio and video parameters, conference credentials and event listeners. Lombok's
 * @Data generates a getter and setter for each field, so callers fill in an instance through its
 * setters before passing it on.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.content.Context;
import android.widget.ImageView;

import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.mcu.peerconnection.events.OnMeetingEvents;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PreviewPosition;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.VideoParams;

import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.Data;
import lombok.ToString;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

@Data
@ToString
public class WebRTCParameters {
    WebRTCInterface webRTCInterface=null; //interface for receiving/sending events

    private boolean myRoom = false;
    private String roomNumber = ""; //room number

    private boolean tablet = false;
    private int backgroudColor=0x000000;
    private ImageView contentViewer=null;

    private VideoSink localVideoSink=null;
    private VideoSink remoteVideoSink=null;

    /**
     * Has no initializer, so it stays null until a list is set.
     */
    private List<PeerConnection.IceServer> iceServers;
    private ExecutorService executor; //may be null
    private EglBase eglBase = null;
    /**
     * Defaults to true, so a new instance starts in preview-only mode until this is set to false.
     */
    private boolean previewOnly=true;
    private Context context=null;
    private SurfaceViewRenderer pipRender = null, fullscreenRender = null;
    private PreviewPosition previewPosition=null;

    private String confToken=null, confUrl=null, webserviceUrl=null, displayName=null;

    private VideoParams videoParams=null;
    private AudioParams audioParams=null;
    private VideoCapturer videoCapturer=null;

    /**
     * Has no initializer, so it is 0 until set, as is videoBorder.
     */
    private int bandwidth;
    private int videoBorder;
    private OnMeetingEvents onMeetingEvents=null;
    private CallDetails callDetails=null;

    private boolean enableAudio=true;
}
