/*
 * Utility methods that reorder codecs in a session description: getSdpVideoCodecName maps the
 * codec setting to its SDP name, and preferCodec puts that codec's payload types first on the
 * matching m-line.
 */
package com.jalronex.webrtc.mcu.peerconnection.observers;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.mcu.peerconnection.miscellaneous.PeerConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites of local session descriptions before they are set and sent.
 */
public class SDPModifiers {
  private static final String TAG = "SDPModifiers";

  /**
   * The codec name of the video codec setting, as it stands in the SDP's rtpmap lines.
   */
  public static String getSdpVideoCodecName(PeerConnectionParameters parameters) {
    String codec = parameters.getVideoCodec();
    // Null, VP8 names and unknown names all give VP8; for example, "VP9" gives VP9 and "H264 High"
    // gives H264.
    if (codec == null || codec.startsWith("VP8")) {
      return "VP8";
    } else if (codec.startsWith("VP9")) {
      return "VP9";
    } else if (codec.startsWith("H264")) {
      return "H264";
    }
    return "VP8";
  }

  /**
   * Moves the payload types of codec to the front of the audio or video m-line, keeping the order
   * of the others. The SDP comes back unchanged when it has no such m-line or codec.
   */
  public static String preferCodec(String sdp, String codec, boolean isAudio) {
    // Splits on CRLF, the SDP line ending; only the first m-line of the requested kind is changed.
    String[] lines = sdp.split("\r\n");
    String mediaPrefix = isAudio ? "m=audio " : "m=video ";
    int mLineIndex = -1;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith(mediaPrefix)) {
        mLineIndex = i;
        break;
      }
    }
    if (mLineIndex == -1) {
      WebRTCInterface.printConsolMessage(TAG, "No " + mediaPrefix + "line, so can't prefer " + codec);
      return sdp;
    }
    List<String> codecTypes = new ArrayList<>();
    // Matches rtpmap lines whose name equals codec, ignoring case, followed by one or more /number
    // parts; for example, "a=rtpmap:111 opus/48000/2" yields 111 for opus. The name is quoted, so
    // regex characters in it match literally.
    Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$",
        Pattern.CASE_INSENSITIVE);
    // Searches only this media section, stopping at the next m= line.
    for (int i = mLineIndex + 1; i < lines.length && !lines[i].startsWith("m="); i++) {
      Matcher matcher = rtpmap.matcher(lines[i]);
      if (matcher.matches()) {
        codecTypes.add(matcher.group(1));
      }
    }
    if (codecTypes.isEmpty()) {
      WebRTCInterface.printConsolMessage(TAG, "No payload types with name " + codec);
      return sdp;
    }
    // "m=<media> <port> <proto> <payload types...>"
    List<String> parts = Arrays.asList(lines[mLineIndex].split(" "));
    // An m-line with no payload types has nothing to reorder.
    if (parts.size() <= 3) {
      return sdp;
    }
    // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with codec types [98] becomes "m=video 9
    // UDP/TLS/RTP/SAVPF 98 96 97".
    List<String> newLine = new ArrayList<>(parts.subList(0, 3));
    newLine.addAll(codecTypes);
    for (String payloadType : parts.subList(3, parts.size())) {
      if (!codecTypes.contains(payloadType)) {
        newLine.add(payloadType);
      }
    }
    lines[mLineIndex] = String.join(" ", newLine);
    // The result always ends in CRLF, because split dropped the trailing empty line.
    return String.join("\r\n", lines) + "\r\n";
  }
}
