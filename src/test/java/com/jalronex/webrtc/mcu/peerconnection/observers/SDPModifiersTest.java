/*
 * Checks SDPModifiers.preferCodec, which moves the payload types whose rtpmap names the codec to
 * the front of the audio or video m-line. Both the moved and the remaining payload types keep
 * their order, and every other line stays as it was.
 */
package com.jalronex.webrtc.mcu.peerconnection.observers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDPModifiersTest {
    private static final String SDP = String.join("\r\n", "v=0", "s=-",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9 0 8", "a=rtpmap:111 opus/48000/2", "a=rtpmap:103 ISAC/16000",
            "a=rtpmap:9 G722/8000", "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 102", "a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000",
            "a=rtpmap:100 H264/90000", "a=rtpmap:102 h264/90000") + "\r\n";

    @Test
    public void preferCodecMovesItsPayloadTypesFirstOnThatLineOnly() {
        // H264 matches payloads 100 and 102, the second spelt h264, so the match ignores case; the
        // audio m-line is left unchanged.
        String video = SDPModifiers.preferCodec(SDP, "H264", false);
        assertEquals(SDP.replace("SAVPF 96 98 100 102", "SAVPF 100 102 96 98"), video);
        // true selects the audio m-line: 103 moves ahead of 111 and the rest keep their places.
        String audio = SDPModifiers.preferCodec(SDP, "ISAC", true);
        assertEquals(SDP.replace("SAVPF 111 103 9", "SAVPF 103 111 9"), audio);
    }

    @Test
    public void preferCodecLeavesTheSdpWithoutSuchCodecOrMLine() {
        // VP8 exists only on the video line, so asking for it on the audio line changes nothing;
        // AV1 appears on no line at all.
        assertEquals(SDP, SDPModifiers.preferCodec(SDP, "VP8", true));
        assertEquals(SDP, SDPModifiers.preferCodec(SDP, "AV1", false));
        // The SDP is cut before the video m-line, so a request for a video codec finds no m-line
        // to change.
        String audioOnly = SDP.substring(0, SDP.indexOf("m=video"));
        assertEquals(audioOnly, SDPModifiers.preferCodec(audioOnly, "VP8", false));
    }
}
