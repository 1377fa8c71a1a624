/*
 * Holds the names that code passes to and from a content provider under one authority. For each of
 * eight tables it fixes the table name, the collection and single-row URIs, the two MIME types,
 * the column names, a default ORDER BY clause and a default projection. Each URI is built once, in
 * a static initialiser, by joining the content scheme, AUTHORITY and a table path, so every table
 * shares the same authority. Code that reads Dialogs or Messages cursors by position relies on the
 * COL_ indices matching the order of DEFAULT_PROJECTION, so the two must be edited together.
 */
package com.belnovo.guildbook.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the com.belnovo.guildbook content provider. Each nested class describes one
 * table: its name, content URIs, MIME types, column names, default sort order and default
 * projection. Neither this class nor the nested ones can be instantiated.
 */
public final class GuildBook
{

    /**
     * Every CONTENT_URI below is built from this string, so changing it moves all eight tables to
     * a new authority at once; it has to match the authority the provider is registered under, or
     * resolving any URI here will fail.
     */
    public static final String AUTHORITY = "com.belnovo.guildbook";

    private GuildBook ()
    {
    }
    /**
     * Posts table contract; besides the usual collection and item URIs it has a third collection
     * URI for the unblocked view.
     */
    public static final class Posts implements BaseColumns
    {
        private Posts ()
        {
        }

        /**
         * SQLite table name, kept separate from the URI path segment; for posts both happen to be
         * the same word, but code that builds SQL should use this constant and not the path.
         */
        public static final String TABLE_NAME = "posts";

        private static final String SCHEME = "content://";
        private static final String PATH_POSTS = "/posts";
        private static final String PATH_POSTS_ID = "/posts/";
        /**
         * Sits at the top level of the authority rather than under /posts, so a URI matcher sees
         * it as its own collection, not as a posts item with a non-numeric id.
         */
        private static final String PATH_POSTS_UNBLOCKED = "/posts_unblocked";

