/*
 * Models one in-app notification: a type string plus a JSON payload, a status and a timestamp,
 * loaded from a cursor, rebuilt from a parcel or created new. Nearly every method branches on the
 * type constant: getMessage and getTitle build display text, getNotificationId picks a group id,
 * and getContentIntent picks the screen to open, reading ids such as postId, userId or guildId out
 * of the JSON. The payload is parsed again on each call rather than cached, and a malformed or
 * incomplete payload makes the text and intent methods return null. Type is compared without a
 * null check, so these methods need a non-null type.
 */
package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.ui.GuildAdminFragment;
import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.util.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DBNotification implements Parcelable {

    /**
     * Values stored in the type column; getMessage, getTitle, getNotificationId and
     * getContentIntent each handle a different subset, and an unhandled type yields null or 0.
     */
    public final static String TYPE_FRIEND_REQUEST_WAITING = "friend_request_waiting";
    public final static String TYPE_FRIEND_REQUEST_APPROVED = "friend_request_approved";
    public final static String TYPE_FRIEND_REQUEST_CANCELLED = "friend_request_cancelled";
    public final static String TYPE_COMMENT_NEW = "new_comment";
    public final static String TYPE_LIKE_COMMENT = "like_comment";
    public final static String TYPE_LIKE_POST = "like_post";
    public final static String TYPE_POST_SHARE = "post_share";
    public final static String TYPE_POST_SHARE_FB = "post_share_fb";
    public final static String TYPE_POST_WALL = "post_wall";
    public final static String TYPE_MEMBERSHIP_CHANGED = "user_membership_changed";
    public final static String TYPE_USER_LEFT_GUILD = "user_left_guild";
    public final static String TYPE_FRIEND_REQUEST_REJECTED = "friend_request_rejected";
    public final static String TYPE_FRIEND_REQUEST_ACCEPTED = "friend_request_accepted";
    public final static String TYPE_JOINED_CHAT = "user_chat_added";
    public final static String TYPE_CHAT_JOIN_REQUEST = "chat_join_request";
    public final static String TYPE_CHAT_JOIN_DONE = "chat_join_done";
    public final static String TYPE_CHAT_JOIN_PROGRESS = "chat_join_progress";
    public final static String TYPE_JOINED_GUILD = "guild_join_request";

    /**
     * Group ids returned by getNotificationId; several types share one, for example like_comment
     * and like_post both map to 3.
     */
    public final static int NOTIF_GROUP_FRIEND_REQUEST = 1;
    public final static int NOTIF_GROUP_COMMENT = 2;
    public final static int NOTIF_GROUP_LIKE = 3;
    public final static int NOTIF_POST_SHARE = 4;
    public final static int NOTIF_POST_WALL = 5;
    public final static int NOTIF_MEMBERSHIP = 6;
    public final static int NOTIF_USER_LEFT = 7;
    public final static int NOTIF_CHAT_JOIN_REQUEST = 8;
    public final static int NOTIF_GUILD_JOIN_REQUEST = 9;

    /**
     * Stays -1 for notifications built by the four-argument constructor; getDBValues writes _id
     * only once it is above -1.
     */
    private long id = -1;
    private long datetime;
    private int status;
    private String type;
    private String json;

    /**
     * Creates a notification that has no row yet, so its id stays -1.
     */
    public DBNotification(long datetime, int status, String type, String json) {

        this.datetime = datetime;
        this.status = status;
        this.type = type;
        this.json = json;
    }

    /**
     * Reads by column name; the cursor must be on a row and include _id, dateTime, type, json and
     * status.
     */
    public DBNotification(Cursor c) {
        this.id = c.getLong(c.getColumnIndex("_id"));
        this.datetime = c.getLong(c.getColumnIndex("dateTime"));
        this.type = c.getString(c.getColumnIndex("type"));
        this.json = c.getString(c.getColumnIndex("json"));
        this.status = c.getInt(c.getColumnIndex("status"));
    }

    /**
     * Reads datetime before id, matching writeToParcel rather than the field declaration order.
     */
    protected DBNotification(Parcel in) {
        datetime = in.readLong();
        id = in.readLong();
        status = in.readInt();
        type = in.readString();
        json = in.readString();
    }

    public ContentValues getDBValues() {
        ContentValues values = new ContentValues();
        // A new notification (id -1) sends no _id, while one loaded from a row or parcel carries
        // its id into the values.
        if (id > -1) {
            values.put("_id", id);
        }
        values.put("dateTime", datetime);
        values.put("type", type);
        values.put("json", json);
        values.put("status", status);
        // firstLine is 0 for a waiting friend request and 1 for every other type.
        values.put("firstLine", type.equals(TYPE_FRIEND_REQUEST_WAITING) ? 0 : 1);
        return values;
    }

    public String getMessage() {

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing username becomes the empty string, so a like_post payload without it
            // yields " likes your post".
            String userName = "";
            if (jsonObject.has("username")) {
                userName = jsonObject.getString("username");
            }
            // A waiting friend request shows only the user name, with no surrounding text.
            if (type.equals(TYPE_FRIEND_REQUEST_WAITING)) {
                return userName;
            } else if (type.equals(TYPE_FRIEND_REQUEST_APPROVED)) {
                return userName + " has accepted your friend request";
            } else if (type.equals(TYPE_FRIEND_REQUEST_CANCELLED)) {
                return userName + " has rejected your friend request";
            } else if (type.equals(TYPE_COMMENT_NEW)) {
                return userName + " commented on your post";
            } else if (type.equals(TYPE_LIKE_POST)) {
                return userName + " likes your post";
            } else if (type.equals(TYPE_LIKE_COMMENT)) {
                return userName + " likes your comment";
            } else if (type.equals(TYPE_POST_SHARE) || type.equals(TYPE_POST_SHARE_FB)) {
                return userName + " shared your post";
            } else if (type.equals(TYPE_POST_WALL)) {
                return userName + " posted on your wall";
            } else if (type.equals(TYPE_MEMBERSHIP_CHANGED)) {
                String guildName = null;
                if (jsonObject.has("guildName")) {
                    guildName = jsonObject.getString("guildName");
                }
                // getString throws when status is absent, which sends control to the catch and
                // makes the method return null. A status of "rejected" gives the rejection text;
                // any other value is reported as a promotion, so status "officer" with no
                // guildName gives "You were promoted to " plus capWords("officer").
                String status = jsonObject.getString("status");
                if (status.equals("rejected")) {
                    return "Your join request to " + (guildName != null ? FormatUtils.capWords(guildName) : "the guild") + " was rejected";
                } else {
                    return "You were promoted to " + FormatUtils.capWords(status) + (guildName != null ? " in " + FormatUtils.capWords(guildName) : "");
                }
            } else if (type.equals(TYPE_USER_LEFT_GUILD)) {
                // guildName is required here: without it getString throws and the method returns
                // null.
                String guildName = jsonObject.getString("guildName");
                return userName + " has left " + FormatUtils.capWords(guildName);
            } else if (type.equals(TYPE_FRIEND_REQUEST_ACCEPTED)) {
                return "You accepted " + userName + "'s friend request";
            } else if (type.equals(TYPE_FRIEND_REQUEST_REJECTED)) {
                return "You rejected " + userName + "'s friend request";
            } else if (type.equals(TYPE_CHAT_JOIN_REQUEST)) {
                String guildName = null;
                if (jsonObject.has("guildName")) {
                    guildName = jsonObject.getString("guildName");
                }
                return "" + userName + " has joined " + (guildName != null ? FormatUtils.capWords(guildName) : " your guild") + ". Please add him (her) to the guild chat.";
            } else if (type.equals(TYPE_CHAT_JOIN_DONE)) {
                String guildName = null;
                if (jsonObject.has("guildName")) {
                    guildName = jsonObject.getString("guildName");
                }
                return userName + " has joined the guild chat";
            } else if (type.equals(TYPE_CHAT_JOIN_PROGRESS)) {
                String guildName = null;
                if (jsonObject.has("guildName")) {
                    guildName = jsonObject.getString("guildName");
                }
                return "" + userName + " has joined " + (guildName != null ? FormatUtils.capWords(guildName) : " your guild") + ". Please add him (her) to the guild chat.";
            } else if (type.equals(TYPE_JOINED_GUILD)) {
                String guildName = null;
                if (jsonObject.has("guildName")) {
                    guildName = jsonObject.getString("guildName");
                }
                return "" + userName + " requested to join " + (guildName != null ? FormatUtils.capWords(guildName) : " your guild");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for types without a title, including friend_request_accepted,
     * friend_request_rejected and the chat join done, chat join progress and joined-chat types.
     */
    public String getTitle() {
        if (type.equals(TYPE_FRIEND_REQUEST_WAITING)
                || type.equals(TYPE_FRIEND_REQUEST_APPROVED)
                || type.equals(TYPE_FRIEND_REQUEST_CANCELLED)) {
            return "New friend";
        } else if (type.equals(TYPE_COMMENT_NEW)) {
            return "New comment";
        } else if (type.equals(TYPE_LIKE_COMMENT)
                || type.equals(TYPE_LIKE_POST)) {
            return "New like";
        } else if (type.equals(TYPE_POST_SHARE) || type.equals(TYPE_POST_SHARE_FB)) {
            return "New share";
        } else if (type.equals(TYPE_POST_WALL)) {
            return "New post";
        } else if (type.equals(TYPE_MEMBERSHIP_CHANGED)) {
            return "New status";
        } else if (type.equals(TYPE_USER_LEFT_GUILD)) {
            return "Guild update";
        } else if (type.equals(TYPE_CHAT_JOIN_REQUEST)) {
            return "Chat join request";
        } else if (type.equals(TYPE_JOINED_GUILD)) {
            return "Guild join request";
        }
        return null;
    }

    /**
     * Returns 0 for the types with no group, the same set that get a null title.
     */
    public int getNotificationId() {
        if (type.equals(TYPE_FRIEND_REQUEST_WAITING)
                || type.equals(TYPE_FRIEND_REQUEST_APPROVED)
                || type.equals(TYPE_FRIEND_REQUEST_CANCELLED)) {
            return NOTIF_GROUP_FRIEND_REQUEST;
        } else if (type.equals(TYPE_COMMENT_NEW)) {
            return NOTIF_GROUP_COMMENT;
        } else if (type.equals(TYPE_LIKE_COMMENT)
                || type.equals(TYPE_LIKE_POST)) {
            return NOTIF_GROUP_LIKE;
        } else if (type.equals(TYPE_POST_SHARE) || type.equals(TYPE_POST_SHARE_FB)) {
            return NOTIF_POST_SHARE;
        } else if (type.equals(TYPE_POST_WALL)) {
            return NOTIF_POST_WALL;
        } else if (type.equals(TYPE_MEMBERSHIP_CHANGED)) {
            return NOTIF_MEMBERSHIP;
        } else if (type.equals(TYPE_USER_LEFT_GUILD)) {
            return NOTIF_USER_LEFT;
        } else if (type.equals(TYPE_CHAT_JOIN_REQUEST)) {
            return NOTIF_CHAT_JOIN_REQUEST;
        } else if (type.equals(TYPE_JOINED_GUILD)) {
            return NOTIF_GUILD_JOIN_REQUEST;
        }
        return 0;
    }

    /**
     * Returns null for a null context, for types with no target screen, and when the needed id
     * cannot be read from the JSON.
     */
    public Intent getContentIntent(Context context) {
        if (context != null) {

            // The intent opens NavDetailsActivity with a bundle naming the fragment class to show
            // in fragmentName and the target object's id in objectId.
            Intent i = new Intent(context, NavDetailsActivity.class);
            Bundle args = new Bundle();

            // Post-related notifications open the post's comments screen using postId from the
            // payload.
            if (type.equals(TYPE_COMMENT_NEW)
                    || type.equals(TYPE_LIKE_COMMENT)
                    || type.equals(TYPE_LIKE_POST)
                    || type.equals(TYPE_POST_SHARE)
                    || type.equals(TYPE_POST_SHARE_FB)
                    || type.equals(TYPE_POST_WALL)) {
                try {
                    // getString throws JSONException when postId is absent, so that case ends in
                    // the catch and the method returns null.
                    String postId = new JSONObject(json).getString("postId");
                    if (postId != null) {
                        args.putString("fragmentName", PostCommentsFragment.class.getName());
                        args.putString("objectId", postId);
                        i.putExtras(args);
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals(TYPE_FRIEND_REQUEST_WAITING)
                    || type.equals(TYPE_FRIEND_REQUEST_CANCELLED)
                    || type.equals(TYPE_FRIEND_REQUEST_APPROVED)
                    || type.equals(TYPE_FRIEND_REQUEST_REJECTED)
                    || type.equals(TYPE_FRIEND_REQUEST_ACCEPTED)
                    || type.equals(TYPE_USER_LEFT_GUILD)) {
                // Friend request types and user_left_guild open the other user's profile by
                // userId; a missing key ends in the catch and null.
                try {
                    String userId = new JSONObject(json).getString("userId");
                    if (userId != null) {
                        args.putString("fragmentName", ProfileViewOtherFragment.class.getName());
                        args.putString("objectId", userId);
                        i.putExtras(args);
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals(TYPE_JOINED_GUILD)) {
                try {
                    // A guild join request opens the guild admin screen, while a membership change
                    // below opens the guild wall; both read guildId.
                    String guildId = new JSONObject(json).getString("guildId");
                    if (guildId != null) {
                        args.putString("objectId", guildId);
                        args.putString("fragmentName", GuildAdminFragment.class.getName());
                        i.putExtras(args);
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals(TYPE_MEMBERSHIP_CHANGED)) {
                try {
                    String guildId = new JSONObject(json).getString("guildId");
                    if (guildId != null) {
                        args.putString("objectId", guildId);
                        args.putString("fragmentName", GuildWallFragment.class.getName());
                        i.putExtras(args);
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals(TYPE_CHAT_JOIN_REQUEST)) {
                // Chat join requests skip the bundle and open MainActivity with the
                // show_notifications_tab action instead.
                i = new Intent(context, MainActivity.class);
                i.setAction("show_notifications_tab");
                return i;
            }
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null for a null payload, a payload without userId or one that fails to parse; unlike
     * getContentIntent it checks has before getString.
     */
    public String getUserId() {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("userId")) {
                    return jsonObject.getString("userId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same rules as getUserId, for the guildId key.
     */
    public String getGuildId() {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("guildId")) {
                    return jsonObject.getString("guildId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    /**
     * datetime is read as epoch milliseconds.
     */
    public Date getTime() {
        return new Date(datetime);
    }

    /**
     * False only for membership changes, which getMessage phrases without a user name.
     */
    public boolean withAvatar() {
        return !type.equals(TYPE_MEMBERSHIP_CHANGED);
    }

    public String getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes datetime first, then id, status, type and json; the Parcel constructor must read
        // in this order.
        parcel.writeLong(datetime);
        parcel.writeLong(id);
        parcel.writeInt(status);
        parcel.writeString(type);
        parcel.writeString(json);
    }

    /**
     * Lets Android rebuild a DBNotification from a parcel through the protected constructor.
     */
    public final static Parcelable.Creator<DBNotification> CREATOR = new Parcelable.Creator<DBNotification>() {
        public DBNotification createFromParcel(Parcel in) {
            return new DBNotification(in);
        }

        public DBNotification[] newArray(int size) {
            return new DBNotification[size];
        }
    };
}
