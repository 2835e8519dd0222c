/*
 * Per-client holder for a WebRTC session: an id fixed at construction, signalling parameters,
 * bandwidth limits, the local media stream, the peer connection factory, an MCU flag, an Android
 * Context and a video type. Everything but the id is filled in through setters, and fields never
 * set stay null or at their defaults.
 */
package com.jalronex.webrtc.json;

import android.content.Context;

import com.jalronex.webrtc.params.SignalingParameters;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class Client {

    private String id;
    private SignalingParameters signallingParams;
    private int bandwidth=256;
    /**
     * Computed once from bandwidth when the object is built, so it starts at 256 + 256 = 512; a
     * later setBandwidth call leaves it unchanged.
     */
    private int sendbandwidth=bandwidth+256;
    private MediaStream mLocalStream=null;
    private PeerConnectionFactory factory;
    private boolean isMCU=false;
    private Context mContext=null;
    /**
     * Stays "video" until setVideoType replaces it.
     */
    private String videoType="video";

    /**
     * There is no setter for id, so it is fixed for this object's life.
     */
    public Client(String id)
    {
        this.id=id;
    }


    public int getSendbandwidth() {
        return sendbandwidth;
    }

    public void setSendbandwidth(int sendbandwidth) {
        this.sendbandwidth = sendbandwidth;
    }

    public String getId() {
        return id;
    }

    public SignalingParameters getSignallingParams() {
        return signallingParams;
    }

    public void setSignallingParams(SignalingParameters signallingParams) {
        this.signallingParams = signallingParams;
    }

    public MediaStream getmLocalStream() {
        return mLocalStream;
    }

    public void setmLocalStream(MediaStream mLocalStream) {
        this.mLocalStream = mLocalStream;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(PeerConnectionFactory factory) {
        this.factory = factory;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public boolean isMCU() {
        return isMCU;
    }

    public void setMCU(boolean MCU) {
        isMCU = MCU;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }
}
