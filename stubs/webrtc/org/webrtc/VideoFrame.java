// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** One video frame: a buffer, its rotation and its capture time. */
public class VideoFrame {
  /** A frame's pixel buffer, counted by references. */
  public interface Buffer {
    int getWidth();

    int getHeight();

    void retain();

    void release();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    // Unchecked here; WebRTC's rejects a null buffer or a rotation that is not a multiple of 90.
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
  }

  public void retain() {
    buffer.retain();
  }

  public void release() {
    buffer.release();
  }
}
