// Stand-in for the QuickBlox SDK (not served by any registry): the camera source of a video call; there is no camera, so it captures nothing.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import org.webrtc.CameraVideoCapturer;

public class QBRTCCameraVideoCapturer {

    public static class QBRTCCameraCapturerException extends Exception {
    }

    private final CameraVideoCapturer.CameraEventsHandler eventsHandler;

    public QBRTCCameraVideoCapturer(Context context, CameraVideoCapturer.CameraEventsHandler eventsHandler)
            throws QBRTCCameraCapturerException {
        this.eventsHandler = eventsHandler;
    }
}
