// Stand-in for the QuickBlox SDK (not served by any registry): the call signaling channel with one peer; a call client takes offers only over channels added to it.
package com.quickblox.chat;

public class QBWebRTCSignaling implements QBSignaling {

    QBWebRTCSignaling() {
    }
}
