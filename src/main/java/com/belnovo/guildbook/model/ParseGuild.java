/*
 * Wraps a Parse object for a guild. It stores scalar columns such as name, game title, platform,
 * access level, description and a "qbId" string, and it holds leaders, co-leaders and members as
 * Parse relations. setProfileImage first uploads the image file in the background, and only on
 * success attaches it to the guild and notifies the callback. Every change is staged on the
 * object; the guild itself is never saved here, so callers must save it afterwards, for the image
 * after onSuccess.
 */
package com.belnovo.guildbook.model;

import android.util.Log;

import com.belnovo.guildbook.web.ParseClient;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;

@ParseClassName(value = "Guild")
public class ParseGuild extends ParseObject {
    private static final String TAG = ParseGuild.class.getSimpleName();

    public static final String COL_USERS = "users";
    public static final String COL_LEADERS = "leaders";
    public static final String COL_COLEADERS = "coleaders";
    public static final String COL_JOIN_REQUESTS = "join_requests";
    public static final String COL_NAME = "name";
    public static final String COL_GAME_TITLE = "game_title";
    public static final String COL_PLATFORM = "platform";
    public static final String COL_ACCESS = "access";
    public static final String COL_PROFILE_IMAGE = "profile_image";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_QBID = "qbId";

    /**
     * A public local counter that starts at -1. No method here writes it to a Parse column, so it
     * is not saved with the guild.
     */
    public int membersCount = -1;

    public String getName() {
        return getString(COL_NAME);
    }

    public void setName(String name) {
        // Always stores the name lowercased, using the default locale, so getName returns the
        // lowercase form. name must not be null, or toLowerCase throws NullPointerException.
        put(COL_NAME, name.toLowerCase());
    }

    public String getGameTitle() {
        return getString(COL_GAME_TITLE);
    }

    public void setGameTitle(String gameTitle) {
        put(COL_GAME_TITLE, gameTitle);
    }

    public String getPlatform() {
        return getString(COL_PLATFORM);
    }

    public void setPlatform(String platform) {
        put(COL_PLATFORM, platform);
    }

    public int getAccess() {
        return getInt(COL_ACCESS);
    }

    public void setAccess(int access) {
        put(COL_ACCESS, access);
    }

    /**
     * A null image does nothing, and the callback is never called. On a successful upload the file
     * is put into the profile_image column, but only on this in-memory object. On failure the
     * column is left as it was, and the error is both passed to the callback and logged. The
     * callback may be null.
     */
    public void setProfileImage(final File image, final ParseClient.SuccessFailCallback callback) {
        if (image != null) {
            final ParseFile file = new ParseFile(image);
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        put(COL_PROFILE_IMAGE, file);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail("Cannot upload guild profile image: " + e.getLocalizedMessage());
                        }
                        Log.e(TAG, "Cannot upload guild profile image: " + e.getLocalizedMessage());
                    }
                }
            }, new ProgressCallback() {
                // Logs only the upload percentage, and has no effect on the guild.
                public void done(Integer percentDone) {
                    Log.d(TAG, "Uploading '" + image.getName() + "': " + percentDone + "%...");
                }
            });
        }
    }

    public ParseFile getProfileImage() {
        return getParseFile(COL_PROFILE_IMAGE);
    }

    public String getDescription() {
        return getString(COL_DESCRIPTION);
    }

    public void setDescription(String description) {
        put(COL_DESCRIPTION, description);
    }

    // Convenience method for adding guild leader
    public void addLeader(ParseUser user) {
        // Relation additions are staged and take effect on the server only when the guild is
        // saved.
        ParseRelation<ParseUser> leaders = getRelation(COL_LEADERS);
        leaders.add(user);
    }

    // Convenience method for adding guild co-leader
    public void addCoLeader(ParseUser user) {
        ParseRelation<ParseUser> leaders = getRelation(COL_COLEADERS);
        leaders.add(user);
    }

    // Convenience method for adding guild member
    public void addMember(ParseUser user) {
        ParseRelation<ParseUser> members = getRelation(COL_USERS);
        members.add(user);
    }

    public String getQbId() {
        return getString(COL_QBID);
    }

    public void setQbId(String id) {
        put(COL_QBID, id);
    }
}
