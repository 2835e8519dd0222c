/*
 * Frames never go to a SurfaceViewRenderer directly: local frames are handed to localProxy and
 * remote frames to remoteProxy, and routeFeeds points each proxy at one of the two renderers
 * according to swapFeeds. Because the proxies stay fixed, swapping or replacing a renderer never
 * touches the superclass. The constructors turn VideoParams into mcu parameters, register
 * localProxy as the local render and route at once; camera start and teardown run on the
 * superclass's executor.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.util.Log;

import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
import com.jalronex.webrtc.mcu.peerconnection.events.PeerConnectionEvents;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.SignalingParameters;
import com.jalronex.webrtc.params.VideoParams;

import java.util.Collections;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * The older client API (camera preview and TSTInterfaceMCU) on top of the mcu client: renderers
 * instead of sinks, and feeds that can be swapped between them.
 */
public class PeerConnectionClient extends com.jalronex.webrtc.mcu.peerconnection.PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    /** Options of the older API, read by its caller (TSTInterfaceMCU). */
    public static class PeerConnectionParameters {
        public boolean mSwapPeerVideo;
        public boolean mEnableStats = true;
    }

    private final ProxyVideoSink localProxy = new ProxyVideoSink();
    private final ProxyVideoSink remoteProxy = new ProxyVideoSink();
    private final SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    /**
     * False means each proxy feeds its own renderer; true crosses them.
     */
    private boolean swapFeeds = false;

    /** Preview client: the camera goes to localRender. */
    public PeerConnectionClient(Context context, EglBase eglBase, VideoParams videoParams, SurfaceViewRenderer localRender) {
        // No events and no remote renderer, so remoteProxy targets null until setRemoteRenderer
        // supplies one.
        this(context, eglBase, videoParams, new PeerConnectionParameters(), null, localRender, null);
    }

    /** Meeting client: local media and the remote video in one peer connection. */
    public PeerConnectionClient(Context context, EglBase eglBase, VideoParams videoParams, PeerConnectionParameters params,
                                PeerConnectionEvents events, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        // The parameter helpers are static because they run before super returns, when no instance
        // state exists yet.
        super(webRTCParameters(context, eglBase), mcuParameters(videoParams), events);
        this.localRenderer = localRender;
        this.remoteRenderer = remoteRender;
        // localProxy is registered once; routeFeeds then gives both proxies their first targets.
        setLocalRender(localProxy);
        routeFeeds();
    }

    private static WebRTCParameters webRTCParameters(Context context, EglBase eglBase) {
        WebRTCParameters webRTCParameters = new WebRTCParameters();
        webRTCParameters.setContext(context);
        webRTCParameters.setEglBase(eglBase);
        return webRTCParameters;
    }

    private static com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters mcuParameters(VideoParams v) {
        // Audio always comes from a fresh AudioParams, so this client cannot change audio
        // settings; only video follows videoParams.
        AudioParams a = new AudioParams();
        return new com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters(v.isVideoenabled(),
                v.isEnabledLoopback(), v.isEnabledTracing(), v.getVideoWidth(), v.getVideoHeight(), v.getVideoFPS(),
                v.getVideoBitrate(), v.getVideoCodec(), v.isHardwareEncoding(), v.isFlexFEC(), a.getAudioBitrate(),
                a.getAudioCodec(), a.isEnabledAudioProcessing(), a.isEnabledAECDump(), a.isEnabledOpenSLES(),
                a.isEnabledBuiltInAEC(), a.isEnabledBuiltInAGC(), a.isEnabledBuiltInNS(), a.isEnabledLevelControl(),
                a.isDisableWebRtcAGCAndHPF(), a.isEnableRtcEventLog(), a.isUseLegacyAudioDevice(), null);
    }

    /**
     * Example: with swapFeeds true, localProxy targets remoteRenderer and remoteProxy targets
     * localRenderer. Synchronized like the setters, so both targets change under one lock and a
     * swap never meets a half-updated pair.
     */
    private synchronized void routeFeeds() {
        localProxy.setTarget(swapFeeds ? remoteRenderer : localRenderer);
        remoteProxy.setTarget(swapFeeds ? localRenderer : remoteRenderer);
    }

    /** Starts the camera into the local renderer, on the shared executor. */
    public void createVideoTrackExecutor(VideoCapturer videoCapturer) {
        // Returns at once; the track is created later on the executor.
        executor.execute(() -> createVideoTrack(videoCapturer));
    }

    /** Stops the camera and disposes source, track and factory; returns once that is done. */
    public void stopPreview() {
        // Detached first, so no frame reaches the renderer while the media is being released.
        localProxy.setTarget(null);
        try {
            // get() blocks until releaseLocalMedia has run on the executor, so camera and renderer
            // are free when this returns; any failure, including interruption, is logged rather
            // than thrown.
            executor.submit(this::releaseLocalMedia).get();
        } catch (Exception e) {
            Log.e(TAG, "stopPreview failed", e);
        }
    }

    /** Old-API form: local media from videoCapturer, remote video to the remote renderer. */
    public void createPeerConnection(VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
        // The remote sink list always holds exactly remoteProxy, whatever renderer it points at.
        createPeerConnection(localProxy, Collections.singletonList(remoteProxy), videoCapturer, signalingParameters);
    }

    /** Shows the local video in the remote renderer and the remote video in the local one. */
    public synchronized void setSwapFeeds(boolean swap) {
        swapFeeds = swap;
        routeFeeds();
    }

    /** The renderer that shows (and measures) the received video; null stops showing it. */
    public synchronized void setRemoteRenderer(SurfaceViewRenderer renderer) {
        // With null, whichever proxy would feed the remote renderer targets null instead:
        // remoteProxy, or localProxy when swapped.
        remoteRenderer = renderer;
        routeFeeds();
    }
}