        public static final int POSTS_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_POSTS);
        public static final Uri CONTENT_URI_UNBLOCKED = Uri.parse(SCHEME + AUTHORITY + PATH_POSTS_UNBLOCKED);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_POSTS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_POSTS_ID + "/#");

        /**
         * The vnd.android.cursor.dir prefix marks a result of zero or more rows, the type a
         * provider reports for CONTENT_URI; the item type below marks a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.posts";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.posts";

        public static final String COLUMN_NAME_OBJECTID = "objectId";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_IMAGE_URL = "imageUrl";
        /**
         * Two separate author columns: this one is named authorId, while COLUMN_NAME_AUTHOR_ID
         * below is named authorObjectId, so pick by the string value and not by the constant name.
         */
        public static final String COLUMN_NAME_AID = "authorId";
        public static final String COLUMN_NAME_AUTHOR_ID = "authorObjectId";
        public static final String COLUMN_NAME_AUTHOR_NAME = "authorName";
        public static final String COLUMN_NAME_AUTHOR_AVATAR_URL = "authorAvatarUrl";
        public static final String COLUMN_NAME_GUILD_ID = "guildObjectId";
        public static final String COLUMN_NAME_GUILD_NAME = "guildName";
        public static final String COLUMN_NAME_CREATED_AT = "createdAt";
        /**
         * Also drives DEFAULT_SORT_ORDER, so posts whose cache row was written with a larger value
         * come first.
         */
        public static final String COLUMN_NAME_CACHE_UPDATED_AT = "cacheUpdatedAt";
        public static final String COLUMN_NAME_COMMENTS_COUNT = "commentsCount";
        public static final String COLUMN_NAME_LIKES_COUNT = "likesCount";
        public static final String COLUMN_NAME_SHARES_COUNT = "sharesCount";
        public static final String COLUMN_NAME_IS_BLOCKED = "isBlocked";
        public static final String COLUMN_NAME_USER_SHARED = "userShared";
        public static final String COLUMN_NAME_SHARE_TYPE = "shareType";
        public static final String COLUMN_NAME_USER_WALL = "userWall";

        /**
         * SQL ORDER BY fragment passed as the sortOrder argument; it expands to cacheUpdatedAt
         * DESC.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_CACHE_UPDATED_AT + " DESC";

        /**
         * Column list used when a caller passes no projection; _ID comes from BaseColumns and is
         * always index 0. The last two entries are in the opposite order from their declarations
         * above, so look columns up by name rather than by position.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_OBJECTID,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_IMAGE_URL,
                COLUMN_NAME_AID,
                COLUMN_NAME_AUTHOR_ID,
                COLUMN_NAME_AUTHOR_NAME,
                COLUMN_NAME_AUTHOR_AVATAR_URL,
                COLUMN_NAME_GUILD_ID,
                COLUMN_NAME_GUILD_NAME,
                COLUMN_NAME_CREATED_AT,
                COLUMN_NAME_CACHE_UPDATED_AT,
                COLUMN_NAME_COMMENTS_COUNT,
                COLUMN_NAME_LIKES_COUNT,
                COLUMN_NAME_SHARES_COUNT,
                COLUMN_NAME_IS_BLOCKED,
                COLUMN_NAME_USER_SHARED,
                COLUMN_NAME_USER_WALL,
                COLUMN_NAME_SHARE_TYPE

        };
    }
    /**
     * Users table contract: same URI and MIME layout as Posts, without an extra filtered
     * collection.
     */
    public static final class Users implements BaseColumns
    {
        private Users ()
        {
        }

        public static final String TABLE_NAME = "users";

        private static final String SCHEME = "content://";
        private static final String PATH_USERS = "/users";
        private static final String PATH_USERS_ID = "/users/";
        /**
         * Row id is segment 1 of a path such as /users/7, giving 7.
         */
        public static final int USERS_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_USERS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_USERS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_USERS_ID + "/#");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.users";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.users";


        public static final String COLUMN_NAME_OBJECTID = "objectId";
        /**
         * Column for the user's id on an external service, stored next to objectId; the two are
         * distinct keys for the same person.
         */
        public static final String COLUMN_NAME_QBID = "qbId";
        public static final String COLUMN_NAME_FIRST_NAME = "firstName";
        public static final String COLUMN_NAME_LAST_NAME = "lastName";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_CACHE_UPDATED_AT = "cacheUpdatedAt";
        public static final String COLUMN_NAME_AGE = "age";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_IS_FRIEND = "isFriend";
        public static final String COLUMN_NAME_IS_BLOCKED = "isBlocked";
        public static final String COLUMN_NAME_IMAGE_URL = "imageUrl";
        public static final String COLUMN_NAME_TIMEZONE = "timezone";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_IS_PUBLIC = "isPublic";

        /**
         * Users are ordered by objectId ascending, so the order is by string comparison of the
         * ids, not by name.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_OBJECTID + " ASC";

        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_OBJECTID,
                COLUMN_NAME_QBID,
                COLUMN_NAME_FIRST_NAME,
                COLUMN_NAME_LAST_NAME,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_CACHE_UPDATED_AT,
                COLUMN_NAME_AGE,
                COLUMN_NAME_GENDER,
                COLUMN_NAME_IS_FRIEND,
                COLUMN_NAME_IS_BLOCKED,
                COLUMN_NAME_IMAGE_URL,
                COLUMN_NAME_TIMEZONE,
                COLUMN_NAME_LOCATION,
                COLUMN_NAME_IS_PUBLIC
        };
    }
    /**
     * Guilds table contract, ordered by guild name by default.
     */
    public static final class Guilds implements BaseColumns
    {
        private Guilds ()
        {
        }

        public static final String TABLE_NAME = "guilds";

        private static final String SCHEME = "content://";
        private static final String PATH_GUILDS = "/guilds";
        private static final String PATH_GUILDS_ID = "/guilds/";

        /**
         * For /guilds/3, getPathSegments() returns guilds and 3, and index 1 is 3.
         */
        public static final int GUILDS_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_GUILDS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_GUILDS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_GUILDS_ID + "/#");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.guilds";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.guilds";

        public static final String COLUMN_NAME_OBJECTID = "objectId";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_ACCESS = "access";
        public static final String COLUMN_NAME_GAMETITLE = "gameTitle";
        public static final String COLUMN_NAME_PLATFORM = "platform";
        public static final String COLUMN_NAME_PROFILE_IMAGE = "profileImage";
        public static final String COLUMN_NAME_UPDATEDAT = "updatedAt";
        /**
         * Holds the objectId of the leading user, which callers can look up in the Users table
         * through its COLUMN_NAME_OBJECTID.
         */
        public static final String COLUMN_NAME_LEADER_OBJID = "leaderObjectId";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_MEMBERS_COUNT = "membersCount";
        public static final String COLUMN_NAME_QBID = "qbId";


        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_NAME + " ASC";

        /**
         * Places membersCount fourth, ahead of its declaration order, so positional reads of this
         * projection must follow this array, not the constant list.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_OBJECTID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_ACCESS,
                COLUMN_NAME_MEMBERS_COUNT,
                COLUMN_NAME_GAMETITLE,
                COLUMN_NAME_PLATFORM,
                COLUMN_NAME_PROFILE_IMAGE,
                COLUMN_NAME_UPDATEDAT,
                COLUMN_NAME_LEADER_OBJID,
                COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_QBID
        };
    }
    /**
     * One table that mixes games and guilds in a single list, told apart by the type column.
     */
    public static final class GamesAndGuilds implements BaseColumns
    {
    private GamesAndGuilds()
    {
    }
        public static final String TABLE_NAME = "gamesAndGuilds";
        private static final String SCHEME = "content://";
        private static final String PATH_GAMES_AND_GUILDS = "/gamesAndGuilds";
        private static final String PATH_GAMES_AND_GUILDS_ID = "/gamesAndGuilds/";

        /**
         * Row id is path segment 1, as in /gamesAndGuilds/12 giving 12.
         */
        public static final int GAMES_AND_GUILDS_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_GAMES_AND_GUILDS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_GAMES_AND_GUILDS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_GAMES_AND_GUILDS_ID + "/#");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.gamesAndGuilds";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.gamesAndGuilds";


        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_IMAGE_URL = "imageUrl";
        /**
         * The column name is the word count, which is also a SQL function name; it is only used as
         * a column name here.
         */
        public static final String COLUMN_NAME_COUNT = "count";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * Values stored in the type column, not column names; a row with type equal to game is a
         * game entry and guild a guild entry.
         */
        public static final String TYPE_GAME = "game";
        public static final String TYPE_GUILD = "guild";

        /**
         * Sorts games and guilds together by name, so the two kinds interleave rather than forming
         * separate groups.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_NAME + " ASC";

        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_COUNT,
                COLUMN_NAME_IMAGE_URL,
                COLUMN_NAME_TYPE
        };
    }
    /**
     * Contract for a table of games whose images come in three sizes for each of two kinds, box
     * art and logo.
     */
    public static final class GamesTwitch implements BaseColumns
    {

        private GamesTwitch()
        {
        }

        /**
         * Table name and path are all lower case, unlike gamesAndGuilds, so any SQL or URI
         * matching must use this exact spelling.
         */
        public static final String TABLE_NAME = "gamestwitch";
        private static final String SCHEME = "content://";
        private static final String PATH_GAMESTWITCH = "/gamestwitch";
        private static final String PATH_GAMESTWITCH_ID = "/gamestwitch/";

        public static final int GAMESTWITCH_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_GAMESTWITCH);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_GAMESTWITCH_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_GAMESTWITCH_ID + "/#");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.gamestwitch";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.gamestwitch";


        /**
         * Source-side id of the game, held apart from the local _ID row key.
         */
        public static final String COLUMN_NAME_SID = "sid";
        /**
         * The L, M and S suffixes distinguish the large, medium and small variants of the box
         * image; the logo columns below follow the same pattern.
         */
        public static final String COLUMN_NAME_BOXL = "boxL";
        public static final String COLUMN_NAME_BOXM = "boxM";
        public static final String COLUMN_NAME_BOXS = "boxS";
        public static final String COLUMN_NAME_LOGOL = "logoL";
        public static final String COLUMN_NAME_LOGOM = "logoM";
        public static final String COLUMN_NAME_LOGOS = "logoS";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_GUILDS_COUNT = "guildsCount";
        public static final String COLUMN_NAME_POPULARITY = "popularity";

        /**
         * Games with the most guilds are listed first; ties have no further ordering set here.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_GUILDS_COUNT + " DESC";

        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_SID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_POPULARITY,
                COLUMN_NAME_GUILDS_COUNT,
                COLUMN_NAME_BOXL,
                COLUMN_NAME_BOXM,
                COLUMN_NAME_BOXS,
                COLUMN_NAME_LOGOL,
                COLUMN_NAME_LOGOM,
                COLUMN_NAME_LOGOS};
    }
    /**
     * Dialogs table contract; unlike most tables it also publishes column indices for positional
     * cursor reads.
     */
    public static final class Dialogs implements BaseColumns
    {
        private Dialogs ()
        {
        }

        public static final String TABLE_NAME = "dialogs";

        private static final String SCHEME = "content://";
        private static final String PATH = "/dialogs";
        private static final String PATH_ID = "/dialogs/";
        /**
         * Segment index of the row id, as in /dialogs/5 giving 5; the name lacks a table prefix
         * because only this class uses it.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_ID + "/#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dialogs";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dialogs";

        public static final String COLUMN_NAME_DIALOG_ID = "dialogId";
        public static final String COLUMN_NAME_DATETIME = "dateTime";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_IMAGE = "imageUrl";
        /**
         * Stores all participants of a dialog in a single column, so whatever format the writer
         * uses must also be parsed by readers.
         */
        public static final String COLUMN_NAME_USERS = "users";
        public static final String COLUMN_NAME_ROOM_JID = "roomJid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LAST_MESSAGE = "lastMessage";
        public static final String COLUMN_NAME_LAST_MESSAGE_DATE_SENT = "lastMessageDateSent";
        public static final String COLUMN_NAME_HAS_UNREAD_MSGS = "hasUnreadMessages";
        /**
         * Rows marked here stay in the table; queries that should hide them must filter on this
         * column themselves.
         */
        public static final String COLUMN_NAME_DELETED = "deleted";

        /**
         * Orders dialogs by the time their last message was sent, descending, so the most recent
         * conversation sorts first.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_LAST_MESSAGE_DATE_SENT + " DESC";

        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_DATETIME,
                COLUMN_NAME_DIALOG_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_IMAGE,
                COLUMN_NAME_USERS,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_ROOM_JID,
                COLUMN_NAME_LAST_MESSAGE,
                COLUMN_NAME_LAST_MESSAGE_DATE_SENT,
                COLUMN_NAME_HAS_UNREAD_MSGS,
                COLUMN_NAME_DELETED

        };
        /**
         * Each COL_ value is the position of a column in DEFAULT_PROJECTION and is only valid for
         * cursors queried with that projection: dialogId is the third entry, so COL_DIALOG_ID is
         * 2. Adding or moving a projection entry requires renumbering these values.
         */
        public static int COL_ID = 0;
        public static int COL_DATETIME = 1;
        public static int COL_DIALOG_ID = 2;
        public static int COL_NAME = 3;
        public static int COL_IMAGE = 4;
        public static int COL_USERS = 5;
        public static int COL_TYPE = 6;
        public static int COL_ROOM_JID = 7;
        public static int COL_LAST_MSG = 8;
        public static int COL_LAST_MSG_DATE_SENT = 9;
        public static int COL_HAS_UNREAD_MSGS = 10;
        public static int COL_DELETED = 11;
    }
    /**
     * Messages table contract, with positional column indices like Dialogs.
     */
    public static final class Messages implements BaseColumns
    {
        private Messages ()
        {
        }

        public static final String TABLE_NAME = "messages";

        private static final String SCHEME = "content://";
        private static final String  PATH = "/messages";
        private static final String  PATH_ID = "/messages/";
        /**
         * Row id is segment 1 of a path such as /messages/9.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_ID + "/#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.messages";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.messages";

        /**
         * Same column name as in Dialogs, which lets messages be selected by the dialog they
         * belong to.
         */
        public static final String COLUMN_NAME_DIALOG_ID = "dialogId";
        public static final String COLUMN_NAME_DATETIME = "dateTime";
        public static final String COLUMN_NAME_SENDER_ID = "senderId";
        public static final String COLUMN_NAME_RECIPIENT_ID = "recipientId";
        public static final String COLUMN_NAME_BODY = "body";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_PROPERTIES = "properties";
        public static final String COLUMN_NAME_ATTACHMENT = "attachment";
        /**
         * Kept next to the local _ID row key, so a message has both a local row id and this
         * separate id.
         */
        public static final String COLUMN_NAME_MESSAGE_ID = "messageId";

        /**
         * Newest first by dateTime; a list that should read oldest to newest has to reverse this
         * or pass its own sort order.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_DATETIME + " DESC";

        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_DATETIME,
                COLUMN_NAME_DIALOG_ID,
                COLUMN_NAME_BODY,
                COLUMN_NAME_SENDER_ID,
                COLUMN_NAME_RECIPIENT_ID,
                COLUMN_NAME_ATTACHMENT,
                COLUMN_NAME_PROPERTIES,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_MESSAGE_ID
        };
        /**
         * Matches DEFAULT_PROJECTION position by position: body is the fourth entry, so COL_BODY
         * is 3 and COL_MESSAGE_ID, the tenth, is 9. These values are wrong for any cursor opened
         * with another projection.
         */
        public static int COL_ID = 0;
        public static int COL_DATETIME = 1;
        public static int COL_DIALOG_ID = 2;
        public static int COL_BODY = 3;
        public static int COL_SENDER_ID= 4;
        public static int COL_RECIPIENT_ID = 5;
        public static int COL_ATTACHMENT = 6;
        public static int COL_PROPERTIES = 7;
        public static int COL_TYPE = 8;
        public static int COL_MESSAGE_ID = 9;
    }
    /**
     * Notifications table contract; each row keeps its payload as raw JSON next to a few columns
     * used for listing and sorting.
     */
    public static final class Notifications implements BaseColumns
    {
        private Notifications ()
        {
        }

        public static final String TABLE_NAME = "notifications";

        private static final String SCHEME = "content://";
        private static final String PATH_NOTIFICATIONS = "/notifications";
        private static final String PATH_NOTIFICATIONS_ID = "/notifications/";

        /**
         * For /notifications/4 the path segments are notifications and 4, so index 1 is 4.
         */
        public static final int NOTIFICATIONS_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_NOTIFICATIONS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_NOTIFICATIONS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_NOTIFICATIONS_ID + "/#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.notifications";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.notifications";

        public static final String COLUMN_NAME_DATETIME = "dateTime";
        /**
         * Holds the payload as text; readers parse it according to the value in the type column.
         */
        public static final String COLUMN_NAME_JSON = "json";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_FIRST_LINE = "firstLine";

        /**
         * Two-key ORDER BY: rows are grouped by firstLine ascending, and within the same firstLine
         * the newest dateTime comes first, so rows with firstLine a then b list every a row,
         * newest first, before any b row.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_FIRST_LINE + " ASC, " + COLUMN_NAME_DATETIME + " DESC";

        /**
         * The default projection lists every column declared for this table, with _ID first.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                COLUMN_NAME_DATETIME,
                COLUMN_NAME_JSON,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_FIRST_LINE
        };
    }

}
