/*
 * Copies selected fields of a ParseUser into plain public fields so the user can be passed between
 * Android components as a Parcelable. The ParseUser constructor fills the fields from the user's
 * columns, plus a role supplied by the caller. The Parcel constructor and writeToParcel move the
 * same twelve fields in the same order, strings first, then four ints. timezone is never set by
 * the ParseUser constructor, so it stays null unless assigned directly.
 */
package com.belnovo.guildbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseUser;

public class ParselableUser implements Parcelable {
    public String objectId;
    public String email;
    public String username;
    public String firstName;
    public String lastName;
    public String imageUrl;
    public String location;
    public String timezone;
    public int role;
    public int age,gender,isPublic;
    
    /**
     * Missing string columns come through as null, and missing int columns (age, gender, isPublic)
     * as 0, per ParseObject.getInt. imageUrl is the avatar file's URL, or null when there is no
     * avatar. role does not come from the user and is passed in by the caller.
     */
    public ParselableUser(ParseUser user, int role) {
    	objectId = user.getObjectId();
        username = user.getUsername();
        email = user.getEmail();
        firstName = user.getString("firstName");
        lastName = user.getString("lastName");
        ParseFile avatar = user.getParseFile("avatar");
        imageUrl = avatar != null ? avatar.getUrl() : null;
        location = user.getString("location");
        this.role = role;
        this.age = user.getInt("age");
        this.gender = user.getInt("gender");
        this.isPublic = user.getInt("isPublic");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order on only one
     * side would shift every later value.
     */
    protected ParselableUser(Parcel in) {
        objectId = in.readString();
        email = in.readString();
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        imageUrl = in.readString();
        location = in.readString();
        timezone = in.readString();
        role = in.readInt();
        age = in.readInt();
        gender = in.readInt();
        isPublic = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(imageUrl);
        dest.writeString(location);
        dest.writeString(timezone);
        dest.writeInt(role);
        dest.writeInt(age);
        dest.writeInt(gender);
        dest.writeInt(isPublic);
    }

    /**
     * Android uses this CREATOR to rebuild a ParselableUser from a Parcel, through the protected
     * Parcel constructor.
     */
    public static final Creator<ParselableUser> CREATOR = new Creator<ParselableUser>() {
        @Override
        public ParselableUser createFromParcel(Parcel in) {
            return new ParselableUser(in);
        }

        @Override
        public ParselableUser[] newArray(int size) {
            return new ParselableUser[size];
        }
    };
}
