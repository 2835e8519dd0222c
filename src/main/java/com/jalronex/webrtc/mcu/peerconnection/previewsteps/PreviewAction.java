/*
 * Defines the preview operations: starting through an executor, starting directly, and stopping
 * the preview.
 */
package com.jalronex.webrtc.mcu.peerconnection.previewsteps;

public interface PreviewAction {
    void showPreviewExecutor();

    void showPreview();

    void stopPreview();
}
