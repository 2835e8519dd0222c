/*
 * Chain step interface: setPersonalData returns the renderer step.
 */
package com.jalronex.webrtc.p2p.parambuilder;

/**
 * Display name and own call id; the renderers follow.
 */
public interface PersonalParams {
    VideoRenders setPersonalData(String displayName, String callId);
}
