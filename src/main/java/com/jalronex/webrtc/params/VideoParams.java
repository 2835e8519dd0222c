package com.jalronex.webrtc.params;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Pojo Class For Video Parameters
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class VideoParams {

    public static String CODEC_VP8 = "VP8";

    public static String CODEC_VP9 = "VP9";

    public static String CODEC_H264 = "H264";

    /**
     * Enable / Disbale Video Mode
     */
    private boolean videoenabled = true;

    /**
     * Height of Video Frame
     */
    private int videoHeight = 720;

    /**
     * Widht of Video Frame
     */
    private int videoWidth = 1280;

    /**
     * Frame Per Seconds Value
     */
    private int videoFPS = 30;

    /**
     * Video Bitrate
     */
    private int videoBitrate = 1024;

    /**
     * This default does not equal CODEC_H264 ("H264"). Any comparison against the constants must
     * allow for the " Baseline" suffix.
     */
    private String videoCodec = "H264 Baseline";

    private boolean hardwareEncoding = true;

    private boolean flexFEC = false;

    private boolean enabledLoopback = false;

    private boolean enabledTracing = false;

    private boolean enabledCamera2 = true;

    private boolean enabledCapturetoTexture = true;

}
