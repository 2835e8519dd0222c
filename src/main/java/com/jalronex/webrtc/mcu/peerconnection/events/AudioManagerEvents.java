/*
 * Receives audio device change callbacks from AppRTCAudioManager and only logs the selected device
 * and the available set; nothing else changes.
 */
package com.jalronex.webrtc.mcu.peerconnection.events;

import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.utils.AppRTCAudioManager;

import java.util.Set;

public class AudioManagerEvents implements AppRTCAudioManager.AudioManagerEvents {
    private final String TAG = "AudioManagerEvents";

    // 'onAudioDeviceChanged' callback from AppRTC AudioManager
    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
    }

    /**
     * Both values are only concatenated into the log text, so a null device or set prints as
     * "null".
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        WebRTCInterface.printConsolMessage(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }
}
