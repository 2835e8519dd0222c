/*
 * Sets up two plain activities and joins alice and bob to one room through P2PExample.join, each
 * with a listener that prints its events and records every participant's call id by name. command
 * maps a verb to a call on the named participant's P2PLibraryInterface and returns false for an
 * unknown name or verb, which AppConsole answers with its usage text. leave takes the call out of
 * calls, so later commands for that name are rejected and stop ends only the calls still there
 * before destroying both activities.
 */
package com.torronix.console;

import android.app.Activity;

import com.jalronex.webrtc.json.Participant;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.p2p.P2PExample;
import com.jalronex.webrtc.p2p.P2PLibraryInterface;
import com.jalronex.webrtc.p2p.events.OnMeetingEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The console's "p2p" screen: alice and bob, each in an activity of its own, join one P2P call
 * (room from console.extra.room, else "p2p-console") through P2PExample. Commands:
 * p2p pause|resume|mute|unmute|switch|leave|remove NAME (remove: the other one removes NAME).
 */
final class P2PConsole {
    /**
     * Read by AppConsole.settle to print both screens; the LinkedHashMap keeps alice before bob.
     */
    final Map<String, Activity> screens = new LinkedHashMap<>();
    private final List<ActivityController<Activity>> controllers = new ArrayList<>();
    private final Map<String, P2PLibraryInterface> calls = new LinkedHashMap<>();
    /**
     * Shared by both listeners; each list overwrites the entries for the names it holds.
     */
    private final Map<String, String> callIds = new LinkedHashMap<>(); // name -> call id, from the lists

    ActivityController<Activity> start() {
        String room = System.getProperty("console.extra.room", "p2p-console");
        for (String name : new String[] {"alice", "bob"}) {
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
            controllers.add(screen);
            screens.put(name, screen.get());
            calls.put(name, P2PExample.join(screen.get(), room, name, events(name)));
        }
        // alice's controller is returned, so her activity drives the console loop and its finish
        // check.
        return controllers.get(0);
    }

    boolean command(String verb, String name) {
        P2PLibraryInterface call = calls.get(name);
        String other = "alice".equals(name) ? "bob" : "alice";
        if (call == null) {
            return false;
        }
        switch (verb) {
            case "pause": System.out.println(name + ": pauseVideo " + call.pauseVideo()); return true;
            case "resume": System.out.println(name + ": resumeVideo " + call.resumeVideo()); return true;
            case "mute": call.enableAudio(false); return true;
            case "unmute": call.enableAudio(true); return true;
            case "switch": call.SwapPreview(); return true;
            // Removing the entry makes later commands for this name return false and keeps stop
            // from ending the call again.
            case "leave": calls.remove(name).EndMeeting(); return true;
            case "remove":
                P2PLibraryInterface remover = calls.get(other);
                // The other participant removes NAME by the call id last seen in a list; an
                // unknown name sends "", and false is printed when the other has already left.
                System.out.println(other + ": removeParticipant " + (remover != null && remover.removeParticipant(callIds.getOrDefault(name, ""))));
                return true;
            default: return false;
        }
    }

    /** Ends the calls still on, then the activities. */
    void stop() {
        calls.values().forEach(P2PLibraryInterface::EndMeeting);
        calls.clear();
        controllers.forEach(c -> c.pause().stop().destroy());
    }

    private OnMeetingEvents events(String name) {
        return new OnMeetingEvents() {
            @Override public void onParticipantList(ParticipantList list) {
                StringBuilder s = new StringBuilder(name + ": participants");
                for (Participant p : list.getParticipants()) {
                    callIds.put(p.getName(), p.getCallid());
                    s.append(' ').append(p.getName());
                }
                System.out.println(s);
            }
            @Override public void onCallConnected() { System.out.println(name + ": call connected"); }
            @Override public void onContentSharing(boolean sharing) { System.out.println(name + ": sharing " + sharing); }
            @Override public void onMeetingRoomCleaned() { System.out.println(name + ": meeting room cleaned"); }
            @Override public void onMeetingDisconnected(String e) { System.out.println(name + ": disconnected: " + e); }
        };
    }
}
