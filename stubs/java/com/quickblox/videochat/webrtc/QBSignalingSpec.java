// Stand-in for the QuickBlox SDK (not served by any registry): the call signaling commands.
package com.quickblox.videochat.webrtc;

public class QBSignalingSpec {

    public enum QBSignalCMD {
        CALL, ACCEPT, REJECT, HANG_UP
    }
}
