package com.jalronex.webrtc.mcu.peerconnection;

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

/**
 * Turns an RTCStatsReport into WebrtcStats. It keeps the previous result so bitrates come from
 * byte-count changes between calls.
 */
public class MeetingStatsParser {

    private WebrtcStats mPreviousStats = null;

    private DecimalFormat df = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));

    private int bandWidth = 0;

    public MeetingStatsParser(int bandWidth){
        this.bandWidth = bandWidth;
    }

    public WebrtcStats parseWebRTCStats(RTCStatsReport rtcStatsReport){

        WebrtcStats stats = new WebrtcStats();
        // Maps codec id to mimeType, filled only from "codec" entries of this report.
        Map<String,String> codecs = new HashMap<>();
        stats.setTimeStamp(rtcStatsReport.getTimestampUs());
        Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
        // Codec entries are read first, as the map's order is not fixed and rtp entries reference
        // them through codecId. Keyed by the stats entry id.
        for(RTCStats value : statsMap.values()){
            if(value.getType().equals("codec")){
                codecs.put(value.getId(), (String) value.getMembers().get("mimeType"));
            }
        }
        for(Map.Entry<String, RTCStats> states : statsMap.entrySet()){

            RTCStats value = states.getValue();

            String type = value.getType();
            JSONObject jsonObject = new JSONObject(value.getMembers());

            // A JSONException skips only the rest of this entry; values already set from it stay.
            try {
                 switch (type){
                     case "inbound-rtp":
                         String mediaType = jsonObject.getString("mediaType");
                         String id = jsonObject.getString("codecId");
                         String codecName = codecs.get(id);
                         // A mimeType such as "audio/opus" gives "opus".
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
                         String mediaType3 = jsonObject.getString("mediaType");
                         String id3 = jsonObject.getString("codecId");
                         String codecName3 = codecs.get(id3);
                         String codec2 = codecName3.split("/")[1];
                         if(mediaType3.equals("audio")){
                             stats.getAudioStats().setOutPacketSent(jsonObject.getInt("packetsSent"));
                             stats.getAudioStats().setByteSent(jsonObject.getInt("bytesSent"));
                             stats.getAudioStats().setOutCodec(codec2);
                         }else if (mediaType3.equals("video")){
                             stats.getVideoStats().setOutPacketSent(jsonObject.getInt("packetsSent"));
                             stats.getVideoStats().setByteSent(jsonObject.getInt("bytesSent"));
                             stats.getVideoStats().setOutCodec(codec2);
                             int nack = jsonObject.getInt("nackCount");
                             int pli = jsonObject.getInt("pliCount");
                             // Stored as "nack/pli", e.g. 12 NACKs and 3 PLIs give "12/3".
                             stats.getVideoStats().setNack(nack + "/" + pli);
                         }
                         break;
                     case "track":
                         String kind = jsonObject.getString("kind");
                         boolean is_remote = jsonObject.getBoolean("remoteSource");

                         // Audio tracks are ignored, and video resolution goes to in or out by
                         // remoteSource.
                         if (!kind.equals("audio")) {
                             if(kind.equals("video")){
                                 String width = String.valueOf(jsonObject.getInt("frameWidth"));
                                 String height = String.valueOf(jsonObject.getInt("frameHeight"));
                                 String resolution = width +"x"+ height;
                                 if(is_remote){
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

        int videoInReceived = stats.getVideoStats().getInPacketReceived();
        int videoInLost = stats.getVideoStats().getInPacketLost();

        // The second argument is the lost count at every call here.
        stats.getVideoStats().setInPercentageLost(calculatePercentageLost(videoInReceived,videoInLost));
        stats.getVideoStats().setOutPercentageLost(calculatePercentageLost(stats.getVideoStats().getOutPacketSent(), stats.getVideoStats().getOutPacketLost()));

        stats.getAudioStats().setOutPercentageLost(calculatePercentageLost(stats.getAudioStats().getOutPacketSent(),stats.getAudioStats().getOutPacketLost()));
        stats.getAudioStats().setInPercentageLost(calculatePercentageLost(stats.getAudioStats().getInPacketReceived(),stats.getAudioStats().getInPacketLost()));

        stats.getVideoStats().setOutConfiguredBitRate(bandWidth+"kbps");

        WebrtcStats webrtcStats = calculateBitrate(stats);

        webrtcStats.setLibVersion("v2_lib_v4.0.0.010220191");

        return webrtcStats;
    }


    /**
     * The first call only stores a baseline and leaves bitrates unset; each later call compares
     * against the call before.
     */
    private WebrtcStats calculateBitrate(WebrtcStats current){

        if(mPreviousStats!=null){
            if(mPreviousStats.getTimeStamp()>0){
                int bAVIn,bAVOut,bVIn,bVOut;

                // Timestamps are in microseconds, and gaps above 0.5 s become milliseconds so bits
                // per ms read as kbps. Example: a 2,000,000 us gap gives 2000 ms, and 250,000 more
                // bytes give 2,000,000 bits / 2000 = 1000 kbps.
                double time = current.getTimeStamp() - mPreviousStats.getTimeStamp();

                if(time > 500000.0){
                    time = time /1000;
                }

                int abitavin =  current.getAudioStats().getByteReceived() - mPreviousStats.getAudioStats().getByteReceived();
                abitavin = abitavin * 8;
                bAVIn = (int) Math.round(abitavin/time);

                int abitavout =  current.getAudioStats().getByteSent() - mPreviousStats.getAudioStats().getByteSent();
                abitavout = abitavout * 8;
                bAVOut = (int) Math.round(abitavout/time);

                int avitvin =  current.getVideoStats().getByteReceived() - mPreviousStats.getVideoStats().getByteReceived();
                avitvin = avitvin * 8;
                bVIn = (int) Math.round(avitvin/time);

                int avitvout =  current.getVideoStats().getByteSent() - mPreviousStats.getVideoStats().getByteSent();
                avitvout = avitvout * 8;
                bVOut = (int) Math.round(avitvout/time);

                current.getAudioStats().setInBitrate(bAVIn+"kbps");
                current.getAudioStats().setOutBitrate(bAVOut+"kbps");
                current.getVideoStats().setInBitrate(bVIn+"kbps");
                current.getVideoStats().setOutBitrate(bVOut+"kbps");
            }
        }

        // Stored on every call, including the first, so the next call has a baseline.
        mPreviousStats = current;
        return current;
    }


    /**
     * Returns the second count as a percent of the first. 100 and 2 give "2.0%", 200 and 5 give
     * "2.5%". Zero or negative in either gives "0.0%".
     */
    private String calculatePercentageLost(int recived,int sent){

        String result;

        if(recived>0 && sent > 0) {
            result = df.format((((float) sent / (float) recived) * 100)).toString();
            String[] res = result.split("\\.");
            // "##.#" drops a zero fraction, so ".0" is appended to always show one decimal.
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
