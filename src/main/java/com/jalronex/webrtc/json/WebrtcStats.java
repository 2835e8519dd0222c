/*
 * Pairs video and audio stats, created non-null up front, with a timestamp and library version.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

@Data
public class WebrtcStats {


    VideoStats videoStats = new VideoStats();
    AudioStats audioStats=new AudioStats();
    double timeStamp ;
    private String libVersion;



}
