// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An I420 frame buffer of a given size. The stand-in draws and encodes nothing, so it carries the
 * size and the reference count, not the pixels.
 */
public class JavaI420Buffer implements VideoFrame.Buffer {
  private final int width;
  private final int height;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    // Reaching zero frees nothing here, as no pixel planes are held; the library's buffer frees
    // its memory at that point.
    if (refCount.decrementAndGet() < 0) {
      throw new IllegalStateException("JavaI420Buffer released too often");
    }
  }
}
