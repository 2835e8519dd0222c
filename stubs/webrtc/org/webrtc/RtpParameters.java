// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Send parameters of an RtpSender: one encoding with its bitrate limits. */
public class RtpParameters {
  public static class Encoding {
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
  }

  /**
   * Only the encodings are kept; the real class also carries codecs, header extensions, RTCP
   * settings and a transaction id.
   */
  public final List<Encoding> encodings = new ArrayList<>();
}
