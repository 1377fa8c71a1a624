// Stand-in for the QuickBlox SDK (not served by any registry): the chat server refused a message.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {

    public QBChatException(String message) {
        super(message);
    }
}
