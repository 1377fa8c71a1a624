// Stand-in for the QuickBlox SDK (not served by any registry): a chat dialog as one user sees it, and its room on that user's chat connection.
package com.quickblox.chat.model;

import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.DiscussionHistory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QBChatDialog implements Serializable {

    private static final long serialVersionUID = 1L;

    String dialogId;
    String name;
    QBDialogType type;
    ArrayList<Integer> occupantsIds = new ArrayList<>();
    /** The other occupant of a private dialog, 0 for groups. */
    int recipientId;
    Integer userId;
    String photo;
    String roomJid;
    String lastMessage;
    long lastMessageDateSent;
    Integer unreadMessageCount;
    /** Not sent along with the dialog; unbound dialogs use the current device's connection. */
    transient QBChatService chatService;

    public QBChatDialog() {
    }

    public String getDialogId() {
        return dialogId;
    }

    /** For a private dialog, the other occupant's login. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(List<Integer> ids) {
        occupantsIds = new ArrayList<>(ids);
    }

    public int getRecipientId() {
        return recipientId;
    }

    /** The creator's user id. */
    public Integer getUserId() {
        return userId;
    }

    public String getPhoto() {
        return photo;
    }

    /** The chat room's address; null for private dialogs. */
    public String getRoomJid() {
        return roomJid;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** In seconds; 0 while the dialog has no message. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    /** The messages from the others since this user last wrote in the dialog. */
    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void initForChat(QBChatService chatService) {
        this.chatService = chatService;
    }

    public void initForChat(String dialogId, QBDialogType type, QBChatService chatService) {
        this.dialogId = dialogId;
        this.type = type;
        this.chatService = chatService;
    }

    QBChatService chat() {
        return chatService != null ? chatService : QBChatService.getInstance();
    }

    public boolean isJoined() {
        return chat().getJoinedRooms().contains(dialogId);
    }

    /** Enters the room; only occupants may (anyone for public groups). No history is replayed. */
    public void join(DiscussionHistory history) throws XMPPException, SmackException {
        QBChatService chat = chat();
        Integer me = chat.getUserId();
        if (me == null) {
            throw new SmackException.NotConnectedException();
        }
        if (!ChatServer.mayJoin(dialogId, me)) {
            throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.forbidden));
        }
        chat.getJoinedRooms().add(dialogId);
    }

    public void join(DiscussionHistory history, final QBEntityCallback callback) {
        Backend.Device device = chat().getDevice();
        try {
            join(history);
            Backend.post(device, () -> callback.onSuccess(null, new Bundle()));
        } catch (XMPPException | SmackException e) {
            final QBResponseException error = new QBResponseException(String.valueOf(e.getMessage()));
            Backend.post(device, () -> callback.onError(error));
        }
    }

    public void leave() throws XMPPException, SmackException.NotConnectedException {
        QBChatService chat = chat();
        if (!chat.isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        chat.getJoinedRooms().remove(dialogId);
    }

    /** Gives the message an id and hands it to the server; a refusal reaches processError. */
    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBChatService chat = chat();
        if (!chat.isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        ChatServer.send(dialogId, message, chat);
    }
}
