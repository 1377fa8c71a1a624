/*
 * Wraps a Parse object for a post: the author, an optional guild, a user wall and a sharing user,
 * message text, an attached image, a link to an original post, and a share type. setImage uploads
 * the image in the background and attaches it only after the upload succeeds, reporting the result
 * through the optional callback. The post itself is not saved by any method here. The likes,
 * shares and comments fields are local counters, not Parse columns.
 */
package com.belnovo.guildbook.model;

import android.util.Log;

import com.belnovo.guildbook.web.ParseClient;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;
import java.util.Date;

@ParseClassName(value = "Post")
public class ParsePost extends ParseObject {
    private static final String TAG = ParsePost.class.getSimpleName();

    public static final String COL_AUTHOR = "author";
    public static final String COL_USER_SHARED = "userShared";
    public static final String COL_USER_WALL = "userWall";
    public static final String COL_GUILD = "guild";
    public static final String COL_ORIGINAL_POST = "originalPost";
    public static final String COL_MSG_TEXT = "messageText";
    public static final String COL_IMAGE = "attach_image";
    public static final String COL_CREATED_AT = "createdAt";
    public static final String COL_SHARE_TYPE = "shareType";

    /**
     * These counters start at -1 and are not read from or written to any Parse column here.
     */
    public int likes = -1;
    public int shares = -1;
    public int comments = -1;

    public void setMsgText(String msgText) {
        put(COL_MSG_TEXT, msgText);
    }

    /**
     * A null image does nothing and never calls the callback. The file is put into attach_image
     * only after a successful upload, so saving the post before onSuccess would omit the image. On
     * failure the column is unchanged, and the message goes to the callback, the log and the stack
     * trace.
     */
    public void setImage(final File image, final ParseClient.SuccessFailCallback callback) {
        if (image != null) {
            final ParseFile file = new ParseFile(image);
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        put(COL_IMAGE, file);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail("Cannot upload post image: " + e.getLocalizedMessage());
                        }
                        Log.e(TAG, "Cannot upload post image: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }, new ProgressCallback() {
                public void done(Integer percentDone) {
                    Log.d(TAG, "Uploading '" + image.getName() + "': " + percentDone + "%...");
                }
            });
        }
    }

    public void setAuthor(ParseUser user) {
        put(COL_AUTHOR, user);
    }

    public void setUserShared(ParseUser user) {
        put(COL_USER_SHARED, user);
    }

    public void setUserWall(ParseUser user) {
        put(COL_USER_WALL, user);
    }

    public void setGuild(ParseGuild guild) {
        // A null guild is ignored, so any guild already set stays in place rather than being
        // cleared.
        if (guild != null) {
            put(COL_GUILD, guild);
        }
    }

    public String getMsgText() {
        return getString(COL_MSG_TEXT);
    }

    public ParseFile getImage() {
        return getParseFile(COL_IMAGE);
    }

    public ParseUser getAuthor() {
        return getParseUser(COL_AUTHOR);
    }

    public ParseUser getUserShared() {
        return getParseUser(COL_USER_SHARED);
    }

    public ParseUser getUserWall() {
        return getParseUser(COL_USER_WALL);
    }

    /**
     * Returns the server-assigned creation time, which is null until the post has been saved.
     */
    public Date getDate() {
        return getCreatedAt();
    }

    public ParseGuild getGuild() {
        return (ParseGuild) getParseObject(COL_GUILD);
    }

    public void setOriginalPost(ParsePost post) {
        put(COL_ORIGINAL_POST, post);
    }
    
    public ParsePost getOriginalPost() {
    	// Casts the stored pointer, so originalPost must hold a ParsePost or be unset (which
    	// returns null).
    	return (ParsePost)get(COL_ORIGINAL_POST);
    }
    
    public void getLikes() {
    }

    /**
     * There is no setter for shareType here, so this column is only read.
     */
    public String getShareType() {
        return getString(COL_SHARE_TYPE);
    }
}
