// Stand-in for the QuickBlox SDK (not served by any registry): a call signal could not be sent.
package com.quickblox.videochat.webrtc.exception;

public class QBRTCSignalException extends Exception {

    public QBRTCSignalException(String message) {
        super(message);
    }
}
