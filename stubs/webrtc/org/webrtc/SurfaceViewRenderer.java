// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Shows video frames. The stand-in draws nothing: it counts the frames that arrive between init
 * and release and keeps the last frame's size. Frames come on other threads, so onFrame touches
 * no View state. getFrameCount, getLastFrameWidth/Height, isMirror, getScalingType and
 * isInitialized are the stand-in's own, for checking what reached the screen.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final Object lock = new Object();
  private RendererCommon.RendererEvents rendererEvents;
  private boolean initialized;
  private long frameCount;
  private int lastFrameWidth;
  private int lastFrameHeight;
  private int lastRotation;
  private volatile boolean mirror;
  private volatile RendererCommon.ScalingType scalingType =
      RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Starts taking frames, counted from zero. */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    // sharedContext is ignored here and no EGL context is made, unlike WebRTC's renderer, which
    // creates one to draw with.
    synchronized (lock) {
      this.rendererEvents = rendererEvents;
      initialized = true;
      frameCount = 0;
      lastFrameWidth = 0;
      lastFrameHeight = 0;
    }
  }

  /** Frames arriving from now on are dropped. */
  public void release() {
    synchronized (lock) {
      initialized = false;
      rendererEvents = null;
    }
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    // Only stored here for getScalingType; WebRTC's renderer also applies it to the view's
    // measured size.
    this.scalingType = scalingType;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  /** Nothing is drawn, so there is no surface size to fix. */
  public void setEnableHardwareScaler(boolean enabled) {}

  /** Nothing is drawn, so there is nothing to clear. */
  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents events;
    boolean first;
    boolean resized;
    int width = frame.getRotatedWidth();
    int height = frame.getRotatedHeight();
    synchronized (lock) {
      if (!initialized) {
        return;
      }
      first = frameCount == 0;
      resized = width != lastFrameWidth || height != lastFrameHeight
          || frame.getRotation() != lastRotation;
      frameCount++;
      lastFrameWidth = width;
      lastFrameHeight = height;
      lastRotation = frame.getRotation();
      events = rendererEvents;
    }
    if (events != null) {
      if (first) {
        events.onFirstFrameRendered();
      }
      if (resized) {
        events.onFrameResolutionChanged(
            frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
      }
    }
  }

  public long getFrameCount() {
    synchronized (lock) {
      return frameCount;
    }
  }

  public int getLastFrameWidth() {
    synchronized (lock) {
      return lastFrameWidth;
    }
  }

  public int getLastFrameHeight() {
    synchronized (lock) {
      return lastFrameHeight;
    }
  }

  public boolean isMirror() {
    return mirror;
  }

  public RendererCommon.ScalingType getScalingType() {
    return scalingType;
  }

  public boolean isInitialized() {
    synchronized (lock) {
      return initialized;
    }
  }
}
