/*
 * Represents one chat message as a row of the local Messages table, built from a cursor, from a
 * QuickBlox QBChatMessage, or from locally typed text, and turned back into column values by
 * getDBValues. The cursor path reads by fixed column position while getDBValues writes by column
 * name, so both must agree with the GuildBook.Messages layout. Fields a constructor does not set
 * keep Java defaults, so an unsaved message has id -1, and recipientId 0 when built from text.
 */
package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Date;

public class DBMessage implements DBManager.Saveable {

    private final static String TAG = DBMessage.class.getSimpleName();

    /**
     * Stays -1 for messages not yet read from the database; getDBValues never includes it.
     */
    long id = -1;
    long dateTime;
    String dialogId;
    String messageId;
    int senderId;
    int recipientId;
    String body;
    String attachment;
    String properties;
    String type;

    /**
     * Reads by column position from the GuildBook.Messages constants rather than by name, so the
     * cursor's projection must list the columns in that contract's order.
     */
    public DBMessage(Cursor c) {
        id = c.getLong(GuildBook.Messages.COL_ID);
        dateTime = c.getLong(GuildBook.Messages.COL_DATETIME);
        dialogId = c.getString(GuildBook.Messages.COL_DIALOG_ID);
        messageId = c.getString(GuildBook.Messages.COL_MESSAGE_ID);
        senderId = c.getInt(GuildBook.Messages.COL_SENDER_ID);
        recipientId = c.getInt(GuildBook.Messages.COL_RECIPIENT_ID);
        body = c.getString(GuildBook.Messages.COL_BODY);
        attachment = c.getString(GuildBook.Messages.COL_ATTACHMENT);
        properties = c.getString(GuildBook.Messages.COL_PROPERTIES);
        type = c.getString(GuildBook.Messages.COL_TYPE);
    }

    public DBMessage(String dialogId, QBChatMessage message, int senderId) {
        // Multiplies getDateSent() by 1000, treating it as seconds; a value of 1500 becomes
        // 1,500,000 ms.
        Date dateSent = new Date(message.getDateSent() * 1000L);
        dateTime = dateSent.getTime();
        this.dialogId = dialogId;
        this.senderId = senderId;
        this.recipientId = message.getRecipientId();
        this.body = message.getBody();
        this.messageId = message.getId();
    }

    /**
     * Same fields as the three-argument form plus an attachment string; properties and type stay
     * null here and in every constructor except the cursor one.
     */
    public DBMessage(String dialogId, QBChatMessage message, int senderId, String attachment) {
        this.dateTime = message.getDateSent();
        this.dialogId = dialogId;
        this.senderId = senderId;
        this.recipientId = message.getRecipientId();
        this.body = message.getBody();
        this.attachment = attachment;
        this.messageId = message.getId();
    }

    /**
     * For a message composed locally: no messageId or recipientId is set, so the saved row has a
     * null messageId and recipientId 0.
     */
    public DBMessage(String dialogId, String text, Date date, int senderId, String attachment) {
        this.dateTime = date.getTime();
        this.dialogId = dialogId;
        this.senderId = senderId;
        this.body = text;
        this.attachment = attachment;
    }

    @Override
    public ContentValues getDBValues() {
        ContentValues values = new ContentValues();
        values.put("dateTime", dateTime);
        values.put("dialogId", dialogId);
        values.put("messageId", messageId);
        values.put("senderId", senderId);
        values.put("recipientId", recipientId);
        values.put("body", body);
        values.put("attachment", attachment);
        values.put("properties", properties);
        values.put("type", type);
        return values;
    }

    /**
     * True only for a non-empty attachment that is also not the literal text "null", so both null
     * and "null" count as no attachment.
     */
    public boolean hasAttachment() {
        return getAttachment() != null && !getAttachment().equals("") && !getAttachment().equals("null");
    }

    @Override
    public Uri getContentUri() {
        return GuildBook.Messages.CONTENT_URI;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

}
