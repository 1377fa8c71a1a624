/*
 * Wraps a Parse object for a share record with its author, guild, post and type, where the type is
 * one of the wall, guild or facebook strings below. The post is kept as an object id string, not
 * as a pointer.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Share")
public class ParseShare extends ParseObject {
    public static final String COL_AUTHOR = "author";
    public static final String COL_GUILD = "guild";
    public static final String COL_POST = "post";
    public static final String COL_TYPE = "type";

    public static final String TYPE_WALL = "wall";
    public static final String TYPE_GUILD = "guild";
    public static final String TYPE_FACEBOOK = "facebook";

    public ParseUser getAuthor() {
        return getParseUser(COL_AUTHOR);
    }

    public void setAuthor(ParseUser author) {
        put(COL_AUTHOR, author);
    }

    /**
     * Returns the stored object id string, not a ParsePost.
     */
    public String getPost() {
        return getString(COL_POST);
    }

    public void setPost(ParsePost post) {
        // Stores only post.getObjectId(), so post must not be null. An unsaved post has no id yet,
        // and its id would be stored as null.
        put(COL_POST, post.getObjectId());
    }

    public ParseGuild getGuild() {
        return (ParseGuild)getParseObject(COL_GUILD);
    }

    public void setGuild(ParseGuild guild) {
        put(COL_GUILD, guild);
    }

    public String getType() {
        return getString(COL_TYPE);
    }

    public void setType(String type) {
        put(COL_TYPE, type);
    }
}
