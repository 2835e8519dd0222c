/*
 * Collects the settings for one peer client in a single mutable object that acts as a step
 * builder. Each step stores its arguments on this object and returns it typed as the interface of
 * the next step, so the compiler restricts which call may follow. One path runs init,
 * setPreviewParams, setConnectionParams, setMediaParams, setRender, setCapurer, then build. The
 * init overload that also takes a local client returns ConnectionParams directly, skipping the
 * preview size step. setRemoteRender leads to setIceServers instead of the capturer step. Lombok
 * @Data adds the getters and setters that other classes read.
 */
package com.jalronex.webrtc.p2p;

import android.content.Context;

import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;
import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.p2p.peerutils.P2PEvents;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.Capturer;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.ConnectionParams;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.IceServer;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.MediaParams;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.PeerBuild;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.PeerMust;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.RenderSteps;
import com.jalronex.webrtc.p2p.peerutils.p2pclientsteps.VideoParamsSteps;
import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.VideoParams;

import java.util.List;
import java.util.concurrent.Executor;

import lombok.Data;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

@Data
public class P2PClientParams implements
        PeerMust, PeerBuild, RenderSteps, VideoParamsSteps, MediaParams, ConnectionParams,
        Capturer, IceServer {

    /**
     * Both setRender and setRemoteRender write eglBase and videosink, so whichever step runs last
     * wins.
     */
    private EglBase eglBase = null;

    /**
     * P2PLayoutManager reads this sink through a client's getParams() and retargets it to an
     * on-screen renderer.
     */
    private ProxyVideoSink videosink;
    private int videoWidth;
    private int videoHeight;
    private int frameRate;

    private Context context = null;
    private Executor executor = null;
    private P2PEvents p2PEvents = null;
    private P2PClient localClient = null;
    private VideoParams videoParams = null;
    private AudioParams audioParams = null;
    private PeerConnectionParameters pcp = null;
    private VideoCapturer capturer = null;
    /**
     * Defaults to an empty string rather than null. P2PEventHandler reads it as the remote id for
     * addressing signalling messages.
     */
    private String clientID = "";
    private List<PeerConnection.IceServer> iceServers = null;


    /**
     * Package-private, so callers outside com.jalronex.webrtc.p2p must start from params().
     */
    P2PClientParams() {
    }

    /**
     * Entry point of the chain. Returns a fresh object typed as PeerMust, so only an init overload
     * can be called first.
     */
    public static PeerMust params() {
        return new P2PClientParams();
    }

    @Override
    public VideoParamsSteps init(Context context,
                                 Executor executor,

                                 String clientID,
                                 P2PEvents p2PEvents
    ) {
        this.context = context;
        this.executor = executor;
        this.p2PEvents = p2PEvents;
        this.clientID = clientID;
        return this;
    }

    /**
     * Same as the other init, but also stores the local client. It returns ConnectionParams, so
     * the preview width, height and frame rate stay at 0.
     */
    @Override
    public ConnectionParams init(Context context, Executor executor, String clientID, P2PEvents p2PEvents, P2PClient localClient) {
        this.context = context;
        this.executor = executor;
        this.p2PEvents = p2PEvents;
        this.localClient = localClient;
        this.clientID = clientID;
        return this;
    }

    @Override
    public Capturer setRender(EglBase eglBase, ProxyVideoSink videoRenderer) {
        this.eglBase = eglBase;
        this.videosink = videoRenderer;
        return this;
    }

    /**
     * Remote variant of setRender. It stores the same two fields but continues to the ICE server
     * step instead of the capturer step.
     */
    @Override
    public IceServer setRemoteRender(EglBase eglBase, ProxyVideoSink videoRenderer) {
        this.eglBase = eglBase;
        this.videosink = videoRenderer;
        return this;
    }

    @Override
    public ConnectionParams setPreviewParams(int videoWidth, int videoHeight, int frameRate) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = frameRate;
        return this;
    }

    @Override
    public MediaParams setConnectionParams(PeerConnectionParameters pcp) {
        this.pcp = pcp;
        return this;
    }

    /**
     * Stores pcp like setConnectionParams but jumps straight to the render step, skipping media
     * params.
     */
    @Override
    public RenderSteps connectionParams(PeerConnectionParameters pcp) {
        this.pcp = pcp;
        return this;
    }


    @Override
    public RenderSteps setMediaParams(AudioParams audioParams, VideoParams videoParams) {
        this.audioParams = audioParams;
        this.videoParams = videoParams;
        return this;
    }

    @Override
    public PeerBuild setCapurer(VideoCapturer capturer) {
        this.capturer = capturer;
        return this;
    }

    @Override
    public PeerBuild setIceServers(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
        return this;
    }

    /**
     * Returns this same object, so values set after build are still visible to anyone holding the
     * result.
     */
    @Override
    public P2PClientParams build() {
        return this;
    }

}
