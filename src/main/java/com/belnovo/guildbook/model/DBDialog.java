package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import java.util.List;
import java.util.Locale;

/**
 * Local copy of a chat dialog, a row of the dialogs table. It is saved through
 * DBManager.saveDBObject and passed between components as a Parcelable.
 */
public class DBDialog implements Parcelable, DBManager.Saveable {

    /**
     * The local time the row was cached, in milliseconds.
     */
    private long dateTime;
    private long lastMessageDateSent;
    private boolean hasUnreadMessages;
    private int deleted;
    private String dialogId;
    private String name;
    private String imageUrl;
    /**
     * Occupant ids joined by ", " without brackets, e.g. "12, 34", as
     * DBManager.findPrivateDialogWithOccupants matches them.
     */
    private String users;
    /**
     * "private", "group" or "public_group".
     */
    private String type;
    private String roomJid;
    private String lastMessage;
    /**
     * Set by setHasUnreadMsgs only. Until then saveDBObject keeps the stored read status.
     */
    private boolean readStatusWasSetExplicitly;

    /**
     * Columns are looked up by name, so any projection that holds them all works.
     */
    public DBDialog(Cursor c) {
        dateTime = c.getLong(c.getColumnIndex("dateTime"));
        lastMessageDateSent = c.getLong(c.getColumnIndex("lastMessageDateSent"));
        hasUnreadMessages = c.getInt(c.getColumnIndex("hasUnreadMessages")) == 1;
        deleted = c.getInt(c.getColumnIndex("deleted"));
        dialogId = c.getString(c.getColumnIndex("dialogId"));
        name = c.getString(c.getColumnIndex("name"));
        imageUrl = c.getString(c.getColumnIndex("imageUrl"));
        users = c.getString(c.getColumnIndex("users"));
        type = c.getString(c.getColumnIndex("type"));
        roomJid = c.getString(c.getColumnIndex("roomJid"));
        lastMessage = c.getString(c.getColumnIndex("lastMessage"));
    }

    /**
     * dateTime is now. The server's last message time is in seconds and is kept in milliseconds,
     * like the message times saved with setLastMsgDateSent.
     */
    public DBDialog(QBChatDialog dialog) {
        dateTime = System.currentTimeMillis();
        dialogId = dialog.getDialogId();
        name = dialog.getName();
        imageUrl = dialog.getPhoto();
        List<Integer> occupants = dialog.getOccupants();
        if (occupants != null) {
            users = TextUtils.join(", ", occupants);
        }
        QBDialogType dialogType = dialog.getType();
        if (dialogType != null) {
            type = dialogType.name().toLowerCase(Locale.US);
        }
        roomJid = dialog.getRoomJid();
        lastMessage = dialog.getLastMessage();
        lastMessageDateSent = dialog.getLastMessageDateSent() * 1000L;
        Integer unread = dialog.getUnreadMessageCount();
        hasUnreadMessages = unread != null && unread > 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes; both must change together.
     */
    protected DBDialog(Parcel in) {
        dateTime = in.readLong();
        lastMessageDateSent = in.readLong();
        hasUnreadMessages = in.readInt() == 1;
        deleted = in.readInt();
        dialogId = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        users = in.readString();
        type = in.readString();
        roomJid = in.readString();
        lastMessage = in.readString();
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public boolean hasUnreadMsgs() {
        return hasUnreadMessages;
    }

    public void setHasUnreadMsgs(boolean hasUnreadMsgs) {
        this.hasUnreadMessages = hasUnreadMsgs;
        readStatusWasSetExplicitly = true;
    }

    public boolean isReadStatusWasSetExplicitly() {
        return readStatusWasSetExplicitly;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * In milliseconds.
     */
    public void setLastMsgDateSent(long lastMsgDateSent) {
        this.lastMessageDateSent = lastMsgDateSent;
    }

    @Override
    public ContentValues getDBValues() {
        // The local key is not part of the values; rows are matched by dialogId.
        ContentValues values = new ContentValues();
        values.put("dateTime", dateTime);
        values.put("dialogId", dialogId);
        values.put("name", name);
        values.put("imageUrl", imageUrl);
        values.put("users", users);
        values.put("type", type);
        values.put("roomJid", roomJid);
        values.put("lastMessage", lastMessage);
        values.put("lastMessageDateSent", lastMessageDateSent);
        values.put("hasUnreadMessages", hasUnreadMessages ? 1 : 0);
        values.put("deleted", deleted);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return GuildBook.Dialogs.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is what DBDialog(Parcel) reads back.
        parcel.writeLong(dateTime);
        parcel.writeLong(lastMessageDateSent);
        parcel.writeInt(hasUnreadMessages ? 1 : 0);
        parcel.writeInt(deleted);
        parcel.writeString(dialogId);
        parcel.writeString(name);
        parcel.writeString(imageUrl);
        parcel.writeString(users);
        parcel.writeString(type);
        parcel.writeString(roomJid);
        parcel.writeString(lastMessage);
    }

    public final static Parcelable.Creator<DBDialog> CREATOR = new Parcelable.Creator<DBDialog>() {
        public DBDialog createFromParcel(Parcel in) {
            return new DBDialog(in);
        }

        public DBDialog[] newArray(int size) {
            return new DBDialog[size];
        }
    };
}
