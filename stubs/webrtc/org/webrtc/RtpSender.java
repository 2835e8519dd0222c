// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.List;

/** Sends one local track on a connection. */
public class RtpSender {
  private final String id;
  private final String kind;
  private final List<String> streamIds;
  private volatile MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters();
  final transient RtpCounter counter;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.id = track.id();
    this.kind = track.kind();
    this.track = track;
    this.streamIds = streamIds;
    this.counter = new RtpCounter(track);
    parameters.encodings.add(new RtpParameters.Encoding());
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** Sends track instead; false for a track of the other kind. */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (track != null && !kind.equals(track.kind())) {
      return false;
    }
    // The stub ignores takeOwnership, whereas the real sender disposes of a track it owns once
    // that track is replaced or the sender is disposed.
    this.track = track;
    counter.setTrack(track);
    return true;
  }

  /** A copy; changes take effect through setParameters. */
  public synchronized RtpParameters getParameters() {
    RtpParameters copy = new RtpParameters();
    for (RtpParameters.Encoding encoding : parameters.encodings) {
      RtpParameters.Encoding e = new RtpParameters.Encoding();
      e.active = encoding.active;
      e.maxBitrateBps = encoding.maxBitrateBps;
      e.minBitrateBps = encoding.minBitrateBps;
      copy.encodings.add(e);
    }
    return copy;
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    // The stub always accepts and keeps the given object, whereas the real sender checks the
    // parameters and can return false.
    this.parameters = parameters;
    return true;
  }

  String kind() {
    return kind;
  }

  String streamId() {
    return streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0);
  }
}
