// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** A thread that makes frames of one size at a steady rate for a sink, until stopped. */
final class FramePump {
  private final Thread thread;
  private volatile boolean running = true;

  FramePump(String name, int width, int height, int fps, VideoSink sink) {
    long periodNs = 1_000_000_000L / Math.max(1, Math.min(fps, 60));
    thread = new Thread(() -> {
      long next = System.nanoTime();
      while (running) {
        VideoFrame frame =
            new VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime());
        try {
          sink.onFrame(frame);
        } catch (RuntimeException e) {
          Logging.e(name, "frame sink failed: " + e);
        }
        frame.release();
        next += periodNs;
        long waitNs = next - System.nanoTime();
        if (waitNs <= 0) {
          next = System.nanoTime();
          continue;
        }
        try {
          Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
        } catch (InterruptedException e) {
          return;
        }
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  /** Ends the thread and waits for it, unless called from it. */
  void stop() throws InterruptedException {
    running = false;
    if (Thread.currentThread() != thread) {
      thread.interrupt();
      thread.join();
    }
  }
}
