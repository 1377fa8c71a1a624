// Stand-in for the QuickBlox SDK (not served by any registry): the connection with one other call participant (state only, no media).
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.QBRTCTypes.QBRTCConnectionState;

public class QBPeerChannel {

    private volatile QBRTCConnectionState state;

    QBPeerChannel(QBRTCConnectionState state) {
        this.state = state;
    }

    public QBRTCConnectionState getState() {
        return state;
    }

    void setState(QBRTCConnectionState state) {
        this.state = state;
    }

    /** Still waiting for an answer or connected. */
    boolean isLive() {
        switch (state) {
            case QB_RTC_CONNECTION_NEW:
            case QB_RTC_CONNECTION_PENDING:
            case QB_RTC_CONNECTION_CONNECTING:
            case QB_RTC_CONNECTION_CONNECTED:
                return true;
            default:
                return false;
        }
    }
}
