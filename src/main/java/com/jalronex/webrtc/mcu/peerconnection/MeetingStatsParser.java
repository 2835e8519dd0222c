/*
 * Turns each WebRTC statistics report into a WebrtcStats snapshot. Codec names are collected
 * first, then every inbound-rtp, outbound-rtp and track entry fills audio or video counters,
 * codecs and resolutions. Loss percentages, the configured bandwidth and bitrates are added
 * afterwards. Bitrates compare the snapshot with the one returned by the previous call, kept in
 * mPreviousStats. Reports should therefore be parsed in time order by one parser per stream of
 * reports.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import com.jalronex.webrtc.BuildConfig;
import com.jalronex.webrtc.json.WebrtcStats;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class MeetingStatsParser {

    private WebrtcStats mPreviousStats = null;

    /**
     * US symbols keep the decimal separator a dot, which calculatePercentageLost splits on. The
     * pattern gives at most one fractional digit and drops a zero one, so 5.0 formats as "5".
     */
    private DecimalFormat df = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));

    private int bandWidth = 0;

    public MeetingStatsParser(int bandWidth){
        this.bandWidth = bandWidth;
    }

    public WebrtcStats parseWebRTCStats(RTCStatsReport rtcStatsReport){

        WebrtcStats stats = new WebrtcStats();
        stats.setTimeStamp(rtcStatsReport.getTimestampUs());
        Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
        Map<String,String> codecs = codecMimeTypes(statsMap);
        for(Map.Entry<String, RTCStats> entry : statsMap.entrySet()){

            RTCStats value = entry.getValue();

            String type = value.getType();
            // getString, getInt and getBoolean throw JSONException when a member is missing. That
            // exception is caught per entry, so later entries are still read, but setters already
            // run for the failing entry keep their values.
            JSONObject jsonObject = new JSONObject(value.getMembers());

            try {
                 switch (type){
                     case "inbound-rtp":
                         String mediaType = jsonObject.getString("mediaType");
                         String id = jsonObject.getString("codecId");
                         String codecName = codecs.get(id);
                         // The mimeType has the form type/subtype, so "audio/opus" yields "opus".
                         String codec = codecName.split("/")[1];
                         if(mediaType.equals("audio")){
                             stats.getAudioStats().setInPacketReceived(jsonObject.getInt("packetsReceived"));
                             stats.getAudioStats().setInCodec(codec);
                             stats.getAudioStats().setInPacketLost(jsonObject.getInt("packetsLost"));
                             stats.getAudioStats().setByteReceived(jsonObject.getInt("bytesReceived"));
                         }else if (mediaType.equals("video")){
                             stats.getVideoStats().setInPacketReceived(jsonObject.getInt("packetsReceived"));
                             stats.getVideoStats().setInCodec(codec);
                             stats.getVideoStats().setByteReceived(jsonObject.getInt("bytesReceived"));
                             stats.getVideoStats().setInPacketLost(jsonObject.getInt("packetsLost"));
                         }
                         break;
                     case "outbound-rtp":
                         String outMediaType = jsonObject.getString("mediaType");
                         String outCodecId = jsonObject.getString("codecId");
                         String outCodecName = codecs.get(outCodecId);
                         String outCodec = outCodecName.split("/")[1];
                         if(outMediaType.equals("audio")){
                             stats.getAudioStats().setOutPacketSent(jsonObject.getInt("packetsSent"));
                             stats.getAudioStats().setByteSent(jsonObject.getInt("bytesSent"));
                             stats.getAudioStats().setOutCodec(outCodec);
                         }else if (outMediaType.equals("video")){
                             stats.getVideoStats().setOutPacketSent(jsonObject.getInt("packetsSent"));
                             stats.getVideoStats().setByteSent(jsonObject.getInt("bytesSent"));
                             stats.getVideoStats().setOutCodec(outCodec);
                             int nack = jsonObject.getInt("nackCount");
                             int pli = jsonObject.getInt("pliCount");
                             // Example: 12 NACKs and 3 PLIs are stored as "12/3".
                             stats.getVideoStats().setNack(nack + "/" + pli);
                         }
                         break;
                     case "track":
                         String kind = jsonObject.getString("kind");
                         boolean isRemote = jsonObject.getBoolean("remoteSource");

                         // Only video tracks give a resolution. Audio and any other kind are
                         // skipped.
                         if (!kind.equals("audio")) {
                             if(kind.equals("video")){
                                 String width = String.valueOf(jsonObject.getInt("frameWidth"));
                                 String height = String.valueOf(jsonObject.getInt("frameHeight"));
                                 String resolution = width +"x"+ height;
                                 // A remote source is the received stream, so its size is the
                                 // inbound resolution.
                                 if(isRemote){
                                     stats.getVideoStats().setInResolution(resolution);
                                 }else{
                                     stats.getVideoStats().setOutResolution(resolution);
                                 }
                             }
                         }
                         break;
                     default:
                         break;
                 }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Percentages are computed after the loop because the sent, received and lost counts can
        // come from different entries in any order.
        stats.getVideoStats().setInPercentageLost(calculatePercentageLost(stats.getVideoStats().getInPacketReceived(), stats.getVideoStats().getInPacketLost()));
        stats.getVideoStats().setOutPercentageLost(calculatePercentageLost(stats.getVideoStats().getOutPacketSent(), stats.getVideoStats().getOutPacketLost()));

        stats.getAudioStats().setOutPercentageLost(calculatePercentageLost(stats.getAudioStats().getOutPacketSent(),stats.getAudioStats().getOutPacketLost()));
        stats.getAudioStats().setInPercentageLost(calculatePercentageLost(stats.getAudioStats().getInPacketReceived(),stats.getAudioStats().getInPacketLost()));

        // Example: a bandwidth of 512 is reported as "512kbps".
        stats.getVideoStats().setOutConfiguredBitRate(bandWidth+"kbps");

        // Returns the same object, now holding bitrates when an earlier snapshot exists, and keeps
        // it as the baseline for the next call.
        WebrtcStats webrtcStats = calculateBitrate(stats);

        webrtcStats.setLibVersion(BuildConfig.VERSION_NAME);

        return webrtcStats;
    }


    /**
     * The mimeType of each "codec" entry, keyed by the entry id, which rtp entries reference
     * through codecId. Read before the rtp entries, as the map's order is not fixed.
     */
    public static Map<String, String> codecMimeTypes(Map<String, RTCStats> statsMap) {
        Map<String, String> codecs = new HashMap<>();
        for (RTCStats value : statsMap.values()) {
            if (value.getType().equals("codec")) {
                codecs.put(value.getId(), (String) value.getMembers().get("mimeType"));
            }
        }
        return codecs;
    }

    private WebrtcStats calculateBitrate(WebrtcStats current){

        // The first call has no baseline, so its bitrates stay unset. It is still stored at the
        // end.
        if(mPreviousStats!=null){
            if(mPreviousStats.getTimeStamp()>0){
                int audioIn,audioOut,videoIn,videoOut;

                // Timestamps are in microseconds. Gaps above half a second are divided by 1000
                // into milliseconds, and bits per millisecond equal kilobits per second.
                double time = current.getTimeStamp() - mPreviousStats.getTimeStamp();

                if(time > 500000.0){
                    time = time /1000;
                }

                int audioInBits =  current.getAudioStats().getByteReceived() - mPreviousStats.getAudioStats().getByteReceived();
                // Example: 500,000 more bytes over 2,000,000 µs gives 4,000,000 bits / 2000 ms =
                // 2000 kbps.
                audioInBits = audioInBits * 8;
                audioIn = (int) Math.round(audioInBits/time);

                int audioOutBits =  current.getAudioStats().getByteSent() - mPreviousStats.getAudioStats().getByteSent();
                audioOutBits = audioOutBits * 8;
                audioOut = (int) Math.round(audioOutBits/time);

                int videoInBits =  current.getVideoStats().getByteReceived() - mPreviousStats.getVideoStats().getByteReceived();
                videoInBits = videoInBits * 8;
                videoIn = (int) Math.round(videoInBits/time);

                int videoOutBits =  current.getVideoStats().getByteSent() - mPreviousStats.getVideoStats().getByteSent();
                videoOutBits = videoOutBits * 8;
                videoOut = (int) Math.round(videoOutBits/time);

                current.getAudioStats().setInBitrate(audioIn+"kbps");
                current.getAudioStats().setOutBitrate(audioOut+"kbps");
                current.getVideoStats().setInBitrate(videoIn+"kbps");
                current.getVideoStats().setOutBitrate(videoOut+"kbps");
            }
        }

        // Stored on every call, including the first, so each bitrate covers only the time since
        // the last report.
        mPreviousStats = current;
        return current;
    }


    /**
     * Loss is lost divided by total, as a percentage with one decimal. Example: 3 lost of 200
     * gives "1.5%", and 10 of 200 formats as "5", which becomes "5.0%". A zero or negative count
     * on either side gives "0.0%".
     */
    private String calculatePercentageLost(int total,int lost){

        String result;

        if(total>0 && lost > 0) {
            result = df.format((((float) lost / (float) total) * 100));
            // The dot is escaped because split takes a regular expression. A result with no
            // fractional part gets ".0" so every value shows one decimal.
            String[] res = result.split("\\.");
            if(res.length<2){
                result = result +".0%";
            }else{
                result = result +"%";
            }
        }else{
            result = "0.0%";
        }
        return result;
    }

    private String calculateRecentPercentageLost(){
        return "0%";
    }
}
