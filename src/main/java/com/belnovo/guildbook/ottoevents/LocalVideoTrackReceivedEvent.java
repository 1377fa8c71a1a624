/*
 * Wraps one QBRTCVideoTrack, supplied at construction, in the public field track.
 */
package com.belnovo.guildbook.ottoevents;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public class LocalVideoTrackReceivedEvent {

    public QBRTCVideoTrack track;

    public LocalVideoTrackReceivedEvent(QBRTCVideoTrack videoTrack) {
        this.track = videoTrack;
    }

}
