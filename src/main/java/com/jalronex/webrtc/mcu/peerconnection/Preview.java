/*
 * Sets up a local camera preview on the SurfaceViewRenderer supplied through WebRTCParameters. The
 * builder order matters: setPreviewParams stores the context, renderer and position. build then
 * creates the EGL context, configures the renderer and creates the PeerConnectionClient. Only
 * after that can showPreview, showPreviewExecutor or stopPreview run, since all three use
 * peerConnectionClient.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.content.Context;
import android.view.View;

import com.jalronex.webrtc.mcu.peerconnection.camera.VideoCamera;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PreviewPosition;
import com.jalronex.webrtc.mcu.peerconnection.previewsteps.Build;
import com.jalronex.webrtc.mcu.peerconnection.previewsteps.PreviewAction;
import com.jalronex.webrtc.mcu.peerconnection.previewsteps.PreviewParamsSteps;
import com.jalronex.webrtc.params.VideoParams;
import com.jalronex.webrtc.utils.Constants;

import lombok.Data;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

@Data
public class Preview implements PreviewParamsSteps, PreviewAction, Build {
  Context context;
  private SurfaceViewRenderer renderer;
  private PreviewPosition position;
  private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
  private com.jalronex.webrtc.utils.PeerConnectionClient peerConnectionClient = null;
  private VideoCamera videoCamera = new VideoCamera();
  private VideoParams videoParams = new VideoParams();
  private WebRTCParameters webRTCParameters = null;
  private EglBase eglBase = null;

  public Preview() {}

  @Override
  public Build setPreviewParams(WebRTCParameters webRTCParameters) {
    this.webRTCParameters = webRTCParameters;
    this.context = webRTCParameters.getContext();
    this.renderer = webRTCParameters.getPipRender();
    this.position = webRTCParameters.getPreviewPosition();
    return this;
  }

  @Override
  public Preview build() {
    // For an unauthorized context, build returns null instead of this, so a caller such as
    // WebRTCInterface ends up holding no preview at all.
    if (!Constants.isAuthorizedApplication(context)) {
      WebRTCInterface.printConsolError(
          "Unauthorized application !",
          "Calling application is unauthorized to use this library");
      return null;
    }
    // One EGL context is shared by the renderer and the PeerConnectionClient, and stopPreview is
    // where it is released.
    eglBase = EglBase.create();
    renderer.init(eglBase.getEglBaseContext(), null);
    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    renderer.setZOrderMediaOverlay(true);
    renderer.setEnableHardwareScaler(true);
    // Aspect-fit keeps the whole frame visible, mirroring flips it horizontally, and the
    // media-overlay Z order puts this surface above an ordinary SurfaceView in the same window.
    renderer.setMirror(true);
    peerConnectionClient =
        new com.jalronex.webrtc.utils.PeerConnectionClient(
            context,
            eglBase,
            videoParams,
            renderer);
    peerConnectionClient.setVideoEnabled(true);
    return this;
  }

  @Override
  public void showPreviewExecutor() {
    // Each call builds a fresh capturer from the stored parameters and hands it to the client; the
    // renderer is made visible only after that.
    VideoCapturer videoCapturer = videoCamera.createVideoCapturer(webRTCParameters);
    peerConnectionClient.createVideoTrackExecutor(videoCapturer);
    renderer.bringToFront();
    renderer.setVisibility(View.VISIBLE);
  }

  @Override
  public void showPreview() {
    VideoCapturer videoCapturer = videoCamera.createVideoCapturer(webRTCParameters);
    peerConnectionClient.createVideoTrack(videoCapturer);
    renderer.bringToFront();
    renderer.setVisibility(View.VISIBLE);
  }

  @Override
  public void stopPreview() {
    renderer.setVisibility(View.INVISIBLE);
    peerConnectionClient.stopPreview();
    if (eglBase != null) {
      eglBase.release();
    }
    if (localProxyVideoSink != null) {
      localProxyVideoSink.setTarget(null);
    }
    if (renderer != null) {
      renderer.release();
    }
  }
}
