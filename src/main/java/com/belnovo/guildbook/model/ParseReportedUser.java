/*
 * Wraps a Parse object for a user report, holding the reported user, the reporter and the report
 * text. setText writes the review_text column, which getReviewText reads back.
 */
package com.belnovo.guildbook.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("ReportedUsers")
public class ParseReportedUser extends ParseObject {
    public static final String COL_USER = "user";
    public static final String COL_REPORTER = "reporter";
    public static final String COL_REVIEW_TEXT = "review_text";

    // Sets the user who is being reported
    public void setUser(ParseUser user) {
        put(COL_USER, user);
    }

    // Sets the user who reports
    public void setReporter(ParseUser reporter) {
        put(COL_REPORTER, reporter);
    }

    // Sets the report message
    public void setText(String text) {
        put(COL_REVIEW_TEXT, text);
    }

    public ParseUser getUser() {
        return getParseUser(COL_USER);
    }

    public ParseUser getReporter() {
        return getParseUser(COL_REPORTER);
    }

    public String getReviewText() {
        return getString(COL_REVIEW_TEXT);
    }
}
