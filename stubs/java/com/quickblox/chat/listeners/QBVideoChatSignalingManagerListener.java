// Stand-in for the QuickBlox SDK (not served by any registry): told when a call signaling channel appears.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {

    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
