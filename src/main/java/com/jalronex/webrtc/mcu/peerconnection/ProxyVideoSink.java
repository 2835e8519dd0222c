/*
 * onFrame and setTarget share the object's lock, so once setTarget returns, no further frame goes
 * to the old target.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to a target sink that can be changed at any time; with no target, frames are
 * dropped.
 */
public class ProxyVideoSink implements VideoSink {
  private VideoSink target;

  @Override
  public synchronized void onFrame(VideoFrame frame) {
    if (target != null) {
      target.onFrame(frame);
    }
  }

  public synchronized void setTarget(VideoSink target) {
    this.target = target;
  }
}
