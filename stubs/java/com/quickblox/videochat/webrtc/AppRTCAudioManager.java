// Stand-in for the QuickBlox SDK (not served by any registry): picks the call's audio output and reports the choice; it routes no sound.
package com.quickblox.videochat.webrtc;

import android.content.Context;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice device);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final OnAudioManagerStateListener stateListener;
    private OnWiredHeadsetStateListener headsetListener;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedDevice;

    private AppRTCAudioManager(OnAudioManagerStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener listener) {
        return new AppRTCAudioManager(listener);
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        headsetListener = listener;
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device;
    }

    /** Selects the default device. */
    public void init() {
        setAudioDevice(defaultDevice);
    }

    public void setAudioDevice(AudioDevice device) {
        selectedDevice = device;
        if (stateListener != null) {
            stateListener.onAudioChangedState(device);
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedDevice;
    }

    /** Releases the device: none is selected afterwards. */
    public void close() {
        selectedDevice = null;
    }
}
