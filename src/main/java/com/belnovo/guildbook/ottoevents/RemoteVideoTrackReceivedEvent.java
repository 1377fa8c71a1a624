/*
 * Pairs a QBRTCVideoTrack with an int userId, both given to the constructor and stored in public
 * mutable fields.
 */
package com.belnovo.guildbook.ottoevents;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public class RemoteVideoTrackReceivedEvent {

    public QBRTCVideoTrack track;
    public int userId;

    public RemoteVideoTrackReceivedEvent(QBRTCVideoTrack videoTrack, int userId) {
        this.track = videoTrack;
        this.userId = userId;
    }
}
