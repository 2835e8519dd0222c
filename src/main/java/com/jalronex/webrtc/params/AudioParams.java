/*
 * Holds audio settings with Lombok-generated accessors, equals, hashCode and toString. The
 * defaults are audio on, the opus codec, bitrate 8, and every processing and device flag off. The
 * codec name constants are static, so they are left out of equals and toString. The one-argument
 * constructor sets only enableAudio.
 */
package com.jalronex.webrtc.params;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Pojo Class For Storing Audio Parameters
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class AudioParams {

    private boolean enableAudio = true;

    private String audioCodec = "opus";

    public static String AUDIO_CODEC_ISAC = "ISAC";

    public static String AUDIO_CODEC_OPUS = "opus";

    private int audioBitrate = 8;

    private boolean enabledAudioProcessing = false;

    private boolean enabledAECDump = false;

    private boolean enabledOpenSLES = false;

    private boolean enabledBuiltInAGC = false;

    private boolean enabledBuiltInAEC = false;

    private boolean enabledBuiltInNS = false;

    private boolean enabledLevelControl = false;

    private boolean disableWebRtcAGCAndHPF = false;

    private boolean enableRtcEventLog = false;

    private boolean useLegacyAudioDevice = false;

    public AudioParams(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }
}
