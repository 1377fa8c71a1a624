/*
 * Wraps a Parse object for a tag that links an author to a target user, on a post, a comment, or
 * both. The post and comment getters cast the stored values, so each column must hold that type or
 * be unset.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName(value = "Tag")
public class ParseTag extends ParseObject{
	public static final String COL_AUTHOR = "author";
	public static final String COL_TARGET_USER = "targetUser";
	public static final String COL_POST = "post";
	public static final String COL_COMMENT = "comment";
	
	public ParseUser getAuthor()
	{
		return getParseUser(COL_AUTHOR);
	}

    public ParseUser getTargetUser()
    {
        return getParseUser(COL_TARGET_USER);
    }
	
	public ParsePost getPost()
	{
		return (ParsePost)get(COL_POST);
	}
	
	public ParseComment getComment()
	{
		return (ParseComment)get(COL_COMMENT);
	}
	
	public void setAuthor(ParseUser author)
	{
		put(COL_AUTHOR, author);
	}

    public void setTargetUser(ParseUser user)
    {
        put(COL_TARGET_USER, user);
    }
	
	public void setPost(ParsePost post)
	{
		put(COL_POST, post);
	}
	
	public void setComment(ParseComment comment)
	{
		put(COL_COMMENT, comment);
	}
}
