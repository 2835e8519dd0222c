/*
 * Feeds MeetingStatsParser hand-built RTCStatsReports and checks the WebrtcStats it returns: codec
 * names looked up through each rtp entry's codecId, packet counts, loss percentages, resolutions
 * from the remote and local track entries, the nack/pli pair and the configured bitrate. Bitrates
 * come from byte differences between successive reports, so the parser carries state from one call
 * to the next and the order of parse calls within a test matters.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalronex.webrtc.json.AudioStats;
import com.jalronex.webrtc.json.VideoStats;
import com.jalronex.webrtc.json.WebrtcStats;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class MeetingStatsParserTest {
  /**
   * JUnit makes a new test instance for each test method, so every test starts with a parser that
   * has seen no report; the 512 comes back as the configured out bitrate "512kbps".
   */
  private final MeetingStatsParser parser = new MeetingStatsParser(512);

  /** A report at timeUs whose byte counts are bytes; codecs first, as the engine lists them. */
  private WebrtcStats parse(long timeUs, long bytes) {
    // LinkedHashMap keeps insertion order, so in this report the codec entries are met before the
    // rtp entries that refer to them.
    Map<String, RTCStats> map = new LinkedHashMap<>();
    put(map, "codec", "CV", "mimeType", "video/VP8");
    put(map, "codec", "CA", "mimeType", "audio/opus");
    put(map, "inbound-rtp", "IV", "mediaType", "video", "codecId", "CV", "packetsReceived", 200L,
        "packetsLost", 5L, "bytesReceived", bytes);
    put(map, "outbound-rtp", "OV", "mediaType", "video", "codecId", "CV", "packetsSent", 300L,
        "bytesSent", 2 * bytes, "nackCount", 12L, "pliCount", 3L);
    put(map, "inbound-rtp", "IA", "mediaType", "audio", "codecId", "CA", "packetsReceived", 100L,
        "packetsLost", 2L, "bytesReceived", bytes / 10);
    put(map, "outbound-rtp", "OA", "mediaType", "audio", "codecId", "CA", "packetsSent", 90L,
        "bytesSent", bytes / 5);
    put(map, "track", "TR", "kind", "video", "remoteSource", true, "frameWidth", 640L, "frameHeight", 360L);
    put(map, "track", "TL", "kind", "video", "remoteSource", false, "frameWidth", 1280L, "frameHeight", 720L);
    return parser.parseWebRTCStats(new RTCStatsReport(timeUs, map));
  }

  /**
   * members alternates name and value. Each entry's own timestamp is 0, so the bitrate test shows
   * that the parser takes its time from the report and not from the entries.
   */
  private static void put(Map<String, RTCStats> map, String type, String id, Object... members) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < members.length; i += 2) {
      m.put((String) members[i], members[i + 1]);
    }
    map.put(id, new RTCStats(0, type, id, m));
  }

  @Test
  public void reportBecomesStats() {
    // One report at 1 s with 250,000 bytes; none of the values checked in this test depend on the
    // byte count.
    WebrtcStats stats = parse(1_000_000L, 250_000L);
    VideoStats video = stats.getVideoStats();
    AudioStats audio = stats.getAudioStats();
    assertEquals("VP8 VP8 opus opus", video.getInCodec() + " " + video.getOutCodec() + " "
        + audio.getInCodec() + " " + audio.getOutCodec());
    assertEquals("200 5 300 100 2 90", video.getInPacketReceived() + " " + video.getInPacketLost() + " "
        + video.getOutPacketSent() + " " + audio.getInPacketReceived() + " " + audio.getInPacketLost()
        + " " + audio.getOutPacketSent());
    // The nack value reads nackCount/pliCount, here 12/3; the in resolution comes from the remote
    // track (640x360) and the out resolution from the local one (1280x720).
    assertEquals("640x360 1280x720 12/3 512kbps", video.getInResolution() + " " + video.getOutResolution()
        + " " + video.getNack() + " " + video.getOutConfiguredBitRate());
    // The engine's map has no fixed order: an rtp entry may come before the codec it names.
    Map<String, RTCStats> map = new LinkedHashMap<>();
    put(map, "inbound-rtp", "IV", "mediaType", "video", "codecId", "CV", "packetsReceived", 1L,
        "packetsLost", 0L, "bytesReceived", 1L);
    put(map, "codec", "CV", "mimeType", "video/H264");
    // The mimeType "video/H264" yields "H264", the part after the slash, even though the codec
    // entry arrives after the rtp entry that names it.
    assertEquals("H264", parser.parseWebRTCStats(new RTCStatsReport(0, map)).getVideoStats().getInCodec());
  }

  @Test
  public void lossIsLostOverReceivedInPercentWithOneDecimal() {
    WebrtcStats stats = parse(1_000_000L, 250_000L);
    // Loss is lost over received: video in is 5 / 200 = 2.5%, where 5 / 205 would give 2.4%, and
    // audio in is 2 / 100 = 2.0%. The outbound entries carry no loss count, so both outgoing
    // values read 0.0%.
    assertEquals("2.5%", stats.getVideoStats().getInPercentageLost());
    assertEquals("2.0%", stats.getAudioStats().getInPercentageLost());
    assertEquals("0.0%", stats.getVideoStats().getOutPercentageLost());
    assertEquals("0.0%", stats.getAudioStats().getOutPercentageLost());
  }

  @Test
  public void bitrateComesFromByteDifferenceOverTimeFromTheSecondReport() {
    // The first report has nothing earlier to take a difference against, so the bitrate is null
    // rather than zero.
    assertNull(parse(1_000_000L, 250_000L).getVideoStats().getInBitrate());
    // 2 s later: 250,000 more bytes received by video, 500,000 more sent, 25,000 and 50,000 by audio.
    WebrtcStats stats = parse(3_000_000L, 500_000L);
    // Video in: (500,000 − 250,000) bytes × 8 over (3,000,000 − 1,000,000) µs = 2 s gives
    // 1,000,000 bit/s, shown as 1000kbps, and video out doubles both byte counts to give 2000kbps.
    // Audio uses a tenth and a fifth of those bytes, giving 100 and 200 kbps.
    assertEquals("1000kbps 2000kbps", stats.getVideoStats().getInBitrate() + " " + stats.getVideoStats().getOutBitrate());
    assertEquals("100kbps 200kbps", stats.getAudioStats().getInBitrate() + " " + stats.getAudioStats().getOutBitrate());
  }
}
