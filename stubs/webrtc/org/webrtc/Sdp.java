// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SDP text: the codecs offered, reading m-lines and writing descriptions. */
final class Sdp {
  /** Payload type, rtpmap and fmtp (or null) of each codec offered, preferred first. */
  private static final String[][] AUDIO_CODECS = {
      {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
      {"103", "ISAC/16000", null},
      {"9", "G722/8000", null},
      {"0", "PCMU/8000", null},
      {"8", "PCMA/8000", null}};
  /**
   * The real engine also offers more video codecs and RTX, RED and ULPFEC payload types next to
   * these, so offers written here are shorter than real ones.
   */
  private static final String[][] VIDEO_CODECS = {
      {"96", "VP8/90000", null},
      {"98", "VP9/90000", null},
      {"100", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"}};
  private static final List<String> DIRECTIONS =
      Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive");

  private Sdp() {}

  /** One m-line and its attributes (without "a="; mid and direction apart). */
  static final class Media {
    final String kind;
    int port = 9;
    String proto = "UDP/TLS/RTP/SAVPF";
    List<String> payloadTypes = new ArrayList<>();
    String mid;
    String direction = "sendrecv";
    final List<String> attributes = new ArrayList<>();

    Media(String kind, String mid) {
      this.kind = kind;
      this.mid = mid;
    }

    boolean sends() {
      return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
    }

    boolean receives() {
      return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
    }

    /** The value of the first "a=name:value" line, or null. */
    String attribute(String name) {
      for (String attribute : attributes) {
        if (attribute.startsWith(name + ":")) {
          return attribute.substring(name.length() + 1);
        }
      }
      return null;
    }

    /** "opus/48000/2" for a payload type, from its rtpmap or else the offered codecs. */
    String codec(String payloadType) {
      String rtpmap = attribute("rtpmap:" + payloadType);
      if (rtpmap != null) {
        return rtpmap.trim();
      }
      for (String[] codec : codecs(kind)) {
        if (codec[0].equals(payloadType)) {
          return codec[1];
        }
      }
      return null;
    }

    /** The rtpmap, rtcp-fb and fmtp lines of a payload type. */
    List<String> codecLines(String payloadType) {
      List<String> lines = new ArrayList<>();
      for (String attribute : attributes) {
        for (String name : new String[] {"rtpmap:", "rtcp-fb:", "fmtp:"}) {
          if (attribute.startsWith(name + payloadType + " ")) {
            lines.add(attribute);
          }
        }
      }
      return lines;
    }

    /** Width and height from "a=imageattr:* send [x=W,y=H] ...", or null. */
    int[] sendSize() {
      String imageattr = attribute("imageattr");
      int send = imageattr == null ? -1 : imageattr.indexOf("send [x=");
      if (send < 0) {
        return null;
      }
      String[] xy = imageattr.substring(send + 8, imageattr.indexOf(']', send)).split(",y=");
      try {
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
      } catch (RuntimeException e) {
        return null;
      }
    }
  }

  static String[][] codecs(String kind) {
    return MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? AUDIO_CODECS
        : MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? VIDEO_CODECS : new String[0][];
  }

  /** An m-line with all the codecs of kind, video ones with NACK and PLI feedback. */
  static Media offered(String kind) {
    Media media = new Media(kind, kind);
    for (String[] codec : codecs(kind)) {
      media.payloadTypes.add(codec[0]);
      media.attributes.add("rtpmap:" + codec[0] + " " + codec[1]);
      if (kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
        // Real video m-lines also carry goog-remb, transport-cc and ccm fir feedback, plus extmap,
        // msid and ssrc lines that the stub never writes.
        media.attributes.add("rtcp-fb:" + codec[0] + " nack");
        media.attributes.add("rtcp-fb:" + codec[0] + " nack pli");
      }
      if (codec[2] != null) {
        media.attributes.add("fmtp:" + codec[0] + " " + codec[2]);
      }
    }
    return media;
  }

  /** The codecs of an offered m-line this side knows, in the offer's order. */
  static List<String> supported(Media offer) {
    List<String> payloadTypes = new ArrayList<>();
    for (String payloadType : offer.payloadTypes) {
      String codec = offer.codec(payloadType);
      for (String[] known : codecs(offer.kind)) {
        if (codec != null && codec.split("/")[0].equalsIgnoreCase(known[1].split("/")[0])) {
          payloadTypes.add(payloadType);
          break;
        }
      }
    }
    return payloadTypes;
  }

  static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  /** The m-lines of a description; IllegalArgumentException when it is no SDP. */
  static List<Media> parse(String sdp) {
    if (sdp == null || !sdp.startsWith("v=0")) {
      throw new IllegalArgumentException("no v=0 line");
    }
    List<Media> media = new ArrayList<>();
    Media current = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String[] parts = line.substring(2).trim().split(" +");
        if (parts.length < 3) {
          throw new IllegalArgumentException("bad m-line: " + line);
        }
        current = new Media(parts[0], String.valueOf(media.size()));
        current.port = Integer.parseInt(parts[1]);
        current.proto = parts[2];
        current.payloadTypes = new ArrayList<>(Arrays.asList(parts).subList(3, parts.length));
        media.add(current);
      } else if (current != null && line.startsWith("a=")) {
        String attribute = line.substring(2).trim();
        if (attribute.startsWith("mid:")) {
          current.mid = attribute.substring(4);
        } else if (DIRECTIONS.contains(attribute)) {
          current.direction = attribute;
        } else {
          current.attributes.add(attribute);
        }
      }
    }
    return media;
  }

  /**
   * Session part, then each m-line with its transport (ICE and DTLS, setup "actpass" in an offer
   * and "active" in an answer), mid, direction and own attributes; "\r\n" after every line.
   */
  static String write(String sessionId, String iceUfrag, String icePwd, String fingerprint,
      String setup, List<Media> media) {
    StringBuilder sdp = new StringBuilder();
    line(sdp, "v=0");
    line(sdp, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    for (Media m : media) {
      if (m.port != 0) {
        bundle.append(' ').append(m.mid);
      }
    }
    if (bundle.indexOf(" ") > 0) {
      line(sdp, bundle.toString());
    }
    for (Media m : media) {
      // No candidate or ice-options lines are written, whereas real descriptions add
      // "a=ice-options:trickle" and, once gathering has run, candidate lines.
      line(sdp, "m=" + m.kind + " " + m.port + " " + m.proto + " " + String.join(" ", m.payloadTypes));
      line(sdp, "c=IN IP4 0.0.0.0");
      line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
      line(sdp, "a=ice-ufrag:" + iceUfrag);
      line(sdp, "a=ice-pwd:" + icePwd);
      line(sdp, "a=fingerprint:sha-256 " + fingerprint);
      line(sdp, "a=setup:" + setup);
      line(sdp, "a=mid:" + m.mid);
      line(sdp, "a=" + m.direction);
      line(sdp, "a=rtcp-mux");
      for (String attribute : m.attributes) {
        line(sdp, "a=" + attribute);
      }
    }
    return sdp.toString();
  }

  private static void line(StringBuilder sdp, String line) {
    sdp.append(line).append("\r\n");
  }
}
