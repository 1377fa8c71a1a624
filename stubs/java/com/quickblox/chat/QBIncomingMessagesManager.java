// Stand-in for the QuickBlox SDK (not served by any registry): hands the messages that reach a chat connection to its listeners.
package com.quickblox.chat;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.Backend;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBIncomingMessagesManager {

    private final Backend.Device device;
    private final Set<QBChatDialogMessageListener> listeners = new CopyOnWriteArraySet<>();

    QBIncomingMessagesManager(Backend.Device device) {
        this.device = device;
    }

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        listeners.add(listener);
    }

    public void removeDialogMessageListrener(QBChatDialogMessageListener listener) {
        listeners.remove(listener);
    }

    /** Server side: a message arrived (delivered on the main thread). */
    public void deliver(final String dialogId, final QBChatMessage message, final Integer senderId) {
        for (final QBChatDialogMessageListener l : listeners) {
            Backend.post(device, () -> l.processMessage(dialogId, message, senderId));
        }
    }

    /** Server side: a message sent from this connection was refused. */
    public void deliverError(final String dialogId, final QBChatException e, final QBChatMessage message,
                             final Integer senderId) {
        for (final QBChatDialogMessageListener l : listeners) {
            Backend.post(device, () -> l.processError(dialogId, e, message, senderId));
        }
    }

    void clear() {
        listeners.clear();
    }
}
