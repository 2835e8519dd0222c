// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/** A camera of CameraList: frames of the started size and rate, made on its own thread. */
final class CameraCapturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler eventsHandler;
  private volatile String cameraName;
  private CapturerObserver observer;
  private FramePump pump;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  @Override
  public synchronized void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
    // Only the observer is kept: the surface texture helper and context are ignored here, where
    // the library's camera capturers deliver frames through them.
    this.observer = observer;
  }

  /** Does nothing while already capturing. */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (observer == null) {
      throw new IllegalStateException("startCapture before initialize");
    }
    if (pump != null) {
      return;
    }
    if (eventsHandler != null) {
      eventsHandler.onCameraOpening(cameraName);
    }
    // Start is always reported as a success, since no camera is opened; the library reports false
    // when the camera fails to open.
    observer.onCapturerStarted(true);
    if (eventsHandler != null) {
      eventsHandler.onFirstFrameAvailable();
    }
    pump = new FramePump("camera " + cameraName, width, height, framerate,
        observer::onFrameCaptured);
  }

  /** Waits for the capture thread to end. */
  @Override
  public void stopCapture() throws InterruptedException {
    FramePump stopping;
    synchronized (this) {
      stopping = pump;
      pump = null;
    }
    if (stopping == null) {
      return;
    }
    stopping.stop();
    observer.onCapturerStopped();
    if (eventsHandler != null) {
      eventsHandler.onCameraClosed();
    }
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }
    startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** Goes over to the next camera; frames go on at the same size. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String[] names = enumerator.getDeviceNames();
    if (names.length < 2) {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
      }
      return;
    }
    String next = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
    cameraName = next;
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }
  }
}
