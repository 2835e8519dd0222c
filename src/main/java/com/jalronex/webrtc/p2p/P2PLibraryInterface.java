/*
 * Wraps a P2PLibraryManager built from the given parameters and forwards each call (ending the
 * meeting, audio, pause and resume, camera swap, video pause and resume, participant removal) to
 * it. Every forwarding method first checks that the manager is not null. When it is, the void
 * calls do nothing or log an error, and the boolean calls return false.
 */
package com.jalronex.webrtc.p2p;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;

public class P2PLibraryInterface {
    private static String TAG = "P2PLibraryInterface";

    private P2PLibraryManager p2PLibraryManager = null;

    public P2PLibraryInterface(P2PParameters parameters) {
        // The manager is created once, here, and nothing in this class replaces it afterwards.
        p2PLibraryManager = P2PInterfaceBuilder.createP2PConnection(parameters);
        WebRTCInterface.printConsolMessage(TAG, "Layout initlization ... done !");
    }

    public void EndMeeting() {
        if (p2PLibraryManager != null) {
            p2PLibraryManager.EndMeeting();
        } else WebRTCInterface.printConsolError(TAG, "'p2PLibraryManager' is null");
    }

    public void enableAudio(boolean enabled) {
        if (p2PLibraryManager != null) {
            p2PLibraryManager.enableAudio(enabled);
        }
    }

    /**
     * fireOnPause stops the local client's video source, and onResume below restarts it through
     * fireOnResume.
     */
    public void onPause() {
        if (p2PLibraryManager != null) {
            p2PLibraryManager.fireOnPause();
        }
    }

    public void onResume() {
        if (p2PLibraryManager != null) {
            p2PLibraryManager.fireOnResume();
        }
    }

    public void SwapPreview() {
        if (p2PLibraryManager != null) {
            p2PLibraryManager.switchCamera();
        }
    }

    public boolean pauseVideo() {
        if (p2PLibraryManager != null)
            return p2PLibraryManager.pauseVideo();
        else
            return false;
    }

    public boolean resumeVideo() {
        if (p2PLibraryManager != null)
            return p2PLibraryManager.resumeVideo();
        else
            return false;
    }

    /**
     * False comes back both when there is no manager and when the manager reports false, so a
     * caller cannot tell these apart.
     */
    public boolean removeParticipant(String participant) {
        if (p2PLibraryManager != null) {
            return p2PLibraryManager.removeParticipant(participant);
        } else WebRTCInterface.printConsolError(TAG, "Library manage null");
        return false;
    }

}
