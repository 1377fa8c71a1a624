/*
 * Holds one guild as a plain record that moves between three forms: a local database row, an
 * Android Parcel, and a ParseGuild fetched from the Parse backend. Rows are read from a Cursor by
 * column name and written back through getDBValues against the Guilds content URI. Each
 * constructor fills a different subset of fields, so which getters return real data depends on
 * where the object came from. The parcel constructor and writeToParcel share one fixed field
 * order, and the cursor constructor and getDBValues share the same column names, so a new field
 * must be added on both sides of each pair.
 */
package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.parse.ParseFile;

public class DBGuild implements Parcelable, DBManager.Saveable {

    /**
     * Access codes for the access field; nothing in this class checks that the field holds one of
     * them.
     */
    public final static int ACCESS_INVITE_ONLY = 1;
    public final static int ACCESS_OPEN = 2;
    public final static int ACCESS_NEEDS_APPROVAL = 3;

    /**
     * Stays -1 until set from the cursor's _id column, a parcel or setId; getDBValues never writes
     * it.
     */
    private long id = -1;
    private int access;
    private String objectId;
    private String name;
    private String gameTitle;
    private String platform;
    private String profileImage;
    /**
     * -1 means the count is unknown: the ParseGuild constructor leaves it at -1, while the cursor
     * and parcel paths overwrite it.
     */
    private int membersCount = -1;
    private long updatedAt;
    private String description;

    private String leaderObjectId;
    private String qbId;

    /**
     * Leaves leaderObjectId, description and qbId null, so a guild built here and saved stores
     * null in those columns.
     */
    public DBGuild(long id, int access, String objectId, String name, String gameTitle, String platform, long updatedAt, int membersCount, String profileImage) {
        this.id = id;
        this.access = access;
        this.objectId = objectId;
        this.name = name;
        this.gameTitle = gameTitle;
        this.platform = platform;
        this.updatedAt = updatedAt;
        this.membersCount = membersCount;
        this.profileImage = profileImage;
    }

    /**
     * Reads by column name, so the cursor must already be positioned on a row and its projection
     * must contain every column read below; getColumnIndex gives -1 for a missing column.
     */
    public DBGuild(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        access = c.getInt(c.getColumnIndex("access"));
        membersCount = c.getInt(c.getColumnIndex("membersCount"));

        objectId = c.getString(c.getColumnIndex("objectId"));
        name = c.getString(c.getColumnIndex("name"));
        gameTitle = c.getString(c.getColumnIndex("gameTitle"));
        platform = c.getString(c.getColumnIndex("platform"));
        updatedAt = c.getLong(c.getColumnIndex("updatedAt"));
        profileImage = c.getString(c.getColumnIndex("profileImage"));
        leaderObjectId = c.getString(c.getColumnIndex("leaderObjectId"));
        description = c.getString(c.getColumnIndex("description"));
        qbId = c.getString(c.getColumnIndex("qbId"));
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * value.
     */
    protected DBGuild(Parcel in) {
        id = in.readLong();
        access = in.readInt();
        membersCount = in.readInt();
        objectId = in.readString();
        name = in.readString();
        gameTitle = in.readString();
        platform = in.readString();
        updatedAt = in.readLong();
        profileImage = in.readString();
        leaderObjectId = in.readString();
        description = in.readString();
        qbId = in.readString();
    }

    /**
     * Sets neither id, membersCount nor leaderObjectId, which keep their defaults of -1, -1 and
     * null.
     */
    public DBGuild(ParseGuild guild) {
        access = guild.getAccess();
        objectId = guild.getObjectId();
        name = guild.getName();
        gameTitle = guild.getGameTitle();
        platform = guild.getPlatform();
        // Stores the Parse update time as epoch milliseconds from Date.getTime().
        updatedAt = guild.getUpdatedAt().getTime();
        // The image is kept as the file's URL string and stays null when the guild has no
        // profile_image file.
        ParseFile file = guild.getParseFile("profile_image");
        if (file != null) {
            profileImage = file.getUrl();
        }
        description = guild.getDescription();
        qbId = guild.getQbId();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getLeaderObjectId() {
        return leaderObjectId;
    }

    public void setLeaderObjectId(String leaderObjectId) {
        this.leaderObjectId = leaderObjectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQbId() {
        return qbId;
    }

    public void setQbId(String qbId) {
        this.qbId = qbId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here is the wire format read by the Parcel constructor; the flags
        // argument is not used.
        parcel.writeLong(id);
        parcel.writeInt(access);
        parcel.writeInt(membersCount);
        parcel.writeString(objectId);
        parcel.writeString(name);
        parcel.writeString(gameTitle);
        parcel.writeString(platform);
        parcel.writeLong(updatedAt);
        parcel.writeString(profileImage);
        parcel.writeString(leaderObjectId);
        parcel.writeString(description);
        parcel.writeString(qbId);
    }

    public final static Parcelable.Creator<DBGuild> CREATOR = new Parcelable.Creator<DBGuild>() {
        public DBGuild createFromParcel(Parcel in) {
            return new DBGuild(in);
        }

        public DBGuild[] newArray(int size) {
            return new DBGuild[size];
        }
    };

    @Override
    public ContentValues getDBValues() {
        // Column names match those the Cursor constructor reads; _id is left out, so the id field
        // is never part of the saved values.
        ContentValues values = new ContentValues();
        values.put("access", access);
        values.put("membersCount", membersCount);
        values.put("objectId", objectId);
        values.put("name", name);
        values.put("gameTitle", gameTitle);
        values.put("platform", platform);
        values.put("updatedAt", updatedAt);
        values.put("profileImage", profileImage);
        values.put("leaderObjectId", leaderObjectId);
        values.put("description", description);
        values.put("qbId", qbId);
        return values;
    }

    @Override
    public Uri getContentUri() {
        // Every guild saves to the single Guilds content URI from the GuildBook contract.
        return GuildBook.Guilds.CONTENT_URI;
    }
}
