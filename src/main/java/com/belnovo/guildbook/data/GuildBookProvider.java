/*
 * Exposes the app's local SQLite cache of games, guilds, a combined games-and-guilds view, posts,
 * users, notifications, messages and dialogs through the ContentProvider interface. A static
 * UriMatcher turns each incoming URI into an integer code, and query, insert, update, delete and
 * getType each switch on that code to pick a table and, for the numeric /# forms, restrict the
 * statement to the row whose _id is the trailing number. Query also applies a per-table projection
 * map and default sort order, then registers the cursor on a URI that the write methods notify
 * through the ContentResolver. The nested DatabaseHelper owns the schema: on first open it creates
 * every table and the view and seeds the games table from bundled JSON assets on a background
 * thread, and on any version change it drops everything and rebuilds it. The framework calls the
 * provider's onCreate before any other method, and every other method depends on the helper it
 * creates.
 */
package com.belnovo.guildbook.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.belnovo.guildbook.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuildBookProvider extends ContentProvider {
	/**
	 * Passed to DatabaseHelper; raising it makes SQLiteOpenHelper call onUpgrade, which drops and
	 * recreates every table and the view, so all cached rows are lost and the games are reseeded
	 * from assets.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Used as the log tag by the nested helper's asset loader.
	 */
	private static final String TAG = GuildBookProvider.class.getSimpleName();
	

	/**
	 * Maps incoming URIs to the codes below
	 */
	private static final UriMatcher sUriMatcher; 
	
	/**
	 * Codes come in pairs: the plain code matches a whole table and the _ID code matches table/#
	 * for one row. Every switch in this class relies on the values being distinct, which is why
	 * POSTS_UNBLOCKED takes 17, outside the 1 to 16 range used by the pairs.
	 */
	private static final int GAMESTWITCH = 1;
	private static final int GAMESTWITCH_ID = 2;
	/**
	 * Each projection map sends a column name to itself. Query hands the map to
	 * SQLiteQueryBuilder, so a null projection selects every column listed in the map, and in
	 * strict mode a requested column that is not a key of the map makes the query throw.
	 */
	private static HashMap<String, String> sGamesTwitchProjectionMap;
	
	private static final int GUILDS = 3;
	private static final int GUILDS_ID = 4;
	private static HashMap<String, String> sGuildsProjectionMap;
	
	private static final int GAMES_AND_GUILDS = 5;
	private static final int GAMES_AND_GUILDS_ID = 6;
	private static HashMap<String, String> sGamesAndGuildsProjectionMap;
	
	private static final int POSTS = 7;
	private static final int POSTS_ID = 8;
	private static final int POSTS_UNBLOCKED = 17;
	private static HashMap<String, String> sPostsProjectionMap;
	
	private static final int USERS = 9;
	private static final int USERS_ID = 10;
	private static HashMap<String, String> sUsersProjectionMap;
	
	private static final int NOTIFICATIONS = 11;
	private static final int NOTIFICATIONS_ID = 12;
	private static HashMap<String, String> sNotificationsProjectionMap;
	
	private static final int MESSAGES = 13;
	private static final int MESSAGES_ID = 14;
	private static HashMap<String, String> sMessagesProjectionMap;
	
	private static final int DIALOGS = 15;
	private static final int DIALOGS_ID = 16;
	private static HashMap<String, String> sDialogsProjectionMap;

	/**
	 * Created in onCreate and shared by every CRUD method. SQLiteOpenHelper opens the file lazily
	 * on the first getWritableDatabase or getReadableDatabase call, and that is the moment when
	 * the schema is created or upgraded.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Build the {@link UriMatcher} and the projection maps for all the URIs
	 * this provider handles.
	 */
	static {
		// NO_MATCH makes match return -1 for unregistered URIs, and every method sends that value
		// to its IllegalArgumentException branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// URIs and matching (we define their constant value above). We can use *
		// and # for wildcards
		sUriMatcher.addURI("com.belnovo.guildbook", DatabaseHelper.DATABASE_TABLE_GAMESTWITCH,GAMESTWITCH);
		
		// The # wildcard matches only a numeric segment, so for the _ID codes
		// getPathSegments().get(1) is the row id's digits, e.g. gamestwitch/42 yields "42" while
		// gamestwitch/abc matches nothing.
		sUriMatcher.addURI("com.belnovo.guildbook",DatabaseHelper.DATABASE_TABLE_GAMESTWITCH+"/#",GAMESTWITCH_ID);
		sGamesTwitchProjectionMap = new HashMap<String, String>();
		// Built from the contract class's DEFAULT_PROJECTION, so a column must be listed there
		// before it can be requested through this URI.
		for (int i = 0; i < GuildBook.GamesTwitch.DEFAULT_PROJECTION.length; i++) {
			sGamesTwitchProjectionMap.put(GuildBook.GamesTwitch.DEFAULT_PROJECTION[i], GuildBook.GamesTwitch.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", DatabaseHelper.DATABASE_TABLE_GUILDS,GUILDS);
		
		sUriMatcher.addURI("com.belnovo.guildbook",DatabaseHelper.DATABASE_TABLE_GUILDS+"/#",GUILDS_ID);
		sGuildsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Guilds.DEFAULT_PROJECTION.length; i++) {
			sGuildsProjectionMap.put(GuildBook.Guilds.DEFAULT_PROJECTION[i], GuildBook.Guilds.DEFAULT_PROJECTION[i]);
		}

		// The view is registered for reading only: insert, update, delete and getType all reject
		// both of its codes.
		sUriMatcher.addURI("com.belnovo.guildbook", DatabaseHelper.DATABASE_VIEW_GAMES_AND_GUILDS,
				GAMES_AND_GUILDS);
		
		sUriMatcher.addURI("com.belnovo.guildbook",DatabaseHelper.DATABASE_VIEW_GAMES_AND_GUILDS+"/#",GAMES_AND_GUILDS_ID);
		sGamesAndGuildsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.GamesAndGuilds.DEFAULT_PROJECTION.length; i++) {
			sGamesAndGuildsProjectionMap.put(GuildBook.GamesAndGuilds.DEFAULT_PROJECTION[i], GuildBook.GamesAndGuilds.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", "posts",POSTS);
		
		sUriMatcher.addURI("com.belnovo.guildbook","posts/#",POSTS_ID);
		// posts_unblocked has no /# form and no projection map of its own. Query builds an
		// explicit column list for it, and every other method rejects it.
		sUriMatcher.addURI("com.belnovo.guildbook","posts_unblocked",POSTS_UNBLOCKED);
		sPostsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Posts.DEFAULT_PROJECTION.length; i++) {
			sPostsProjectionMap.put(GuildBook.Posts.DEFAULT_PROJECTION[i], GuildBook.Posts.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", "users",USERS);
		
		sUriMatcher.addURI("com.belnovo.guildbook","users/#",USERS_ID);
		sUsersProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Users.DEFAULT_PROJECTION.length; i++) {
			sUsersProjectionMap.put(GuildBook.Users.DEFAULT_PROJECTION[i], GuildBook.Users.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", "notifications",NOTIFICATIONS);
		
		sUriMatcher.addURI("com.belnovo.guildbook","notifications/#",NOTIFICATIONS_ID);
		sNotificationsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Notifications.DEFAULT_PROJECTION.length; i++) {
			sNotificationsProjectionMap.put(GuildBook.Notifications.DEFAULT_PROJECTION[i], GuildBook.Notifications.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", "messages",MESSAGES);
		sUriMatcher.addURI("com.belnovo.guildbook","messages/#",MESSAGES_ID);
		sMessagesProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Messages.DEFAULT_PROJECTION.length; i++) {
			sMessagesProjectionMap.put(GuildBook.Messages.DEFAULT_PROJECTION[i], GuildBook.Messages.DEFAULT_PROJECTION[i]);
		}
		
		sUriMatcher.addURI("com.belnovo.guildbook", "dialogs",DIALOGS);
		sUriMatcher.addURI("com.belnovo.guildbook", "dialogs/#",DIALOGS_ID);
		sDialogsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < GuildBook.Dialogs.DEFAULT_PROJECTION.length; i++) {
			sDialogsProjectionMap.put(GuildBook.Dialogs.DEFAULT_PROJECTION[i], GuildBook.Dialogs.DEFAULT_PROJECTION[i]);
		}
	}


	/**
	 * This method allows any content providers to run delete into tables.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count;
		// Collection codes pass the caller's where and whereArgs through unchanged, so a null
		// where deletes every row of that table. The _ID codes prepend "_id = <id>" and AND the
		// caller's clause in parentheses, so whereArgs still bind to the placeholders inside that
		// clause.
		switch (sUriMatcher.match(uri)) {
		//GAMES
		case GAMESTWITCH:
			count = db.delete(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH, where, whereArgs);
			break;
		case GAMESTWITCH_ID:
			// Segment 0 is the table name and segment 1 the numeric id, e.g. posts/7 deletes with
			// "_id = 7", or with "_id = 7 AND (isBlocked = 1)" when a where is also given.
			String gameId = uri.getPathSegments().get(1);
			count = db.delete(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH, DatabaseHelper.KEY_ROWID
					+ " = " + gameId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		//GUILDS
		case GUILDS:
			count = db.delete(DatabaseHelper.DATABASE_TABLE_GUILDS, where, whereArgs);
			break;
		case GUILDS_ID:
			String guildId = uri.getPathSegments().get(1);
			count = db.delete(DatabaseHelper.DATABASE_TABLE_GUILDS, DatabaseHelper.KEY_ROWID
					+ " = " + guildId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		//POSTS
		case POSTS:
			count = db.delete("posts", where, whereArgs);
			break;
		case POSTS_ID:
			String postId = uri.getPathSegments().get(1);
			count = db.delete("posts", DatabaseHelper.KEY_ROWID
					+ " = " + postId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		//USERS
		case USERS:
			count = db.delete("users", where, whereArgs);
			break;
		case USERS_ID:
			String userId = uri.getPathSegments().get(1);
			count = db.delete("users", DatabaseHelper.KEY_ROWID
					+ " = " + userId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		//NOTIFICATIONS
		case NOTIFICATIONS:
			count = db.delete("notifications", where, whereArgs);
			break;
		case NOTIFICATIONS_ID:
			String notificationId = uri.getPathSegments().get(1);
			count = db.delete("notifications", DatabaseHelper.KEY_ROWID
					+ " = " + notificationId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;		
		//MESSAGES
		case MESSAGES:
			count = db.delete("messages", where, whereArgs);
			break;
		case MESSAGES_ID:
			String messageId = uri.getPathSegments().get(1);
			count = db.delete("messages", DatabaseHelper.KEY_ROWID
					+ " = " + messageId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		//DIALOGS
		case DIALOGS:
			count = db.delete("dialogs", where, whereArgs);
			break;
		case DIALOGS_ID:
			String dialogId = uri.getPathSegments().get(1);
			count = db.delete("dialogs", DatabaseHelper.KEY_ROWID
					+ " = " + dialogId
					+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
			
		// Unmatched URIs, the view codes and posts_unblocked all land here before anything is
		// deleted, so no notification is sent for them.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify any observers of the change in the data set
		getContext().getContentResolver().notifyChange(uri, null);

		// SQLite's count of deleted rows. The notification above is sent even when this is 0.
		return count;
	}

	/**
	 * Returns the MIME type for the given URI.
	 */
	@Override
	public String getType(Uri uri) {
		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		switch (sUriMatcher.match(uri)) {
		// dir types answer collection URIs and item types answer the /# URIs. The view codes and
		// posts_unblocked fall to default and throw, like unknown URIs.
		case GAMESTWITCH:
			return "vnd.android.cursor.dir/vnd.google.gamestwitch";
    	case GAMESTWITCH_ID:
            return "vnd.android.cursor.item/vnd.google.gamestwitch";
    	case GUILDS:
			return "vnd.android.cursor.dir/vnd.google.guilds";
    	case GUILDS_ID:
            return "vnd.android.cursor.item/vnd.google.guilds";
    	case POSTS:
			return "vnd.android.cursor.dir/vnd.google.posts";
    	case POSTS_ID:
            return "vnd.android.cursor.item/vnd.google.posts";
    	case USERS:
			return "vnd.android.cursor.dir/vnd.google.users";
    	case USERS_ID:
            return "vnd.android.cursor.item/vnd.google.users";
    	case NOTIFICATIONS:
            return "vnd.android.cursor.dir/vnd.google.notifications";
		case NOTIFICATIONS_ID:
            return "vnd.android.cursor.item/vnd.google.notifications";
		case MESSAGES:
            return "vnd.android.cursor.dir/vnd.google.messages";
		case MESSAGES_ID:
            return "vnd.android.cursor.item/vnd.google.messages";
		case DIALOGS:
            return "vnd.android.cursor.dir/vnd.google.dialogs";
		case DIALOGS_ID:
            return "vnd.android.cursor.item/vnd.google.dialogs";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Accepts only the seven table collection codes. The row id that SQLite assigns is appended to
	 * the contract's CONTENT_ID_URI_BASE to form the returned URI, e.g. new row 12 in guilds gives
	 * that base plus "/12". The code is matched again below to pick the table, so every code
	 * allowed by this check needs a case there.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		/**
		 * Inserts are only allowed on the collection URIs
		 */
		if (sUriMatcher.match(uri) != GAMESTWITCH  
				&& sUriMatcher.match(uri) != GUILDS  
				&& sUriMatcher.match(uri) != USERS
				&& sUriMatcher.match(uri) != NOTIFICATIONS
				&& sUriMatcher.match(uri) != MESSAGES
				&& sUriMatcher.match(uri) != DIALOGS
				&& sUriMatcher.match(uri) != POSTS)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// Provide access to the database for read/write
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Get new value for the content provider
		ContentValues values;
		// The caller's values are copied into a new set. A null argument becomes an empty set, and
		// db.insert then relies on its nullColumnHack column (sid, objectId or _id depending on
		// the table) to build a valid INSERT that sets only that column to NULL.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		
		// Remains Uri.EMPTY, never null, when the insert fails. db.insert returns -1 on error, and
		// the rowId > 0 checks below reject that value, so no notification is sent either.
		Uri uriResult = Uri.EMPTY;
		long rowId;
		switch (sUriMatcher.match(uri)) {
		//GAMESTWITCH
		case GAMESTWITCH:
			// Because of UNIQUE (sid) ON CONFLICT REPLACE, inserting a game whose sid already
			// exists deletes the old row and inserts a new one with a fresh _id instead of
			// failing.
			rowId = db.insert(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH,
					DatabaseHelper.KEY_SID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.GamesTwitch.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.GamesTwitch.CONTENT_URI, null);
				// The view unions gamestwitch and guilds, so observers of both the table and the
				// view must be told about the new row.
				getContext().getContentResolver().notifyChange(GuildBook.GamesAndGuilds.CONTENT_URI, null);
			}
			break;
		//GUILDS
		case GUILDS:
			// objectId is UNIQUE with REPLACE, so re-inserting a guild from the server overwrites
			// it under a new _id, and URIs holding the old id then match nothing.
			rowId = db.insert(DatabaseHelper.DATABASE_TABLE_GUILDS,
					DatabaseHelper.KEY_OBJECTID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Guilds.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Guilds.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(GuildBook.GamesAndGuilds.CONTENT_URI, null);
			}
			break;
		//POSTS
		case POSTS:
			// Only the Posts URI is notified. posts_unblocked cursors still refresh because query
			// registers them on this same URI.
			rowId = db.insert("posts",
					DatabaseHelper.KEY_OBJECTID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Posts.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Posts.CONTENT_URI, null);
			}
			break;
		//USERS	
		case USERS:
			rowId = db.insert("users",
					DatabaseHelper.KEY_OBJECTID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Users.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Users.CONTENT_URI, null);
			}
			break;

    	//NOTIFICATIONS	
		case NOTIFICATIONS:
			// notifications has no UNIQUE column, so every insert adds a new row even for
			// identical content. An empty value set still inserts, with _id taken from
			// autoincrement.
			rowId = db.insert("notifications",
					DatabaseHelper.KEY_ROWID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Notifications.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Notifications.CONTENT_URI, null);
			}
			break;
    	//MESSAGES
		case MESSAGES:
			// messageId is UNIQUE with REPLACE, so storing a message that is already cached
			// overwrites the earlier copy.
			rowId = db.insert("messages",
					DatabaseHelper.KEY_ROWID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Messages.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Messages.CONTENT_URI, null);
			}
			break;
		//DIALOGS
		case DIALOGS:
			// dialogId is UNIQUE with REPLACE, so refreshing a dialog replaces its row, and its
			// _id, rather than adding a duplicate.
			rowId = db.insert("dialogs",
					DatabaseHelper.KEY_ROWID, values);
			if (rowId > 0) {
				uriResult= ContentUris.withAppendedId(GuildBook.Dialogs.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(GuildBook.Dialogs.CONTENT_URI, null);
			}
			break;
		}
		// The result is either the new row's URI or Uri.EMPTY.
		return uriResult;
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is not opened until the first CRUD call,
		// so returning true here does not mean the schema exists yet.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * This method allows us to run querys from the content provider
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// In strict mode with a projection map set, every requested column must be a key of the
		// map, otherwise the query throws IllegalArgumentException.
		qb.setStrict(true);

		switch (sUriMatcher.match(uri)) {
		case GAMESTWITCH:
			qb.setTables(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH);
			qb.setProjectionMap(sGamesTwitchProjectionMap);
			// A default order is applied only when the caller passes null, e.g. games by
			// guildsCount descending, guilds and the view by name ascending, posts by
			// cacheUpdatedAt descending.
			if (sortOrder == null) {
				sortOrder = "guildsCount DESC";
			}
			break;
		case GAMESTWITCH_ID:
			qb.setTables(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH);
			qb.setProjectionMap(sGamesTwitchProjectionMap);
			// The builder ANDs appendWhere text with the caller's selection, e.g. gamestwitch/3
			// with selection "name LIKE ?" runs with "(_id=3) AND (name LIKE ?)".
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "guildsCount DESC";
			}
			break;
		case GUILDS:
			qb.setTables(DatabaseHelper.DATABASE_TABLE_GUILDS);
			qb.setProjectionMap(sGuildsProjectionMap);
			if (sortOrder == null) {
				sortOrder = "name ASC";
			}
			break;
		case GUILDS_ID:
			qb.setTables(DatabaseHelper.DATABASE_TABLE_GUILDS);
			qb.setProjectionMap(sGuildsProjectionMap);
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "name ASC";
			}
			break;
		case GAMES_AND_GUILDS:
			qb.setTables(DatabaseHelper.DATABASE_VIEW_GAMES_AND_GUILDS);
			qb.setProjectionMap(sGamesAndGuildsProjectionMap);
			if (sortOrder == null) {
				sortOrder = "name ASC";
			}
			break;
		case GAMES_AND_GUILDS_ID:
			qb.setTables(DatabaseHelper.DATABASE_VIEW_GAMES_AND_GUILDS);
			qb.setProjectionMap(sGamesAndGuildsProjectionMap);
			// The view's _id comes from both tables, so a game and a guild can share one value.
			// This filter can then return two rows, one per type, which the type column ('game' or
			// 'guild') tells apart.
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "name ASC";
			}
			break;
			
		case POSTS:
			qb.setTables("posts");
			qb.setProjectionMap(sPostsProjectionMap);
			if (sortOrder == null) {
				sortOrder = "cacheUpdatedAt DESC";
			}
			break;
		case POSTS_ID:
			qb.setTables("posts");
			qb.setProjectionMap(sPostsProjectionMap);
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "cacheUpdatedAt DESC";
			}
			break;
		case USERS:
			qb.setTables("users");
			qb.setProjectionMap(sUsersProjectionMap);
			if (sortOrder == null) {
				sortOrder = "objectId ASC";
			}
			break;
		case USERS_ID:
			qb.setTables("users");
			qb.setProjectionMap(sUsersProjectionMap);
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "objectId ASC";
			}
			break;
		case NOTIFICATIONS:
			qb.setTables("notifications");
			qb.setProjectionMap(sNotificationsProjectionMap);
			if (sortOrder == null) {
				// Sorts by firstLine ascending first, then by dateTime with the newest first
				// inside each firstLine value.
				sortOrder = "firstLine ASC, dateTime DESC";
			}
			break;
		case NOTIFICATIONS_ID:
			qb.setTables("notifications");
			qb.setProjectionMap(sNotificationsProjectionMap);
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "firstLine ASC, dateTime DESC";
			}
			break;
		// MESSAGES_ID adds the row filter and then continues into MESSAGES for the table, map and
		// sort. The _ID case must stay directly above its collection case, with no break, or the
		// table would never be set.
		case MESSAGES_ID:
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
		case MESSAGES:
			qb.setTables("messages");
			qb.setProjectionMap(sMessagesProjectionMap);
			if (sortOrder == null) {
				sortOrder = "dateTime DESC";
			}
			break;
		// Same layout as messages: the row filter is added here, then execution continues into
		// DIALOGS for the table, map and sort.
		case DIALOGS_ID:
			qb.appendWhere(DatabaseHelper.KEY_ROWID + "=" + uri.getPathSegments().get(1));
		case DIALOGS:
			qb.setTables("dialogs");
			qb.setProjectionMap(sDialogsProjectionMap);
			if (sortOrder == null) {
				sortOrder = "lastMessageDateSent DESC";
			}
			break;
		case POSTS_UNBLOCKED:
			// Posts that are not blocked and whose author is not blocked either
			qb.setTables("posts left join users on posts.authorId = users._id");
			qb.appendWhere("posts.isBlocked = 0 and users.isBlocked = 0");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Make the query to the database.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c;
		// Matched a second time because posts_unblocked needs its own column list, while every
		// other code uses the caller's projection and the sort order chosen above.
		switch (sUriMatcher.match(uri)) {
		case POSTS_UNBLOCKED:
			// Names are qualified with "posts." because both joined tables have _id, objectId,
			// imageUrl, isBlocked and cacheUpdatedAt. The list covers every column of the posts
			// table and none from users.
			String[] postsUnblockedColumns = new String[] { "posts._id", "posts.objectId", "posts.text",
					"posts.imageUrl", "posts.authorId", "posts.authorObjectId", "posts.authorName",
					"posts.authorAvatarUrl", "posts.guildObjectId", "posts.guildName", "posts.likesCount",
					"posts.commentsCount", "posts.sharesCount", "posts.createdAt", "posts.cacheUpdatedAt",
					"posts.isBlocked", "posts.userShared", "posts.shareType", "posts.userWall" };
			// Neither the caller's projection nor any sort order is used for this code, so SQLite
			// returns the rows in whatever order it produces.
			c = qb.query(db, postsUnblockedColumns, selection, selectionArgs, null, null, null);
			// Re-pointing uri at the Posts collection makes the cursor refresh whenever posts are
			// notified, because no write method here notifies posts_unblocked.
			uri = GuildBook.Posts.CONTENT_URI;
			break;
		default:
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);	
			break;
		}

		// Register the contexts ContentResolver to be notified if the cursor result
		// set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Return a cursor to the query result.
		return c;
	}

	/**
	 * Update the database
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		// Same URI rules as delete: collection codes use the caller's where, so null updates every
		// row, while _ID codes prefix "_id = <id>" and AND the caller's clause in parentheses.
		switch (sUriMatcher.match(uri)) {
		case GAMESTWITCH:
			count = db.update(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH, values,
					where, whereArgs);
			break;
		case GAMESTWITCH_ID:
			String id = uri.getPathSegments().get(1);
			count = db.update(DatabaseHelper.DATABASE_TABLE_GAMESTWITCH, values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ id
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case GUILDS:
			count = db.update(DatabaseHelper.DATABASE_TABLE_GUILDS, values,
					where, whereArgs);
			break;
		case GUILDS_ID:
			// e.g. guilds/5 with where "objectId = ?" runs with "_id = 5 AND (objectId = ?)", so
			// whereArgs bind only inside the caller's part.
			String _id = uri.getPathSegments().get(1);
			count = db.update(DatabaseHelper.DATABASE_TABLE_GUILDS, values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ _id
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		// The REPLACE conflict rule on objectId also applies to UPDATE, so changing a post's
		// objectId to one another row already has deletes that other row.
		case POSTS:
			count = db.update("posts", values,
					where, whereArgs);
			break;
		case POSTS_ID:
			String postsId = uri.getPathSegments().get(1);
			count = db.update("posts", values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ postsId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case USERS:
			count = db.update("users", values,
					where, whereArgs);
			break;
		case USERS_ID:
			String usersId = uri.getPathSegments().get(1);
			count = db.update("users", values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ usersId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case NOTIFICATIONS:
			count = db.update("notifications", values,
					where, whereArgs);
			break;
		case NOTIFICATIONS_ID:
			String notificationsId = uri.getPathSegments().get(1);
			count = db.update("notifications", values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ notificationsId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case MESSAGES:
			count = db.update("messages", values,
					where, whereArgs);
			break;
		case MESSAGES_ID:
			String messagesId = uri.getPathSegments().get(1);
			count = db.update("messages", values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ messagesId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case DIALOGS:
			count = db.update("dialogs", values,
					where, whereArgs);
			break;
		case DIALOGS_ID:
			String dialogsId = uri.getPathSegments().get(1);
			count = db.update("dialogs", values,
					DatabaseHelper.KEY_ROWID
							+ " = "
							+ dialogsId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify any observers of the change in the data set
		getContext().getContentResolver().notifyChange(uri, null);

		// SQLite's count of changed rows; only the exact URI passed in was notified above.
		return count;
	}

	/**
	 * Owns the schema and the first-run seed data. SQLiteOpenHelper calls onCreate the first time
	 * a missing database file is opened, and onUpgrade when the stored version is lower than
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "GuildBook.db";
		/**
		 * Kept so the seeding thread can read asset files and send change notifications after
		 * onCreate has returned.
		 */
		private Context ctx;
		
		public static final String DATABASE_TABLE_GAMESTWITCH = "gamestwitch";
		/**
		 * sid holds the _id field from the asset JSON. UNIQUE (sid) ON CONFLICT REPLACE lets a
		 * reload of the same game overwrite its row, and NOCASE makes comparisons on name ignore
		 * letter case.
		 */
		private static final String DATABASE_CREATE_TABLE_GAMESTWITCH = "create table gamestwitch" 
			+ " (_id integer primary key autoincrement, sid integer , name text collate nocase, popularity integer ," 
			+ " guildsCount integer , boxL text , boxM text , boxS text , logoL text , logoM text , logoS text , "
			+ " UNIQUE (sid) ON CONFLICT REPLACE" 
			+ ");";
		
		public static final String DATABASE_TABLE_GUILDS = "guilds";
		private static final String DATABASE_CREATE_TABLE_GUILDS = "create table guilds" 
				+ " (_id integer primary key autoincrement, objectId text , name text , access integer , membersCount integer , gameTitle text , platform text , profileImage text , leaderObjectId text , description text , updatedAt integer, qbId text , "
				+ " UNIQUE (objectId) ON CONFLICT REPLACE" 
				+ ");";
		
		public static final String DATABASE_VIEW_GAMES_AND_GUILDS = "gamesAndGuilds";
		/**
		 * count carries guildsCount for games and membersCount for guilds, and imageUrl carries
		 * the large box image or the profile image. UNION drops rows that are identical in all
		 * five columns, but the type literal keeps a game and a guild apart.
		 */
		private static final String DATABASE_CREATE_VIEW_GAMES_AND_GUILDS = "create view gamesAndGuilds"
				+ " as select gamestwitch._id as _id, gamestwitch.name as name, gamestwitch.guildsCount as count, gamestwitch.boxL as imageUrl, "
				+ " 'game' as type "
				+ " from gamestwitch union "
				+ " select guilds._id as _id, guilds.name as name, guilds.membersCount as count, guilds.profileImage as imageUrl, "
				+ " 'guild' as type "
				+ " from guilds";
		
		/**
		 * authorId is the local users._id that query joins on for posts_unblocked, while
		 * authorObjectId is the author's server id.
		 */
		private static final String DATABASE_CREATE_TABLE_POSTS = "create table posts"
				+" (_id integer primary key autoincrement, objectId text , text text , imageUrl text , authorId integer , " +
					"authorObjectId text , authorName text , authorAvatarUrl text , guildObjectId text , guildName text , " +
					"likesCount integer , commentsCount integer , sharesCount integer , createdAt integer , cacheUpdatedAt integer, isBlocked integer, userShared text , shareType text , userWall text , "
				+ " UNIQUE (objectId) ON CONFLICT REPLACE"
				+ ");";
		
		private static final String DATABASE_CREATE_TABLE_USERS = "create table users"
				+" (_id integer primary key autoincrement, objectId text , firstName text , lastName text , email text , " +
					"imageUrl text , timezone text , location text , age integer , gender integer , isFriend integer , " +
					"isBlocked integer , isPublic integer , cacheUpdatedAt integer, qbId integer, "
				+ " UNIQUE (objectId) ON CONFLICT REPLACE"
				+ ");";
		
		/**
		 * Has no UNIQUE constraint, unlike the other tables, so rows are only ever added by
		 * insert.
		 */
		private static final String DATABASE_CREATE_TABLE_NOTIFICATIONS = "create table notifications"
				+" (_id integer primary key autoincrement, dateTime integer , json text , status integer , firstLine integer , type text "
				+ ");";
		
		private static final String DATABASE_CREATE_TABLE_MESSAGES = "create table messages"
				+" (_id integer primary key autoincrement, dateTime integer , dialogId text, messageId text, body text, attachment text, properties text, senderId integer, recipientId integer, type text, "
				+ " UNIQUE (messageId) ON CONFLICT REPLACE"
				+ ");";
		
		/**
		 * Rows are keyed by dialogId for replacement; lastMessageDateSent drives the default
		 * dialog ordering in query.
		 */
		private static final String DATABASE_CREATE_TABLE_DIALOGS = "create table dialogs"
				+" (_id integer primary key autoincrement, dateTime integer , lastMessageDateSent integer ," +
						" hasUnreadMessages integer , dialogId text, name text, imageUrl text, users text, roomJid text, lastMessage text, type text, deleted integer, "
				+ " UNIQUE (dialogId) ON CONFLICT REPLACE"
				+ ");";
		

		// COLUMN NAMES
		public static final String KEY_ROWID = "_id";
		/**
		 * Column-name constants used by the provider and the asset loader; each must match a
		 * column name in the CREATE statements above.
		 */
		public static final String KEY_NAME = "name";
		public static final String KEY_SID = "sid";
		public static final String KEY_POPULARITY = "popularity";
		public static final String KEY_GUILDS_COUNT = "guildsCount";
		public static final String KEY_BOXL = "boxL";
		public static final String KEY_BOXM = "boxM";
		public static final String KEY_BOXS = "boxS";
		public static final String KEY_LOGOL = "logoL";
		public static final String KEY_LOGOM = "logoM";
		public static final String KEY_LOGOS = "logoS";
		
		public static final String KEY_OBJECTID = "objectId";
		public static final String KEY_ACCESS = "access";
		public static final String KEY_MEMBERS_COUNT = "membersCount";
		public static final String KEY_GAMETITLE = "gameTitle";
		public static final String KEY_PLATFORM = "platform";
		public static final String KEY_PROFILE_IMAGE = "profileImage";
		public static final String KEY_LEADER_OBJID = "leaderObjectId";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_QBID = "qbId";
		public static final String KEY_UPDATEDAT = "updatedAt";
		
		public static final String KEY_IMAGE_URL = "imageUrl";
		public static final String KEY_TEXT = "text";
		public static final String KEY_AID = "authorId";
		public static final String KEY_AUTHORID = "authorObjectId";
		public static final String KEY_AUTHORNAME = "authorName";
		public static final String KEY_AUTHORIMAGEURL = "authorAvatarUrl";
		public static final String KEY_GUILDID = "guildObjectId";
		public static final String KEY_GUILDNAME = "guildName";
		public static final String KEY_LIKESCOUNT = "likesCount";
		public static final String KEY_COMMENTSCOUNT = "commentsCount";
		public static final String KEY_SHARESCOUNT = "sharesCount";
		public static final String KEY_CREATEDAT = "createdAt";
		public static final String KEY_CACHEUPDATEDAT = "cacheUpdatedAt";
		public static final String KEY_IS_BLOCKED = "isBlocked";
		public static final String KEY_USER_SHARED_ID = "userShared";
		public static final String KEY_SHARE_TYPE = "shareType";
		public static final String KEY_USER_WALL = "userWall";
		
		public static final String KEY_FIRST_NAME = "firstName";
		public static final String KEY_LAST_NAME = "lastName";
		public static final String KEY_EMAIL = "email";
		public static final String KEY_TIMEZONE = "timezone";
		public static final String KEY_LOCATION = "location";
		public static final String KEY_AGE = "age";
		public static final String KEY_GENDER = "gender";
		public static final String KEY_IS_FRIEND = "isFriend";
		public static final String KEY_IS_PUBLIC = "isPublic";
		
		public static final String KEY_DATETIME = "dateTime";
		public static final String KEY_JSON = "json";
		public static final String KEY_STATUS = "status";
		public static final String KEY_FIRST_LINE = "firstLine";
		public static final String KEY_TYPE = "type";

		DatabaseHelper(Context context) {
			// DATABASE_VERSION is the outer class's constant, so the helper and the provider share
			// one schema version.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase mDb) {
			mDb.execSQL(DATABASE_CREATE_TABLE_GAMESTWITCH);
			mDb.execSQL(DATABASE_CREATE_TABLE_GUILDS);
			mDb.execSQL(DATABASE_CREATE_VIEW_GAMES_AND_GUILDS);
			mDb.execSQL(DATABASE_CREATE_TABLE_POSTS);
			mDb.execSQL(DATABASE_CREATE_TABLE_USERS);
			mDb.execSQL(DATABASE_CREATE_TABLE_NOTIFICATIONS);
			mDb.execSQL(DATABASE_CREATE_TABLE_MESSAGES);
			mDb.execSQL(DATABASE_CREATE_TABLE_DIALOGS);
			Log.d("", "Database was created");
			
			// Seeding starts only after every table exists and runs on its own thread, so onCreate
			// returns while rows are still being inserted. Readers can see an empty games table
			// until the notifications sent at the end of the load make their cursors requery.
			loadGamesFromAssets(mDb);

		}

		@Override
		public void onUpgrade(SQLiteDatabase mDb, int oldVersion, int newVersion) {
			
			// Every table and the view are dropped whatever oldVersion and newVersion are, then
			// onCreate rebuilds and reseeds, so all cached posts, users, messages, dialogs and
			// notifications are discarded.
			mDb.execSQL("DROP TABLE IF EXISTS gamestwitch");
			mDb.execSQL("DROP TABLE IF EXISTS guilds");
			mDb.execSQL("DROP TABLE IF EXISTS posts");
			mDb.execSQL("DROP TABLE IF EXISTS users");
			mDb.execSQL("DROP TABLE IF EXISTS notifications");
			mDb.execSQL("DROP TABLE IF EXISTS messages");
			mDb.execSQL("DROP TABLE IF EXISTS dialogs");
			
			mDb.execSQL("DROP VIEW IF EXISTS gamesAndGuilds");
			onCreate(mDb);
			Log.d("", "Database was updated");
		}
		
		/**
		 * Runs through response0.txt to response10.txt on a new thread, inserting with the same db
		 * handle that onCreate received, and notifies the games and view URIs once after all
		 * eleven files are done.
		 */
		private void loadGamesFromAssets(final SQLiteDatabase db) {
			new Thread(new Runnable() {
		        public void run() {
		           //Populate the games table from the bundled asset files
		        	for (int i = 0;i<11;i++) {
		        		// e.g. i = 0 reads "response0.txt" and i = 10 reads "response10.txt"; a
		        		// missing file is skipped by parseGamesFromAsset's null check.
		        		final String filePath = "response"+i+".txt";
		        		parseGamesFromAsset(db, filePath);	
		        	}
		        	// The notifications are sent only once, after the last file, so observers
		        	// requery a single time instead of once per game.
		        	ctx.getContentResolver().notifyChange(GuildBook.GamesTwitch.CONTENT_URI, null);
		        	ctx.getContentResolver().notifyChange(GuildBook.GamesAndGuilds.CONTENT_URI, null);
		        }
		    }).start();
			
		}
		
		/**
		 * Expects an object whose "top" array holds entries that each contain a "game" object with
		 * name, popularity, _id, and "box" and "logo" objects holding large, medium and small
		 * strings. A null read skips the file. A JSONException in one entry skips only that entry,
		 * while one at the top level abandons the rest of the file.
		 */
		private void parseGamesFromAsset(SQLiteDatabase db, String fileName) {
			String fileData = Utils.readFileFromAssets(ctx, fileName);
			if ( fileData != null) {
				try {
					JSONObject jsonObj = new JSONObject(fileData);
					JSONArray topArray = jsonObj.getJSONArray("top");
					for (int i = 0; i < topArray.length() ; i++) {
						try {
							JSONObject gameObject = topArray.getJSONObject(i);
							JSONObject topObj = gameObject.getJSONObject("game");
							String name = topObj.getString("name");
							int popularity = topObj.getInt("popularity");
							// The JSON _id is stored as sid, not as the local _id, which
							// autoincrement assigns.
							int sid = topObj.getInt("_id");
							
							JSONObject boxObj = topObj.getJSONObject("box");
							String boxL = boxObj.getString("large");
							String boxM = boxObj.getString("medium");
							String boxS = boxObj.getString("small");
							JSONObject logoObj = topObj.getJSONObject("logo");
							String logoL = logoObj.getString("large");
							String logoM = logoObj.getString("medium");
							String logoS = logoObj.getString("small");
							
							// guildsCount is never set here, so seeded games hold NULL until
							// something updates it. Under the default "guildsCount DESC" order
							// those NULL rows sort after every game that has a count.
							ContentValues values = new ContentValues();
							
							values.put(KEY_SID, sid);
							values.put(KEY_NAME, name);
							values.put(KEY_POPULARITY, popularity);

							values.put(KEY_BOXL, boxL);
							values.put(KEY_BOXM, boxM);
							values.put(KEY_BOXS, boxS);
							values.put(KEY_LOGOL, logoL);
							values.put(KEY_LOGOM, logoM);
							values.put(KEY_LOGOS, logoS);
							
							// Inserts directly into the table rather than through the provider, so
							// no per-row notification is sent. An existing sid is replaced through
							// the table's ON CONFLICT REPLACE rule.
							long id = db.insert(DATABASE_TABLE_GAMESTWITCH, KEY_SID, values);
							
							// db.insert returns -1 on failure, so any other id, including a
							// replaced row's new id, counts as inserted.
							if (id > -1) {
								Log.d(TAG, "Inserted game '"+name+"'");
							} else {
								Log.e(TAG, "Could not insert game '"+name+"'");
							}
						} catch (JSONException e) {
							// Only the current entry is lost; the loop continues with the next
							// index.
							Log.e(TAG, "Could not fill games table "+e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					
				} catch (JSONException e) {
					// Reached when the file is not a JSON object or has no "top" array, so no game
					// from this file is inserted.
					Log.e(TAG, "Could not fill games table "+e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}

	}
}
