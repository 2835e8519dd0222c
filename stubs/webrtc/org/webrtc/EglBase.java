// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/** An EGL context that renderers share; the stand-in draws nothing, so it is a handle. */
public class EglBase {
  public interface Context {
    /** The context's handle; 0 once its EglBase is released. */
    long getNativeEglContext();
  }

  private static final AtomicLong nextHandle = new AtomicLong(1);

  private final long handle = nextHandle.getAndIncrement();
  private volatile boolean released;
  /**
   * The handle is a counter value, not a native EGL context as in the library.
   */
  private final Context context = () -> released ? 0 : handle;

  private EglBase() {}

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    released = true;
  }
}
