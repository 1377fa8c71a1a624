// Stand-in for the QuickBlox SDK (not served by any registry): a signaling channel over the chat connection.
package com.quickblox.chat;

public interface QBSignaling {
}
