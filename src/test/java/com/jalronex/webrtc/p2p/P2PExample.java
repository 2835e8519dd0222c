/*
 * Builds the view tree and parameters for one P2P participant and hands them to
 * P2PLibraryInterface. Four constraint sets are prepared on clones of the same layout, where set n
 * shows n + 1 tiles. The library receives the layout, those sets, the renderers and the status
 * line, and the tests see the tile count follow the participant count. Only set 0 is applied here,
 * before the layout becomes the content view.
 */
package com.jalronex.webrtc.p2p;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.jalronex.webrtc.p2p.events.OnMeetingEvents;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.torronix.NativeLogin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.webrtc.SurfaceViewRenderer;

/**
 * The README example, the caller's whole part of a P2P call: the activity shows four renderers
 * (renderer 0 the own camera) and a status line, with one constraint set per head count (one tile,
 * two side by side, then a 2x2 grid), and the library joins the room on the stand-in server.
 * Call EndMeeting() on the result to leave.
 */
public final class P2PExample {
    /**
     * BarePeer connects here as well, so both kinds of participant reach the same server.
     */
    public static final String SERVER = "http://127.0.0.1:3030";

    public static P2PLibraryInterface join(Activity activity, String room, String name, OnMeetingEvents events) {
        ConstraintLayout layout = new ConstraintLayout(activity);
        List<SurfaceViewRenderer> renderers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            renderers.add(new SurfaceViewRenderer(activity));
        }
        TextView status = new TextView(activity);
        // Each view needs an id before a ConstraintSet can refer to it. Adding them in this order
        // puts the renderers at child indices 0 to 3 and the status at 4, which is how
        // P2PParticipant reads them.
        for (View v : new View[] {renderers.get(0), renderers.get(1), renderers.get(2), renderers.get(3), status}) {
            v.setId(View.generateViewId());
            layout.addView(v);
        }
        List<ConstraintSet> sets = new ArrayList<>();
        for (int count = 1; count <= 4; count++) {
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            // One column for a single tile and two otherwise; the height below is full for up to
            // two tiles and half from three on.
            int columns = count == 1 ? 1 : 2;
            for (int i = 0; i < 4; i++) {
                int id = renderers.get(i).getId();
                set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainPercentWidth(id, 1f / columns);
                set.constrainPercentHeight(id, count <= 2 ? 1f : 0.5f);
                set.centerHorizontally(id, ConstraintSet.PARENT_ID);
                set.centerVertically(id, ConstraintSet.PARENT_ID);
                // A tile centred in the parent is pushed to the start or end edge by a bias of 0
                // or 1. For example, in the four-tile set tile 3 gets column 3 % 2 = 1 and row 3 /
                // 2 = 1, the bottom right corner. In the one-tile set i % 1 = 0 and i / 1 = i, but
                // only tile 0 is visible there.
                set.setHorizontalBias(id, i % columns);
                set.setVerticalBias(id, i / columns);
                // Tiles beyond the count are GONE, so the number of visible renderers is the set's
                // index plus one.
                set.setVisibility(id, i < count ? View.VISIBLE : View.GONE);
            }
            sets.add(set);
        }
        // The single-tile set is applied first, so only renderer 0 is shown.
        sets.get(0).applyTo(layout);
        activity.setContentView(layout);
        // setServer takes the server, its participants address and a token for this room and name;
        // the personal data pairs the name with a new random UUID on every join.
        P2PParameters parameters = P2PParameters.init(activity, events)
                .setServer(SERVER, SERVER + "/participants", NativeLogin.getJwtToken(room, name, 512))
                .setRoomConfiguration(room, 512)
                .setPersonalData(name, UUID.randomUUID().toString())
                .setRenderList(layout, sets, renderers, status)
                .build();
        return new P2PLibraryInterface(parameters);
    }
}
