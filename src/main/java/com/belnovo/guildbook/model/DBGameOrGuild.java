package com.belnovo.guildbook.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the gamesAndGuilds view: a game or a guild, told apart by type
 * (GuildBook.GamesAndGuilds.TYPE_GAME or TYPE_GUILD). Passed between screens as a Parcelable.
 */
public class DBGameOrGuild implements Parcelable {

    /**
     * The _id of the gamestwitch row for a game, or of the guilds row for a guild.
     */
    private long id;
    /**
     * The guild count for a game, the member count for a guild (-1 when unknown).
     */
    private int count;
    private String name;
    private String imageUrl;
    private String type;

    /**
     * Columns are looked up by name, so the cursor's projection may be in any order.
     */
    public DBGameOrGuild(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        count = c.getInt(c.getColumnIndex("count"));
        name = c.getString(c.getColumnIndex("name"));
        imageUrl = c.getString(c.getColumnIndex("imageUrl"));
        type = c.getString(c.getColumnIndex("type"));
    }

    /**
     * Reads in exactly the order writeToParcel writes; both must change together.
     */
    protected DBGameOrGuild(Parcel in) {
        id = in.readLong();
        count = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        type = in.readString();
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is what DBGameOrGuild(Parcel) reads back.
        parcel.writeLong(id);
        parcel.writeInt(count);
        parcel.writeString(name);
        parcel.writeString(imageUrl);
        parcel.writeString(type);
    }

    public final static Parcelable.Creator<DBGameOrGuild> CREATOR = new Parcelable.Creator<DBGameOrGuild>() {
        public DBGameOrGuild createFromParcel(Parcel in) {
            return new DBGameOrGuild(in);
        }

        public DBGameOrGuild[] newArray(int size) {
            return new DBGameOrGuild[size];
        }
    };
}
