/*
 * Holds one game entry and converts it between three forms: a SQLite cursor row, ContentValues for
 * writing a row back, and an Android Parcel for passing between components. The cursor constructor
 * and getValues use the same column names, so a row written with getValues can be read back with
 * the cursor constructor. The Parcel constructor and writeToParcel must read and write fields in
 * the same order. Every other member is a plain getter or setter.
 */
package com.belnovo.guildbook.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Game implements Parcelable {
    /**
     * Starts at -1, but each constructor overwrites it.
     */
    private long sid = -1;
    private int popularity;
    /**
     * Starts at -1. The field constructor does not set it, so it stays -1 until setGuildsCount is
     * called. The cursor and Parcel constructors overwrite it.
     */
    private int guildsCount = -1;
    private String name;
    private String boxL;
    private String boxM;
    private String boxS;
    private String logoL;
    private String logoM;
    private String logoS;

    public Game(long sid, int popularity, String name, String boxL, String boxM, String boxS, String logoL, String logoM, String logoS) {
        this.sid = sid;
        this.popularity = popularity;
        this.name = name;
        this.boxL = boxL;
        this.boxM = boxM;
        this.boxS = boxS;
        this.logoL = logoL;
        this.logoM = logoM;
        this.logoS = logoS;
    }

    /**
     * Reads the current row of the cursor, which must already be positioned. The cursor must
     * contain every column named here, and these names match the keys written by getValues.
     */
    public Game(Cursor c) {
        sid = c.getLong(c.getColumnIndex("sid"));
        popularity = c.getInt(c.getColumnIndex("popularity"));
        guildsCount = c.getInt(c.getColumnIndex("guildsCount"));
        name = c.getString(c.getColumnIndex("name"));
        boxL = c.getString(c.getColumnIndex("boxL"));
        boxM = c.getString(c.getColumnIndex("boxM"));
        boxS = c.getString(c.getColumnIndex("boxS"));
        logoL = c.getString(c.getColumnIndex("logoL"));
        logoM = c.getString(c.getColumnIndex("logoM"));
        logoS = c.getString(c.getColumnIndex("logoS"));
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, long first, then two ints, then
     * seven strings. Reordering either side shifts every later field.
     */
    protected Game(Parcel in) {
        sid = in.readLong();
        popularity = in.readInt();
        guildsCount = in.readInt();
        name = in.readString();
        boxL = in.readString();
        boxM = in.readString();
        boxS = in.readString();
        logoL = in.readString();
        logoM = in.readString();
        logoS = in.readString();
    }

    /**
     * Writes all ten fields under the same keys the cursor constructor reads, so guildsCount is
     * stored as -1 if it was never set.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("popularity", popularity);
        values.put("guildsCount", guildsCount);
        values.put("name", name);
        values.put("boxL", boxL);
        values.put("boxM", boxM);
        values.put("boxS", boxS);
        values.put("logoL", logoL);
        values.put("logoM", logoM);
        values.put("logoS", logoS);
        return values;
    }

    public int getGuildsCount() {
        return guildsCount;
    }

    public void setGuildsCount(int guildsCount) {
        this.guildsCount = guildsCount;
    }

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoxL() {
        return boxL;
    }

    public void setBoxL(String boxL) {
        this.boxL = boxL;
    }

    public String getBoxM() {
        return boxM;
    }

    public void setBoxM(String boxM) {
        this.boxM = boxM;
    }

    public String getBoxS() {
        return boxS;
    }

    public void setBoxS(String boxS) {
        this.boxS = boxS;
    }

    public String getLogoL() {
        return logoL;
    }

    public void setLogoL(String logoL) {
        this.logoL = logoL;
    }

    public String getLogoM() {
        return logoM;
    }

    public void setLogoM(String logoM) {
        this.logoM = logoM;
    }

    public String getLogoS() {
        return logoS;
    }

    public void setLogoS(String logoS) {
        this.logoS = logoS;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only primitives and strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here is the contract with the Parcel constructor. A field added to one side
        // must be added to the other at the same position.
        parcel.writeLong(sid);
        parcel.writeInt(popularity);
        parcel.writeInt(guildsCount);
        parcel.writeString(name);
        parcel.writeString(boxL);
        parcel.writeString(boxM);
        parcel.writeString(boxS);
        parcel.writeString(logoL);
        parcel.writeString(logoM);
        parcel.writeString(logoS);
    }

    /**
     * Android uses this static CREATOR to rebuild a Game from a Parcel, through the protected
     * Parcel constructor.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
