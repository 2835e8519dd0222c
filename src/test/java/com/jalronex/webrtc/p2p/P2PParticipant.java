/*
 * Represents one participant: it builds its own Robolectric activity and joins through P2PExample
 * with itself as the event listener. It exposes the resulting views by child index (renderers 0 to
 * 3, status at 4) together with the state its callbacks leave behind. The fields the callbacks
 * write are volatile, so tests polling them while they wait see the latest values.
 */
package com.jalronex.webrtc.p2p;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalronex.webrtc.json.Participant;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.p2p.events.OnMeetingEvents;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.webrtc.SurfaceViewRenderer;

/** For tests: one participant joined through P2PExample in an activity of its own, and what the library told it. */
final class P2PParticipant implements OnMeetingEvents {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final P2PLibraryInterface call;
    /**
     * Replaced as a whole on each list event; null until the first one arrives.
     */
    volatile List<Participant> participants;
    volatile String disconnected;
    volatile boolean cleaned;

    P2PParticipant(String room, String name) {
        call = P2PExample.join(activity, room, name, this);
    }

    private ViewGroup layout() {
        // android.R.id.content holds what setContentView was given, here the ConstraintLayout
        // built by P2PExample at child 0.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    SurfaceViewRenderer renderer(int i) {
        return (SurfaceViewRenderer) layout().getChildAt(i);
    }

    /** How many of the four renderers are shown. */
    int tiles() {
        // Only VISIBLE counts, so GONE and INVISIBLE tiles are both counted as hidden.
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n += renderer(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    String status() {
        return ((TextView) layout().getChildAt(4)).getText().toString();
    }

    /** Names in the last participant list, or null before one came. */
    List<String> names() {
        // The field is read once, so the null check and the mapping see the same list even if it
        // is replaced meanwhile.
        List<Participant> list = participants;
        return list == null ? null : list.stream().map(Participant::getName).collect(Collectors.toList());
    }

    @Override public void onParticipantList(ParticipantList list) { participants = list.getParticipants(); }
    @Override public void onCallConnected() { }
    @Override public void onContentSharing(boolean sharing) { }
    @Override public void onMeetingRoomCleaned() { cleaned = true; }
    @Override public void onMeetingDisconnected(String reason) { disconnected = reason; }
}
