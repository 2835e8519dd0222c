// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames and passes them to every track made on this source. */
public class VideoSource extends MediaSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile int maxLongSide;
  private volatile int maxShortSide;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      setState(success ? State.LIVE : State.ENDED);
    }

    @Override
    public void onCapturerStopped() {
      setState(State.ENDED);
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoFrame adapted = adapt(frame);
      for (VideoTrack track : tracks) {
        track.deliver(adapted);
      }
      if (adapted != frame) {
        adapted.release();
      }
    }
  };

  VideoSource() {
    super(State.INITIALIZING);
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /**
   * From now on frames larger than width x height (either way round) pass on scaled down to fit,
   * keeping their shape. The frame rate stays the capturer's.
   */
  public void adaptOutputFormat(int width, int height, int fps) {
    maxLongSide = Math.max(width, height);
    maxShortSide = Math.min(width, height);
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  void removeTrack(VideoTrack track) {
    tracks.remove(track);
  }

  private VideoFrame adapt(VideoFrame frame) {
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    double scale = Math.min((double) maxLongSide / Math.max(width, height),
        (double) maxShortSide / Math.min(width, height));
    if (maxLongSide == 0 || scale >= 1) {
      return frame;
    }
    // The new buffer is blank rather than the frame's pixels scaled down, unlike WebRTC, which
    // scales the captured image itself.
    JavaI420Buffer buffer = JavaI420Buffer.allocate(
        Math.max(2, (int) (width * scale) & ~1), Math.max(2, (int) (height * scale) & ~1));
    return new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
  }
}
