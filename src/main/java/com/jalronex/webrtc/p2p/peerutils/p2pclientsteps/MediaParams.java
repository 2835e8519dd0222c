/*
 * Local chain step after connection parameters; audio and video settings go in together, then the
 * renderer step follows.
 */
package com.jalronex.webrtc.p2p.peerutils.p2pclientsteps;

import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.VideoParams;

/**
 * Audio and video settings of the local client.
 */
public interface MediaParams {
    RenderSteps setMediaParams(AudioParams audioParams, VideoParams videoParams);
}
