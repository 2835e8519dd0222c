/*
 * Collects the settings for a peer-to-peer meeting through a staged builder in which every step
 * stores its arguments and returns the same instance. The declared return types set the order:
 * init yields a ServerAuthStep, setServer a RoomConfiguration, setRoomConfiguration a
 * PersonalParams, setPersonalData a VideoRenders, any render setter a Build, and build the object
 * itself. Nothing is checked or copied, so values stay exactly as the caller passed them, and
 * fields belonging only to render setters that were not called stay null.
 */
package com.jalronex.webrtc.p2p.parambuilder;

import android.content.Context;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import com.jalronex.webrtc.p2p.events.OnMeetingEvents;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public class P2PParameters  implements Build, PersonalParams, RoomConfiguration, ServerAuthStep,VideoRenders {
    private String roomNumber="";
    /**
     * No builder step sets this, so it stays null unless setExecutor is called on the built
     * object.
     */
    private Executor executor;
    private EglBase eglBase=null;
    private String confToken=null;
    private String confUrl=null;
    private String partipantUrl=null;
    private String displayName=null;
    private String callId;
    private int bandwidth;
    /**
     * Set only by setRenderes; the setRenderList overloads leave it as it was.
     */
    private HashMap<String, List<SurfaceViewRenderer>> rendersMap;
    private List<SurfaceViewRenderer> rendererList;
    private List<Group> groups;
    private Context context;
    private OnMeetingEvents meetingEvents;
    private ConstraintLayout parentView;
    private List<ConstraintSet> constraintSets;
    private TextView statusView;


    public Context getContext() {
        return context;
    }
    /**
     * Private, so instances come only from init, which starts the chain at its first stage.
     */
    private P2PParameters(Context context,OnMeetingEvents meetingEvents){
        this.context=context;
        this.meetingEvents =meetingEvents;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public String getConfToken() {
        return confToken;
    }

    public String getConfUrl() {
        return confUrl;
    }

    public String getPartipantUrl() {
        return partipantUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public String getCallId() {
        return callId;
    }

    public HashMap<String, List<SurfaceViewRenderer>> getRendersMap() {
        return rendersMap;
    }

    /**
     * Along with setExecutor, this setter still works after build, replacing the list stored by a
     * render step.
     */
    public void setRendererList(List<SurfaceViewRenderer> rendererList) {
        this.rendererList = rendererList;
    }

    public List<SurfaceViewRenderer> getRendererList() {
        return rendererList;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public ConstraintLayout getParentView() {
        return parentView;
    }

    public List<ConstraintSet> getConstraintSets() {
        return constraintSets;
    }

    public OnMeetingEvents getMeetingEvents() {
        return meetingEvents;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public static ServerAuthStep init(Context context,OnMeetingEvents events){
        return new P2PParameters(context,events);
    }

    @Override
    public VideoRenders setPersonalData(String displayName,String callId) {
        this.displayName=displayName;
        this.callId=callId;
        return this;
    }

    @Override
    public PersonalParams setRoomConfiguration(String roomIdx, int bandwidth) {
        this.roomNumber=roomIdx;
        this.bandwidth=bandwidth;
        return this;
    }

    /**
     * Stores both URLs and the token as given; none is checked for null or format.
     */
    @Override
    public RoomConfiguration setServer(String confUrl, String partipantUrl,String confToken) {
        this.confToken=confToken;
        this.confUrl=confUrl;
        this.partipantUrl=partipantUrl;
        return this;
    }

    @Override
    public Build setRenderes(HashMap<String, List<SurfaceViewRenderer>> rendersMap,List<Group> groups) {
        this.rendersMap=rendersMap;
        this.groups = groups;
        return this;
    }

    /**
     * Replaces the renderer list and groups but not rendersMap, parentView, constraintSets or
     * statusView.
     */
    @Override
    public Build setRenderList(List<SurfaceViewRenderer>renderList,List<Group> groups) {
        this.rendererList =renderList;
        this.groups = groups;
        return this;
    }

    /**
     * This layout variant sets rendererList but leaves groups untouched, so groups keeps whatever
     * an earlier call stored, or null.
     */
    @Override
    public Build setRenderList(ConstraintLayout parentView, List<ConstraintSet> constraintSets,List<SurfaceViewRenderer>rendererList,TextView statusView) {
        this.parentView=parentView;
        this.constraintSets=constraintSets;
        this.rendererList = rendererList;
        this.statusView=statusView;
        return this;
    }

    /**
     * Returns this same instance, not a copy, so later setExecutor or setRendererList calls change
     * what every holder of the result sees.
     */
    @Override
    public P2PParameters build() {
         return this;
    }
}
