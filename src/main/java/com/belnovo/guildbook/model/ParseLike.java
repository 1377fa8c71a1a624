/*
 * Wraps a Parse object for a like that records its author and points to a post, a comment, or
 * both. The getters cast the stored values, so each column must hold the matching type or be
 * unset.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Like")
public class ParseLike extends ParseObject {
    public static final String COL_AUTHOR = "author";
    public static final String COL_POST = "post";
    public static final String COL_COMMENT = "comment";

    public ParseUser getAuthor() {
        return getParseUser(COL_AUTHOR);
    }

    public void setAuthor(ParseUser user) {
        put(COL_AUTHOR, user);
    }

    public ParsePost getPost() {
        return (ParsePost)get(COL_POST);
    }

    public void setPost(ParsePost post) {
        put(COL_POST, post);
    }
    
    public void setComment(ParseComment comment) {
    	put(COL_COMMENT, comment);
    }
    
    public ParseComment getComment()
    {
    	return (ParseComment)get(COL_COMMENT);
    }
}
