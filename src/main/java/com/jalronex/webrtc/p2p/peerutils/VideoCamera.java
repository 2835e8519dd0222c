/*
 * Creates a camera capturer and fits the requested video size to the camera. createVideoCapturer
 * picks the Camera2 or Camera1 API from the device and VideoParams, prefers a front-facing camera
 * and falls back to any other. On success it calls enumerateCameraSize, which maps the bandwidth
 * to a target size. That target is then narrowed to the widest roughly 16:9 front-camera format
 * that fits, and the result is written back into the caller's VideoParams.
 */
package com.jalronex.webrtc.p2p.peerutils;

import android.content.Context;

import com.jalronex.webrtc.params.AudioParams;
import com.jalronex.webrtc.params.VideoParams;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class VideoCamera {

    private static final String TAG = VideoCamera.class.getSimpleName();

    /**
     * Copied from the Params on each createVideoCapturer call; enumerateCameraSize reads the
     * bandwidth from Params directly instead.
     */
    private int bandWidth = 0;

    /**
     * Returns null when no camera can be opened, or when Camera2 is chosen but capture to texture
     * is off, and in those cases the VideoParams size is left untouched.
     */
    public VideoCapturer createVideoCapturer(Params params) {
        VideoCapturer capturer = null;
        this.bandWidth = params.getBandwidth();
        if (useCamera2(params.getContext(), params.videoParams)) {
            if (!captureToTexture(params.videoParams))
                return null;
            capturer = createCameraCapturer(new Camera2Enumerator(params.getContext()));
        } else {
            // Camera1 accepts either mode, so the texture flag is passed in rather than checked.
            capturer = createCameraCapturer(new Camera1Enumerator(captureToTexture(params.videoParams)));
        }
        if (capturer == null) {
            return null;
        }
        enumerateCameraSize(params);
        return capturer;
    }

    private boolean useCamera2(Context context, VideoParams videoParams) {
        return Camera2Enumerator.isSupported(context) && videoParams.isEnabledCamera2();
    }

    private boolean captureToTexture(VideoParams videoParams) {
        return videoParams.isEnabledCapturetoTexture();
    }

    /**
     * Makes two passes over the device names: the first tries only front-facing cameras and the
     * second only the rest, so a front camera wins whenever one can be opened. A null from
     * createCapturer moves on to the next device, and if there are no devices or none can be
     * opened, the result is null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Uses Camera2 whenever the device supports it, without the isEnabledCamera2 check used for
     * the capturer, so the formats come from that API even when Camera1 captures.
     */
    private void enumerateCameraSize(Params params) {
        CameraEnumerator enumerator = null;
        String[] deviceNames = null;
        if (Camera2Enumerator.isSupported(params.getContext())) {
            enumerator = new Camera2Enumerator(params.getContext());
            deviceNames = enumerator.getDeviceNames();
        } else {
            enumerator = new Camera1Enumerator();
            deviceNames = enumerator.getDeviceNames();
        }
        // Bandwidth 1024, 512 and 256 set 1280x720, 640x360 and 176x144; any other value keeps the
        // size already in VideoParams as the upper bound.
        if (params.bandwidth == 1024) {
            params.videoParams.setVideoWidth(1280);
            params.videoParams.setVideoHeight(720);
        } else if (params.bandwidth == 512) {
            params.videoParams.setVideoWidth(640);
            params.videoParams.setVideoHeight(360);
        } else if (params.bandwidth == 256) {
            params.videoParams.setVideoWidth(176);
            params.videoParams.setVideoHeight(144);

        }
        // Only front-facing cameras are examined. foundFormat is reset for each camera, so with
        // two front cameras the second may narrow the size again, measured against what the first
        // chose.
        for (final String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                {
                    List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(deviceName);
                    boolean foundFormat = false;
                    // Sort supported camera formats in descending order by width
                    Collections.sort(formats, new Comparator<CameraEnumerationAndroid.CaptureFormat>() {
                        @Override
                        public int compare(CameraEnumerationAndroid.CaptureFormat a, CameraEnumerationAndroid.CaptureFormat b) {
                            return Integer.valueOf(b.width).compareTo(Integer.valueOf(a.width));
                        }
                    });
                    double aspectRation = 1;
                    // Example: with a 1280x720 target and formats sorted as 1920x1080, 1280x720,
                    // 640x480, the first has ratio 1.78 but is too large. 1280x720 (1.78) fits and
                    // is taken, while 640x480 (1.33) is outside 1.7 to 1.8. With a 176x144 target,
                    // only a 16:9 format no larger than that can change it; otherwise the target
                    // stays.
                    for (int i = 0; i < formats.size(); i++) {
                        aspectRation = (double) formats.get(i).width / (double) formats.get(i).height;

                        // Pick the largest roughly 16:9 format that fits the requested size
                        if (aspectRation >= 1.7 && aspectRation <= 1.8 && !foundFormat) {
                            int width = formats.get(i).width;
                            int height = formats.get(i).height;
                            if (width <= params.getVideoParams().getVideoWidth() && height <= params.getVideoParams().getVideoHeight()) {
                                params.getVideoParams().setVideoWidth(width);
                                params.getVideoParams().setVideoHeight(height);
                                System.out.println("Selected Device Name : " + deviceName + "  " + formats.get(i).width + " X " + formats.get(i).height + "   Ratio :"
                                        + aspectRation + "  Format :" + formats.get(i).imageFormat + "  frameRate : " + formats.get(i).framerate);
                                foundFormat = true;
                            }
                        }
                        // Every format is printed, so the selected one appears twice.
                        System.out.println("Device Name : " + deviceName + "  " + formats.get(i).width + " X " + formats.get(i).height + "   Ratio :"
                                + aspectRation + "  Format :" + formats.get(i).imageFormat + "  frameRate : " + formats.get(i).framerate);
                    }

                }
            }
        }
    }

    /**
     * Carries the inputs of createVideoCapturer. videoParams is held by reference, so the size
     * written by enumerateCameraSize is visible to anyone else holding that VideoParams.
     */
    public static class Params {
        int bandwidth = 0;
        Context context;
        AudioParams audioParams;
        VideoParams videoParams;

        public Params(int bandwidth, Context context, VideoParams videoParams, AudioParams audioParams) {
            this.bandwidth = bandwidth;
            this.context = context;
            this.videoParams = videoParams;
            this.audioParams = audioParams;
        }

        public int getBandwidth() {
            return bandwidth;
        }

        public Context getContext() {
            return context;
        }

        public VideoParams getVideoParams() {
            return videoParams;
        }

        public AudioParams getAudioParams() {
            return audioParams;
        }
    }
}
