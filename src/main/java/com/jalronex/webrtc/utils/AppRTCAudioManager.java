/*
 * start first saves the mode, speakerphone and mute state, then takes transient voice-call focus,
 * switches to communication mode, unmutes the microphone and selects an output; stop undoes those
 * steps in reverse order. The running flag pairs the two: a second start is logged and ignored,
 * and stop without a start returns at once. selectAudioDevice recomputes the available set on
 * every call and reports each accepted choice to the listener passed to start, which stop clears.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio on the device's AudioManager: communication mode and audio focus while a call
 * runs, and the output device (speakerphone, wired headset or earpiece) chosen by the caller.
 * stop() gives back the state found at start().
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    /**
     * availableAudioDevices never adds BLUETOOTH or NONE, so selecting either is always refused;
     * NONE only marks that nothing is selected.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private boolean running = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();
    /**
     * Focus changes are only logged; losing focus does not change mode, routing or mute.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            focusChange -> Log.d(TAG, "onAudioFocusChange: " + focusChange);

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            Log.e(TAG, "AudioManager is already active");
            return;
        }
        running = true;
        this.audioManagerEvents = audioManagerEvents;
        // Read before any change below, so stop can put back what the device had; these values
        // mean something only while running.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The microphone is unmuted for the call even if it was muted before; stop restores the
        // saved mute state.
        audioManager.setMicrophoneMute(false);
        // A plugged headset wins over the speakerphone, as a user expects.
        selectAudioDevice(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusChangeListener);
        // After stop, selectAudioDevice still switches the device but reports to no listener,
        // since the listener is cleared here.
        selectedAudioDevice = AudioDevice.NONE;
        audioManagerEvents = null;
    }

    /**
     * Switches the output to device when the device has it; the listener hears the new choice.
     */
    public void selectAudioDevice(AudioDevice device) {
        // Recomputed on each call, so a headset plugged in after start is seen.
        audioDevices = availableAudioDevices();
        if (!audioDevices.contains(device)) {
            Log.e(TAG, "Can not select " + device + " from available " + audioDevices);
            return;
        }
        // Only the speakerphone flag is set; with it off, headset versus earpiece is left to the
        // system's own routing.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
        }
    }

    /**
     * SPEAKER_PHONE is always present and EARPIECE only when no headset is plugged: with a headset
     * the set is {SPEAKER_PHONE, WIRED_HEADSET}, without one on a telephony device {SPEAKER_PHONE,
     * EARPIECE}, and without one on a device lacking telephony just {SPEAKER_PHONE}.
     */
    private Set<AudioDevice> availableAudioDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        return devices;
    }
}
