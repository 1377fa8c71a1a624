// Stand-in for the QuickBlox SDK (not served by any registry): a chat message with its attachments.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;

public class QBChatMessage {

    String id;
    String body;
    boolean saveToHistory;
    long dateSent;
    String dialogId;
    int recipientId;
    Integer senderId;
    ArrayList<QBAttachment> attachments = new ArrayList<>();

    public QBChatMessage() {
    }

    /** Server side: the copy that is stored and delivered. */
    QBChatMessage copy() {
        QBChatMessage m = new QBChatMessage();
        m.id = id;
        m.body = body;
        m.saveToHistory = saveToHistory;
        m.dateSent = dateSent;
        m.dialogId = dialogId;
        m.recipientId = recipientId;
        m.senderId = senderId;
        m.attachments = new ArrayList<>(attachments);
        return m;
    }

    /** Set by the server when the message is sent. */
    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    /**
     * As set by the sender; on the copies that the server stores and delivers, the time the server
     * took the message, in seconds.
     */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }
}
