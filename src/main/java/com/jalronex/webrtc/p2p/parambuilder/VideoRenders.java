/*
 * Chain step offering three ways to hand over the video views: a map of renderer lists with
 * groups, a flat renderer list with groups, or a parent layout with constraint sets, renderers and
 * a status text view. Each of them returns Build, so exactly one is called before build.
 */
package com.jalronex.webrtc.p2p.parambuilder;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import java.util.HashMap;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

/**
 * Renderer step: one of the setters, then build.
 */
public interface VideoRenders {
    Build setRenderes(HashMap<String, List<SurfaceViewRenderer>> rendersMap, List<Group> groups);

    Build setRenderList(List<SurfaceViewRenderer> renderList, List<Group> groups);

    Build setRenderList(ConstraintLayout parentView, List<ConstraintSet> constraintSets,
                        List<SurfaceViewRenderer> rendererList, TextView statusView);
}
