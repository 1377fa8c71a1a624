/*
 * Wraps a Parse object that records a relation between two users, with a type and a status. The
 * type and status values are plain strings taken from the constants below. Setters only stage
 * values and nothing is saved here.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Relations")
public class ParseRelations extends ParseObject {
    public static final String COL_USER1 = "user1";
    public static final String COL_USER2 = "user2";
    public static final String COL_TYPE = "type";
    public static final String COL_STATUS = "status";

    /**
     * The only relation type defined here.
     */
    public static final String TYPE_FRIEND = "friend";

    /**
     * The three status values stored in the status column.
     */
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_APPROVED = "approved";
    /**
     * Stored as "cancelled", so queries on the column must match that string rather than the
     * constant's name.
     */
    public static final String STATUS_REJECT = "cancelled";

    public ParseUser getUser1() {
        return getParseUser(COL_USER1);
    }

    public ParseUser getUser2() {
        return getParseUser(COL_USER2);
    }

    public void setUser1(ParseUser user) {
        put(COL_USER1, user);
    }

    public void setUser2(ParseUser user) {
        put(COL_USER2, user);
    }

    public String getType() {
        return getString(COL_TYPE);
    }

    public void setType(String type) {
        put(COL_TYPE, type);
    }

    public String getStatus() {
        return getString(COL_STATUS);
    }

    public void setStatus(String status) {
        put(COL_STATUS, status);
    }
}
