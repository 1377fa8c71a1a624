package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Local copy of a post, a row of the posts table. A new post that is not yet on the server is
 * built from local data and passed to the upload services as a Parcelable; its imageUrl then
 * holds a local file path.
 */
public class DBPost implements Parcelable {

    /**
     * -1 marks a post not yet stored locally.
     */
    private long id = -1;
    private long authorId = -1;
    private long createdAt;
    private long cacheUpdatedAt;
    private int commentsCount;
    private int likesCount;
    private int sharesCount;
    private int isBlocked;
    private String objectId;
    private String text;
    private String imageUrl;
    private String authorObjectId;
    private String authorName;
    private String authorAvatarUrl;
    private String guildObjectId;
    private String guildName;
    private String userShared;
    private String userWall;
    private String shareType;

    /**
     * A new guild post. imagePath is a local file path or null.
     */
    public DBPost(String authorObjectId, String text, String imagePath, long createdAt, String guildObjectId) {
        this(authorObjectId, text, imagePath, createdAt);
        this.guildObjectId = guildObjectId;
    }

    /**
     * A new post without a guild; the wall is set with setUserWallId.
     */
    public DBPost(String authorObjectId, String text, String imagePath, long createdAt) {
        this.authorObjectId = authorObjectId;
        this.text = text;
        this.imageUrl = imagePath;
        this.createdAt = createdAt;
    }

    /**
     * Columns are looked up by name: the posts_unblocked query returns them in another order than
     * GuildBook.Posts.DEFAULT_PROJECTION.
     */
    public DBPost(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        authorId = c.getLong(c.getColumnIndex("authorId"));
        createdAt = c.getLong(c.getColumnIndex("createdAt"));
        cacheUpdatedAt = c.getLong(c.getColumnIndex("cacheUpdatedAt"));
        commentsCount = c.getInt(c.getColumnIndex("commentsCount"));
        likesCount = c.getInt(c.getColumnIndex("likesCount"));
        sharesCount = c.getInt(c.getColumnIndex("sharesCount"));
        isBlocked = c.getInt(c.getColumnIndex("isBlocked"));
        objectId = c.getString(c.getColumnIndex("objectId"));
        text = c.getString(c.getColumnIndex("text"));
        imageUrl = c.getString(c.getColumnIndex("imageUrl"));
        authorObjectId = c.getString(c.getColumnIndex("authorObjectId"));
        authorName = c.getString(c.getColumnIndex("authorName"));
        authorAvatarUrl = c.getString(c.getColumnIndex("authorAvatarUrl"));
        guildObjectId = c.getString(c.getColumnIndex("guildObjectId"));
        guildName = c.getString(c.getColumnIndex("guildName"));
        userShared = c.getString(c.getColumnIndex("userShared"));
        userWall = c.getString(c.getColumnIndex("userWall"));
        shareType = c.getString(c.getColumnIndex("shareType"));
    }

    /**
     * Reads in exactly the order writeToParcel writes; both must change together.
     */
    protected DBPost(Parcel in) {
        id = in.readLong();
        authorId = in.readLong();
        createdAt = in.readLong();
        cacheUpdatedAt = in.readLong();
        commentsCount = in.readInt();
        likesCount = in.readInt();
        sharesCount = in.readInt();
        isBlocked = in.readInt();
        objectId = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        authorObjectId = in.readString();
        authorName = in.readString();
        authorAvatarUrl = in.readString();
        guildObjectId = in.readString();
        guildName = in.readString();
        userShared = in.readString();
        userWall = in.readString();
        shareType = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * The author's local users _id.
     */
    public long getAuthorId() {
        return authorId;
    }

    public String getAuthorObjectId() {
        return authorObjectId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorImageUrl() {
        return authorAvatarUrl;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getGuildName() {
        return guildName;
    }

    public String getGuildObjectId() {
        return guildObjectId;
    }

    /**
     * The objectId of the user on whose wall the post is; null or empty for a guild post.
     */
    public String getUserWallId() {
        return userWall;
    }

    public void setUserWallId(String userWallId) {
        this.userWall = userWallId;
    }

    public String getShareType() {
        return shareType;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked ? 1 : 0;
    }

    /**
     * Keys are the posts column names. "_id" is included only for a stored post; savePost removes
     * it either way.
     */
    public ContentValues getDBValues() {
        ContentValues values = new ContentValues();
        if (id > -1) {
            values.put("_id", id);
        }
        values.put("objectId", objectId);
        values.put("text", text);
        values.put("imageUrl", imageUrl);
        values.put("authorId", authorId);
        values.put("authorObjectId", authorObjectId);
        values.put("authorName", authorName);
        values.put("authorAvatarUrl", authorAvatarUrl);
        values.put("guildObjectId", guildObjectId);
        values.put("guildName", guildName);
        values.put("createdAt", createdAt);
        values.put("cacheUpdatedAt", cacheUpdatedAt);
        values.put("commentsCount", commentsCount);
        values.put("likesCount", likesCount);
        values.put("sharesCount", sharesCount);
        values.put("isBlocked", isBlocked);
        values.put("userShared", userShared);
        values.put("userWall", userWall);
        values.put("shareType", shareType);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is what DBPost(Parcel) reads back.
        parcel.writeLong(id);
        parcel.writeLong(authorId);
        parcel.writeLong(createdAt);
        parcel.writeLong(cacheUpdatedAt);
        parcel.writeInt(commentsCount);
        parcel.writeInt(likesCount);
        parcel.writeInt(sharesCount);
        parcel.writeInt(isBlocked);
        parcel.writeString(objectId);
        parcel.writeString(text);
        parcel.writeString(imageUrl);
        parcel.writeString(authorObjectId);
        parcel.writeString(authorName);
        parcel.writeString(authorAvatarUrl);
        parcel.writeString(guildObjectId);
        parcel.writeString(guildName);
        parcel.writeString(userShared);
        parcel.writeString(userWall);
        parcel.writeString(shareType);
    }

    public final static Parcelable.Creator<DBPost> CREATOR = new Parcelable.Creator<DBPost>() {
        public DBPost createFromParcel(Parcel in) {
            return new DBPost(in);
        }

        public DBPost[] newArray(int size) {
            return new DBPost[size];
        }
    };
}
