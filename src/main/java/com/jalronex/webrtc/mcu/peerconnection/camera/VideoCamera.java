/*
 * Picks a WebRTC camera capturer and then sets the target capture size in the shared video params.
 * createVideoCapturer chooses the Camera2 or Camera1 enumerator from device support and the
 * params' flags. It asks createCameraCapturer for a capturer, preferring front-facing cameras.
 * Only when a capturer exists does it call enumerateCameraSize, which writes width and height into
 * the VideoParams held by WebRTCParameters, so callers should read the size only after a non-null
 * capturer is returned.
 */
package com.jalronex.webrtc.mcu.peerconnection.camera;

import android.content.Context;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCParameters;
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

    private static final String TAG = "VideoCamera";

    /**
     * Returns null when Camera2 is chosen but texture capture is off, or when no camera yields a
     * capturer. In both cases the video params are left unchanged.
     */
    public VideoCapturer createVideoCapturer(WebRTCParameters webRTCParameters) {
        final VideoCapturer videoCapturer;
        // Camera2 needs both platform support and the enabled flag. Otherwise Camera1 is used,
        // with the texture flag passed to its constructor.
        if (useCamera2(webRTCParameters.getContext(), webRTCParameters.getVideoParams())) {
            if (captureToTexture(webRTCParameters.getVideoParams())) {
                videoCapturer = createCameraCapturer(new Camera2Enumerator(webRTCParameters.getContext()));
            } else {
                return null;
            }
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture(webRTCParameters.getVideoParams())));
        }
        if (videoCapturer == null) {
            return null;
        }

        // Sizing runs only after a capturer exists, so a null return leaves width and height as
        // they were.
        enumerateCameraSize(webRTCParameters);
        return videoCapturer;
    }

    private boolean useCamera2(Context context, VideoParams videoParams) {
        return Camera2Enumerator.isSupported(context) && videoParams.isEnabledCamera2();
    }

    private boolean captureToTexture(VideoParams videoParams) {
        return videoParams.isEnabledCapturetoTexture();
    }

    /**
     * Makes two passes: first every front-facing device, then every other one. The first non-null
     * capturer wins, so a back camera is used only when no front camera yields one; an empty
     * device list returns null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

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

    private void enumerateCameraSize(WebRTCParameters webRTCParameters) {
        CameraEnumerator enumerator;
        String[] deviceNames;
        // The enumerator here depends only on Camera2 support, not on the Camera2 flag in the
        // video params.
        if (Camera2Enumerator.isSupported(webRTCParameters.getContext())) {
            enumerator = new Camera2Enumerator(webRTCParameters.getContext());
            deviceNames = enumerator.getDeviceNames();
        } else {
            enumerator = new Camera1Enumerator();
            deviceNames = enumerator.getDeviceNames();
        }
        // Bandwidth sets a ceiling: 1024 gives 1280x720, 512 gives 640x360 and 256 gives 176x144.
        // Any other value keeps whatever size the params already hold.
        if (webRTCParameters.getBandwidth() == 1024) {
            webRTCParameters.getVideoParams().setVideoWidth(1280);
            webRTCParameters.getVideoParams().setVideoHeight(720);
        } else if (webRTCParameters.getBandwidth() == 512) {
            webRTCParameters.getVideoParams().setVideoWidth(640);
            webRTCParameters.getVideoParams().setVideoHeight(360);
        } else if (webRTCParameters.getBandwidth() == 256) {
            webRTCParameters.getVideoParams().setVideoWidth(176);
            webRTCParameters.getVideoParams().setVideoHeight(144);
        }
        // Only front-facing devices are examined. A chosen size becomes the new ceiling, so a
        // later front camera can only keep or lower it.
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                List<CameraEnumerationAndroid.CaptureFormat> list = enumerator.getSupportedFormats(deviceName);
                // Formats are sorted widest first, so the first match under the ceiling is the
                // largest one.
                Collections.sort(list, new Comparator<CameraEnumerationAndroid.CaptureFormat>() {
                    @Override
                    public int compare(CameraEnumerationAndroid.CaptureFormat a, CameraEnumerationAndroid.CaptureFormat b) {
                        return Integer.valueOf(b.width).compareTo(Integer.valueOf(a.width));
                    }
                });
                boolean foundFormat = false;
                for (int i = 0; i < list.size(); i++) {
                    double ratio = 0;
                    ratio = (double) list.get(i).width / (double) list.get(i).height;
                    // The window 1.7 to 1.8 accepts 16:9 formats, since 1280/720 is about 1.78.
                    // With bandwidth 256 the ceiling 176x144 has a ratio of about 1.22, so it
                    // stays unless some 16:9 format fits inside it.
                    if (ratio >= 1.7 && ratio <= 1.8 && foundFormat == false) {
                        int width = list.get(i).width;
                        int height = list.get(i).height;
                        // Example: with a ceiling of 640x360 and sorted formats 1280x720, 960x540
                        // and 640x360, the first two exceed the ceiling and 640x360 is taken.
                        if (width <= webRTCParameters.getVideoParams().getVideoWidth() && height <= webRTCParameters.getVideoParams().getVideoHeight()) {
                            webRTCParameters.getVideoParams().setVideoWidth(width);
                            webRTCParameters.getVideoParams().setVideoHeight(height);
                            System.out.println("Selected Device Name : " + deviceName + "  " + list.get(i).width + " X " + list.get(i).height + "   Ratio :" + ratio + "  Format :" + list.get(i).imageFormat + "  frameRate : " + list.get(i).framerate);
                            // The flag stops later matches for this device, but the loop still
                            // logs every format.
                            foundFormat = true;
                        }
                    }
                    System.out.println("Device Name : " + deviceName + "  " + list.get(i).width + " X " + list.get(i).height + "   Ratio :" + ratio + "  Format :" + list.get(i).imageFormat + "  frameRate : " + list.get(i).framerate);
                }
            }
        }
    }

}
