package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Local copy of a user, a row of the users table. It is saved through getDBValues and passed
 * between components as a Parcelable.
 */
public class DBUser implements Parcelable {

    /**
     * -1 marks a user not yet stored locally.
     */
    private long id = -1;
    private long qbId;
    private long cacheUpdatedAt;
    private int age;
    private int gender;
    /**
     * 0 = not friends, 1 = friends, 2 = friend request sent.
     */
    private int isFriend;
    private int isBlocked;
    private int isPublic;
    private String objectId;
    private String firstName;
    private String lastName;
    private String email;
    private String imageUrl;
    private String timezone;
    private String location;

    /**
     * qbId is set afterwards with setQbId; the friend, blocked and public flags stay 0.
     */
    public DBUser(long id, long cacheUpdatedAt, int age, int gender, String objectId, String firstName, String lastName, String email, String imageUrl, String timezone, String location) {
        this.id = id;
        this.cacheUpdatedAt = cacheUpdatedAt;
        this.age = age;
        this.gender = gender;
        this.objectId = objectId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.imageUrl = imageUrl;
        this.timezone = timezone;
        this.location = location;
    }

    /**
     * Columns are looked up by name: queries with a null projection return them in the table's
     * order, not in the order of GuildBook.Users.DEFAULT_PROJECTION.
     */
    public DBUser(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        qbId = c.getLong(c.getColumnIndex("qbId"));
        cacheUpdatedAt = c.getLong(c.getColumnIndex("cacheUpdatedAt"));
        age = c.getInt(c.getColumnIndex("age"));
        gender = c.getInt(c.getColumnIndex("gender"));
        isFriend = c.getInt(c.getColumnIndex("isFriend"));
        isBlocked = c.getInt(c.getColumnIndex("isBlocked"));
        isPublic = c.getInt(c.getColumnIndex("isPublic"));
        objectId = c.getString(c.getColumnIndex("objectId"));
        firstName = c.getString(c.getColumnIndex("firstName"));
        lastName = c.getString(c.getColumnIndex("lastName"));
        email = c.getString(c.getColumnIndex("email"));
        imageUrl = c.getString(c.getColumnIndex("imageUrl"));
        timezone = c.getString(c.getColumnIndex("timezone"));
        location = c.getString(c.getColumnIndex("location"));
    }

    /**
     * Reads in exactly the order writeToParcel writes; both must change together.
     */
    protected DBUser(Parcel in) {
        id = in.readLong();
        qbId = in.readLong();
        cacheUpdatedAt = in.readLong();
        age = in.readInt();
        gender = in.readInt();
        isFriend = in.readInt();
        isBlocked = in.readInt();
        isPublic = in.readInt();
        objectId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        imageUrl = in.readString();
        timezone = in.readString();
        location = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public long getQbId() {
        return qbId;
    }

    public void setQbId(long qbId) {
        this.qbId = qbId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocation() {
        return location;
    }

    public int getFriendStatus() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    /**
     * Only status 1 counts as a friend; a sent request (2) does not.
     */
    public boolean isFriend() {
        return isFriend == 1;
    }

    public boolean isBlocked() {
        return isBlocked == 1;
    }

    public void setIsBlocked(int isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isPublic() {
        return isPublic == 1;
    }

    /**
     * Keys are the users column names. "_id" is included only for a stored user; saveDBUser
     * removes it either way.
     */
    public ContentValues getDBValues() {
        ContentValues values = new ContentValues();
        if (id > -1) {
            values.put("_id", id);
        }
        values.put("objectId", objectId);
        values.put("qbId", qbId);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("email", email);
        values.put("cacheUpdatedAt", cacheUpdatedAt);
        values.put("age", age);
        values.put("gender", gender);
        values.put("isFriend", isFriend);
        values.put("isBlocked", isBlocked);
        values.put("imageUrl", imageUrl);
        values.put("timezone", timezone);
        values.put("location", location);
        values.put("isPublic", isPublic);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is what DBUser(Parcel) reads back.
        parcel.writeLong(id);
        parcel.writeLong(qbId);
        parcel.writeLong(cacheUpdatedAt);
        parcel.writeInt(age);
        parcel.writeInt(gender);
        parcel.writeInt(isFriend);
        parcel.writeInt(isBlocked);
        parcel.writeInt(isPublic);
        parcel.writeString(objectId);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(email);
        parcel.writeString(imageUrl);
        parcel.writeString(timezone);
        parcel.writeString(location);
    }

    public final static Parcelable.Creator<DBUser> CREATOR = new Parcelable.Creator<DBUser>() {
        public DBUser createFromParcel(Parcel in) {
            return new DBUser(in);
        }

        public DBUser[] newArray(int size) {
            return new DBUser[size];
        }
    };
}
