// Stand-in for the QuickBlox SDK (not served by any registry): a call session's local and remote tracks (no media).
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QBMediaStreamManager {

    private final QBRTCAudioTrack localAudioTrack = new QBRTCAudioTrack();
    private final Map<Integer, QBRTCVideoTrack> remoteVideoTracks = new ConcurrentHashMap<>();
    private volatile QBRTCVideoTrack localVideoTrack;
    private volatile boolean videoEnabled = true;
    private volatile QBRTCCameraVideoCapturer videoCapturer;

    QBMediaStreamManager() {
    }

    public QBRTCAudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    /** null until the video call is started or accepted. */
    public QBRTCVideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    /** The track received from userId, null until connected to that user. */
    public QBRTCVideoTrack getVideoTrack(Integer userId) {
        return remoteVideoTracks.get(userId);
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }

    public void setAudioEnabled(boolean enabled) {
        localAudioTrack.setEnabled(enabled);
    }

    public void setVideoCapturer(QBRTCCameraVideoCapturer capturer) {
        videoCapturer = capturer;
    }

    QBRTCVideoTrack createLocalVideoTrack() {
        localVideoTrack = new QBRTCVideoTrack();
        localVideoTrack.setEnabled(videoEnabled);
        return localVideoTrack;
    }

    QBRTCVideoTrack addRemoteVideoTrack(int userId) {
        QBRTCVideoTrack track = new QBRTCVideoTrack();
        remoteVideoTracks.put(userId, track);
        return track;
    }
}
