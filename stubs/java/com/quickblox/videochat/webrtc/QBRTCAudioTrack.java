// Stand-in for the QuickBlox SDK (not served by any registry): the microphone track, an on/off switch without media.
package com.quickblox.videochat.webrtc;

public class QBRTCAudioTrack {

    private volatile boolean enabled = true;

    QBRTCAudioTrack() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
