/*
 * Wraps a Parse object for a guild event with a title, description, start and end times, an author
 * and a guild. The author and guild can be set either from loaded objects or from object ids
 * alone. Each setter only stages the value with put; saving is left to the caller.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Event")
public class ParseEvent extends ParseObject {
    public static final String COL_AUTHOR = "author";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_START_TIME = "startTime";
    public static final String COL_END_TIME = "endTime";
    public static final String COL_GUILD = "guild";

    public Date getStartTime() {
        return getDate(COL_START_TIME);
    }

    public void setStartTime(Date date) {
        put(COL_START_TIME, date);
    }

    public Date getEndTime() {
        return getDate(COL_END_TIME);
    }

    public void setEndTime(Date date) {
        put(COL_END_TIME, date);
    }

    public String getTitle() {
        return getString(COL_TITLE);
    }

    public void setTitle(String title) {
        put(COL_TITLE, title);
    }

    public String getDescription() {
        return getString(COL_DESCRIPTION);
    }

    public void setDescription(String desc) {
        put(COL_DESCRIPTION, desc);
    }

    /**
     * Casts the stored value, so the guild column must hold a ParseGuild or be unset (which
     * returns null).
     */
    public ParseGuild getGuild() {
        return (ParseGuild)get(COL_GUILD);
    }

    public void setGuild(ParseGuild guild) {
        put(COL_GUILD, guild);
    }

    /**
     * Stores a pointer to the guild with the given id without fetching it. Its other fields are
     * not loaded until it is fetched.
     */
    public void setGuild(String objectId) {
        ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, objectId);
        put(COL_GUILD, guild);
    }

    public ParseUser getAuthor() {
        return (ParseUser)get(COL_AUTHOR);
    }

    public void setAuthor(ParseUser user) {
        put(COL_AUTHOR, user);
    }

    // Convenience method for setting the author by user ID
    public void setAuthor(String objectId) {
        // Builds an unfetched user pointer from the id only. getAuthor then returns that pointer
        // without username or other data until it is fetched.
        ParseUser user = ParseObject.createWithoutData(ParseUser.class, objectId);
        put(COL_AUTHOR, user);
    }
}
