// Stand-in for the QuickBlox SDK (not served by any registry): a video call's local and remote tracks becoming available.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public interface QBRTCClientVideoTracksCallbacks {

    void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack track);

    void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack track, Integer userId);
}
