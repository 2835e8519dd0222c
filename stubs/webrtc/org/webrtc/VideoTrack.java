// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** A video track: passes its frames to its sinks while enabled, and counts them. */
public class VideoTrack extends MediaStreamTrack {
  /** Bytes a frame would take encoded: 0.04 bits a pixel. Nothing is encoded. */
  private static final int PIXELS_PER_BYTE = 200;
  private static final int PACKET_BYTES = 1200;

  private final transient VideoSource source;
  private final transient CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final transient AtomicLong packets = new AtomicLong();
  private final transient AtomicLong bytes = new AtomicLong();
  private transient volatile int frameWidth;
  private transient volatile int frameHeight;

  /** source is null for a remote track, whose frames come from its connection. */
  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
    if (source != null) {
      source.addTrack(this);
    }
  }

  public void addSink(VideoSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    }
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    sinks.clear();
    if (source != null) {
      source.removeTrack(this);
    }
    super.dispose();
  }

  void deliver(VideoFrame frame) {
    if (!enabled() || state() == State.ENDED) {
      return;
    }
    frameWidth = frame.getRotatedWidth();
    frameHeight = frame.getRotatedHeight();
    // This size is made up, as WebRTC's track counts nothing: pixels / 200, at least 1 byte. For
    // example 640x480 gives 1536 bytes and (1536 + 1199) / 1200 = 2 packets.
    long size = Math.max(1, (long) frameWidth * frameHeight / PIXELS_PER_BYTE);
    packets.addAndGet((size + PACKET_BYTES - 1) / PACKET_BYTES);
    bytes.addAndGet(size);
    for (VideoSink sink : sinks) {
      sink.onFrame(frame);
    }
  }

  int frameWidth() {
    return frameWidth;
  }

  int frameHeight() {
    return frameHeight;
  }

  @Override
  long packets() {
    return packets.get();
  }

  @Override
  long bytes() {
    return bytes.get();
  }
}
