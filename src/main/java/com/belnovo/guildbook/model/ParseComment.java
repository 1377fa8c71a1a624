package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * A "Comment" on a post. A reply points to the comment it answers through replyTo; a top-level
 * comment has no replyTo.
 */
@ParseClassName("Comment")
public class ParseComment extends ParseObject {
    public static final String COL_AUTHOR = "author";
    public static final String COL_POST = "post";
    public static final String COL_TEXT = "text";
    public static final String COL_REPLY_TO = "replyTo";

    /**
     * Client-side fields that are never written to columns. children and level are filled by
     * CommentTree; likes and isCurrentUserLiked stay -1 until loaded (isCurrentUserLiked is then 0
     * or 1).
     */
    public List<ParseComment> children;
    public int level;
    public int likes = -1;
    public int isCurrentUserLiked = -1;

    public ParseUser getAuthor() {
        return getParseUser(COL_AUTHOR);
    }

    public void setAuthor(ParseUser user) {
        put(COL_AUTHOR, user);
    }

    public void setPost(ParsePost post) {
        put(COL_POST, post);
    }

    public String getText() {
        return getString(COL_TEXT);
    }

    public void setText(String text) {
        put(COL_TEXT, text);
    }

    public ParseComment getReplyTo() {
        // The cast holds only while ParseComment is registered for the "Comment" class.
        return (ParseComment) getParseObject(COL_REPLY_TO);
    }

    public void setReplyTo(ParseComment comment) {
        put(COL_REPLY_TO, comment);
    }
}
