// Stand-in for the QuickBlox SDK (not served by any registry): whether a call signal reached its user.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBSignalingSpec;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;

public interface QBRTCSignalingCallback {

    void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD cmd, Integer userId);

    void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD cmd, Integer userId, QBRTCSignalException e);
}
