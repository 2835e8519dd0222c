/*
 * Both methods take the same EGL context and sink; only the returned step differs, so the call
 * made chooses which chain continues.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;

import org.webrtc.EglBase;

/**
 * The sink a client's video goes to: the local one goes on to its capturer, a remote one to ICE servers.
 */
public interface RenderSteps {
    Capturer setRender(EglBase eglBase, ProxyVideoSink videoRenderer);

    IceServer setRemoteRender(EglBase eglBase, ProxyVideoSink videoRenderer);
}
