/*
 * Entry of a step chain whose order the return types fix: the local order is init, preview size,
 * connection parameters, media parameters, render, capturer, build; the remote order is init with
 * localClient, connection parameters, remote render, ICE servers, build.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import android.content.Context;

import com.jalronex.webrtc.p2p.peerutils.P2PClient;
import com.jalronex.webrtc.p2p.peerutils.P2PEvents;

import java.util.concurrent.Executor;

/**
 * First step of a peer's params: the local client's chain goes on to video settings, a remote
 * client's (given the local client) to connection parameters.
 */
public interface PeerMust {
    VideoParamsSteps init(Context context, Executor executor, String clientID, P2PEvents p2PEvents);

    ConnectionParams init(Context context, Executor executor, String clientID, P2PEvents p2PEvents, P2PClient localClient);
}
