/*
 * Wraps the app's content provider behind a single process-wide DBManager, the local cache for
 * guilds, games, users, posts, chat dialogs and messages. Query methods return either a
 * CursorLoader, or a Cursor or model object read straight from the ContentResolver. Many loader
 * methods first start ParseService with an UPDATE or GET_FRIENDS intent, so a background refresh
 * runs while the loader reads what is cached now. Several reads only accept rows whose
 * cacheUpdatedAt lies within CACHE_PERIOD of the current time. Users, friends, dialogs and
 * blocking are written as upserts keyed by objectId or dialogId, then a follow-up query returns
 * the stored row id.
 */
package com.belnovo.guildbook.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBMessage;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.Game;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseService;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Obtain it through getInstance; the constructor is private, and every method reads or writes
 * through the ContentResolver of the one stored context.
 */
public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DBManager mManager;
    /**
     * Never null once the constructor returns, although most methods still check it before using
     * it.
     */
    private Context mContext;
    private static final long UPDATE_PERIOD = 5 * 60 * 1000;

    //cache for 1h
    public static final long CACHE_PERIOD = 60 * 60 * 1000;

    private DBManager(Context context) {
        // Fails fast, so the null checks on mContext elsewhere can never see a null after
        // construction.
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        mContext = context;
    }

    /**
     * Only the context given on the first call is stored; contexts passed on later calls are
     * ignored, and the same instance is returned. The first call must pass a non-null context, or
     * the constructor throws.
     */
    public static DBManager getInstance(Context context) {
        if (mManager == null) {
            mManager = new DBManager(context);
        }
        return mManager;
    }

    /**
     * Stores any Saveable in the table named by its getContentUri and returns the row's URI, or
     * null on a null object or a failed insert. Dialogs are upserted by dialogId; every other type
     * is always inserted as a new row.
     */
    public Uri saveDBObject(Saveable object) {
        if(mContext != null && object != null) {
            ContentResolver cr = mContext.getContentResolver();

            Uri uri = null;
            // Only dialogs get the update-then-insert path. Any object whose URI equals
            // Dialogs.CONTENT_URI must be a DBDialog, or the cast below throws ClassCastException.
            if(object.getContentUri().equals(GuildBook.Dialogs.CONTENT_URI)) {
                DBDialog dialog = (DBDialog) object;
                String id = dialog.getDialogId();
                ContentValues values = dialog.getDBValues();
                // A dialog that was soft-deleted (deleted=1, see deleteChatDialogsAndMessages)
                // stays deleted when a fresh copy of it is saved over the old row.
                values.remove("deleted");
                if(!((DBDialog) object).isReadStatusWasSetExplicitly())
                    values.remove("hasUnreadMessages"); //don't overwrite read status
                // dialogId is passed as the LIKE pattern with no % added, so it has to match the
                // whole stored id.
                int updated = cr.update(GuildBook.Dialogs.CONTENT_URI, values, "dialogId LIKE ?", new String[] {id});
                if(updated == 0)
                    uri = cr.insert(object.getContentUri(), object.getDBValues());
                else {
                    // update() returns only a count, so the _id of the matched row is read back to
                    // build the URI the caller gets. If several rows match, the first one the
                    // cursor returns is used.
                    Cursor c = cr.query(GuildBook.Dialogs.CONTENT_URI, new String[] {"_id"}, "dialogId LIKE ?", new String[] {id}, null);
                    if(c != null) {
                        if(c.moveToFirst())
                            uri = ContentUris.withAppendedId(GuildBook.Dialogs.CONTENT_URI, c.getLong(0));
                        c.close();
                    }
                }
            }
            else
                uri = cr.insert(object.getContentUri(), object.getDBValues());

            if(uri != null) {
                // parseId takes the trailing numeric segment of the URI, which is the row _id in
                // both branches above.
                Log.d(TAG, "Saved object with id " + ContentUris.parseId(uri) + " to " + object.getContentUri());
                return uri;
            }
            Log.e(TAG, "Cannot save object to " + object.getContentUri());
        }
        return null;
    }

    /**
     * Overwrites the row at the given URI with every value from message.getDBValues(). Nothing
     * happens when any argument or mContext is null.
     */
    public void updateMessage(Uri uri, DBMessage message) {
        if(mContext != null && uri != null && message != null) {
            ContentResolver cr = mContext.getContentResolver();
            int updated = cr.update(uri, message.getDBValues(), null, null);
            Log.d(TAG, "Messages updated: " + updated);
        }
    }

    /**
     * Returns null for a null or blank query; otherwise a loader over guilds whose name contains
     * every word of the query.
     */
    public CursorLoader getGuildsWithName(String query) {
        CursorLoader loader = null;
        if(query != null && !query.trim().equals("") && mContext != null) {
            // Each word is wrapped in % so it matches anywhere in the name. All words are ANDed.
            // For example, "dark knights" gives args {"%dark%", "%knights%"} and the condition
            // "name LIKE ?  AND name LIKE ? ".
            String[] parts = Utils.removeMultipleSpaces(query).split(" ");
            String condition = "";
            for (int i = 0; i < parts.length; i++) {
                parts[i] = "%" + parts[i].trim() + "%";
                if (i == 0)
                    condition += "name LIKE ? ";
                else
                    condition += " AND name LIKE ? ";
            }
            // Starts the background refresh before the loader is built. The loader shows the
            // current cache and picks up rows the service writes later if the provider notifies on
            // the URI.
            updateDataIfNeededForQuery(GuildBook.Guilds.CONTENT_URI, condition, parts);
            loader = new CursorLoader(mContext, GuildBook.Guilds.CONTENT_URI,
                    GuildBook.Guilds.DEFAULT_PROJECTION,
                    condition,
                    parts, null);
        }
        return loader;
    }

    /**
     * The game name is lowercased but gets no % wildcards, so the pattern has to match the whole
     * stored gameTitle.
     */
    public CursorLoader getGuildsForGame(Game game) {
        if(game != null && mContext != null) {
            updateDataIfNeededForQuery(GuildBook.Guilds.CONTENT_URI,
                    "gameTitle LIKE ? ",
                    new String[]{game.getName().toLowerCase()});
            return new CursorLoader(mContext, GuildBook.Guilds.CONTENT_URI,
                    GuildBook.Guilds.DEFAULT_PROJECTION,
                    "gameTitle LIKE ? ",
                    new String[]{game.getName().toLowerCase()}, null);
        }
        return null;
    }

    /**
     * Same word splitting as getGuildsWithName, plus a final gameTitle argument. For example,
     * words "iron guard" with game "WoW" give args {"%iron%", "%guard%", "wow"}. A null or blank
     * namePart falls back to getGuildsForGame.
     */
    public CursorLoader getGuildsForGameWithTitle(Game game, String namePart) {
        if(game != null && mContext != null) {
            if(namePart != null && !namePart.trim().equals("")) {
                String[] titleParts = Utils.removeMultipleSpaces(namePart).split(" ");
                // One slot per word, plus one extra slot at the end for the game title.
                String[] args = new String[titleParts.length+1];
                String condition = "";
                for (int i = 0; i < titleParts.length; i++) {
                    titleParts[i] = "%" + titleParts[i].trim() + "%";
                    if (i == 0)
                        condition += "name LIKE ? ";
                    else
                        condition += " AND name LIKE ? ";
                    args[i] = titleParts[i];
                }

                // The game title is the last argument because its "?" is appended after all the
                // name clauses.
                args[titleParts.length] = game.getName().toLowerCase();
                condition = condition + " AND gameTitle LIKE ?";

                updateDataIfNeededForQuery(GuildBook.Guilds.CONTENT_URI, condition, args);
                return new CursorLoader(mContext, GuildBook.Guilds.CONTENT_URI,
                        GuildBook.Guilds.DEFAULT_PROJECTION,
                        condition,
                        args, null);
            }
            else { //if the search term is empty
                return getGuildsForGame(game);
            }
        }
        return null;
    }

    /**
     * Synchronous twin of getGuildsForGameWithTitle. It builds the same condition and arguments
     * but queries the ContentResolver directly, sorts by membersCount DESC and starts no refresh.
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor getDataGuildsForGameWithTitle(Game game, String namePart) {
        if(game != null && mContext != null) {
            if(namePart != null && !namePart.trim().equals("")) {
                String[] titleParts = Utils.removeMultipleSpaces(namePart).split(" ");
                String[] args = new String[titleParts.length+1];
                String condition = "";
                for (int i = 0; i < titleParts.length; i++) {
                    titleParts[i] = "%" + titleParts[i].trim() + "%";
                    if (i == 0)
                        condition += "name LIKE ? ";
                    else
                        condition += " AND name LIKE ? ";
                    args[i] = titleParts[i];
                }

                args[titleParts.length] = game.getName().toLowerCase();
                condition = condition + " AND gameTitle LIKE ?";

                ContentResolver cr = mContext.getContentResolver();
                return cr.query(GuildBook.Guilds.CONTENT_URI,
                        GuildBook.Guilds.DEFAULT_PROJECTION, condition, args, "membersCount DESC");
            }
            else { //if the search term is empty
                return getDataGuildsForGame(game);
            }
        }
        return null;
    }

    /**
     * Synchronous, with no refresh: guilds whose gameTitle matches the lowercased game name,
     * largest first. Returns null without a game or context. The caller closes the cursor.
     */
    public Cursor getDataGuildsForGame(Game game) {
        if(game != null && mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            return cr.query(GuildBook.Guilds.CONTENT_URI,
                    GuildBook.Guilds.DEFAULT_PROJECTION,
                    "gameTitle LIKE ? ",
                    new String[]{game.getName().toLowerCase()},
                    "membersCount DESC");
        }
        return null;
    }

    /**
     * Reads the GamesAndGuilds view, sorted by count DESC. skip and limit only reach the refresh
     * service when the search term is empty. With a term, they are not used at all.
     */
    public CursorLoader getGamesAndGuildsWithNameLike(String namePart, int skip, int limit) {
        if(mContext == null)
            return null;

        CursorLoader loader;
        if(namePart != null && !namePart.trim().equals("")) {
            // Trimmed before splitting, so leading or trailing spaces produce no empty "%%" word.
            String[] titleParts = Utils.removeMultipleSpaces(namePart.trim()).split(" ");
            String condition1 = "";
            String condition2 = "";
            // Each word fills two conditions with the same placeholders. condition1 filters the
            // view by name for the loader, and condition2 (by gameTitle) is passed to the refresh
            // call. Both reuse titleParts as their arguments.
            for (int i = 0; i < titleParts.length; i++) {
                titleParts[i] = "%" + titleParts[i].trim() + "%";
                if (i == 0)
                    condition1 = condition1 + "name LIKE ? ";
                else
                    condition1 = condition1 + " AND name LIKE ? ";

                if (i == 0)
                    condition2 = condition2 + "gameTitle LIKE ? ";
                else
                    condition2 = condition2 + " AND gameTitle LIKE ? ";
            }

            updateDataIfNeededForQuery(GuildBook.Guilds.CONTENT_URI, condition2, titleParts);
            loader = new CursorLoader(mContext, GuildBook.GamesAndGuilds.CONTENT_URI,
                    GuildBook.GamesAndGuilds.DEFAULT_PROJECTION,
                    condition1,
                    titleParts, "count DESC");
        }
        else { //if the search term is empty
            // With no term, a paged refresh of the guilds table is requested, and the loader
            // returns the whole view unfiltered.
            updateDataIfNeeded(GuildBook.Guilds.CONTENT_URI, skip, limit);
            loader = new CursorLoader(mContext, GuildBook.GamesAndGuilds.CONTENT_URI,
                    GuildBook.GamesAndGuilds.DEFAULT_PROJECTION,
                    null,
                    null, "count DESC");
        }

        return loader;
    }

    /**
     * Starts ParseService with the UPDATE action. Only the content URI is put in the intent; query
     * and args are not put in it.
     */
    private void updateDataIfNeededForQuery(Uri contentUri, String query, String[] args) {
        Intent intent = new Intent(mContext, ParseService.class);
        intent.setAction("com.belnovo.guildbook.web.action.UPDATE");
        intent.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", contentUri.toString());
        mContext.startService(intent);
    }

    /**
     * Same UPDATE intent as above, with the page bounds added as SKIP and LIMIT extras.
     */
    private void updateDataIfNeeded(Uri contentUri, int skip, int limit) {
        Intent intent = new Intent(mContext, ParseService.class);
        intent.setAction("com.belnovo.guildbook.web.action.UPDATE");
        intent.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", contentUri.toString());
        intent.putExtra("com.belnovo.guildbook.web.extra.SKIP", skip);
        intent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", limit);
        mContext.startService(intent);
    }

    /**
     * Sends all rows in one bulkInsert call. The count of inserted rows is discarded.
     */
    public void insertValues(Uri contentUri, ContentValues[] values) {
        if(mContext != null && contentUri != null && values != null) {
            ContentResolver cr = mContext.getContentResolver();
            cr.bulkInsert(contentUri, values);
        }
    }

    /**
     * Returns the new row's _id, or -1 when an argument is null or the provider returns no URI.
     */
    public long insertValue(Uri contentUri, ContentValues values) {
        if(mContext != null && contentUri != null && values != null) {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = cr.insert(contentUri, values);
            if(uri != null)
                return ContentUris.parseId(uri);
        }
        return -1;
    }

    /**
     * Upserts a user row keyed by objectId and returns its _id. Returns -1 when values are null,
     * objectId is missing or empty, or no row can be read back after an update. This method calls
     * mContext without a null check, so it needs the context set by getInstance.
     */
    public long insertOrUpdateUser(ContentValues values) {
        ContentResolver cr = mContext.getContentResolver();

        if(cr != null && values != null) {
            String objectId = values.getAsString("objectId");
            if(objectId != null && !objectId.equals("")) {

                // Try the update first. A count of 0 means no cached user has this objectId yet.
                int updated = cr.update(GuildBook.Users.CONTENT_URI, values, "objectId=?", new String[] {objectId});

                if(updated == 0) {
                    Uri uri = cr.insert(GuildBook.Users.CONTENT_URI, values);
                    long id = ContentUris.parseId(uri);
                    return id;
                }

                long id = -1;
                // After an update, the provider returns only a count, so the _id is looked up with
                // the same objectId filter.
                Cursor c = cr.query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION, "objectId=?", new String[] {objectId}, null);
                if(c != null) {
                    if(c.moveToFirst())
                        id = c.getLong(c.getColumnIndex("_id"));
                    c.close();
                }

                return id;
            }
        }
        return -1;
    }

    /**
     * Copies the user's current full name and avatar URL into every cached post they wrote. The
     * copy runs on an AsyncTask, so this returns at once, before the rows change.
     */
    public void updatePostsAuthorInfoForUser(final ParseUser user) {
        AsyncTask<Void, Void, Void> postsUpdater = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if(mContext != null && user != null) {
                    ContentResolver cr = mContext.getContentResolver();
                    String name = FormatUtils.getFullName(user);
                    String url = null;
                    ParseFile file = user.getParseFile("avatar");
                    if(file != null) {
                        url = file.getUrl();
                    }

                    ContentValues values = new ContentValues();
                    values.put("authorName", name);
                    // A user with no avatar file gets "" stored instead of null.
                    values.put("authorAvatarUrl", url == null ? "" : url);

                    // Posts are matched by authorObjectId, so only posts cached with this user's
                    // objectId change.
                    int updated = cr.update(GuildBook.Posts.CONTENT_URI,
                            values,
                            "authorObjectId=?",
                            new String[] {user.getObjectId()});
                    Log.d(TAG, "Updated author info for " + updated + " posts");
                }
                return null;
            }
        };

        postsUpdater.execute();
    }

    /**
     * Reads one game by row id and returns null when id is negative or no row exists. The id is
     * appended to CONTENT_ID_URI_BASE as a path segment.
     */
    public Game getGameById(long id) {
        Game result = null;
        if(mContext != null && id > -1) {
            ContentResolver cr = mContext.getContentResolver();

            Uri uri = Uri.withAppendedPath(GuildBook.GamesTwitch.CONTENT_ID_URI_BASE, ""+id);
            Cursor c = cr.query(uri, GuildBook.GamesTwitch.DEFAULT_PROJECTION, null, null, null);

            if(c != null) {
                if(c.moveToFirst()) {
                    result = new Game(c);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Same lookup as getGameById, for the guilds table.
     */
    public DBGuild getGuildById(long id) {
        DBGuild result = null;
        if(mContext != null && id > -1) {
            ContentResolver cr = mContext.getContentResolver();

            Uri uri = Uri.withAppendedPath(GuildBook.Guilds.CONTENT_ID_URI_BASE, ""+id);
            Cursor c = cr.query(uri, GuildBook.Guilds.DEFAULT_PROJECTION, null, null, null);

            if(c != null) {
                if(c.moveToFirst()) {
                    result = new DBGuild(c);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Loader for posts the user wrote or posts on their wall, newest first. It also asks
     * ParseService to refresh all posts for that user (SKIP 0, LIMIT -1).
     */
    public CursorLoader getPostsForUserWall(ParseUser user) {
        CursorLoader loader = null;
        if(mContext != null && user != null) {
            Intent intent = new Intent(mContext, ParseService.class);
            intent.setAction("com.belnovo.guildbook.web.action.UPDATE");
            intent.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", GuildBook.Posts.CONTENT_URI.toString());
            intent.putExtra("com.belnovo.guildbook.web.extra.SKIP", 0);
            intent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", -1);
            intent.putExtra("extraUser", user.getObjectId());
            mContext.startService(intent);

            // Worked example: at now = 10,000,000 ms the cutoff is 6,400,000, so posts cached more
            // than an hour ago are hidden until the refresh rewrites them.
            long lastCachedTime = System.currentTimeMillis() - CACHE_PERIOD;
            loader = new CursorLoader(mContext,
                    GuildBook.Posts.CONTENT_URI,
                    GuildBook.Posts.DEFAULT_PROJECTION,
                    "(authorObjectId =? OR userWall =? ) AND cacheUpdatedAt >= ?",
                    new String[] {user.getObjectId(), user.getObjectId(), String.valueOf(lastCachedTime)},
                    "createdAt DESC");
        }
        return loader;
    }

    /**
     * Same refresh-then-load pattern for one guild. The guild object itself goes in the extraGuild
     * intent extra, and the loader reads CONTENT_URI_UNBLOCKED with columns qualified by the
     * "posts." prefix.
     */
    public CursorLoader getPostsForGuild(ParseUser user, DBGuild guild) {
        CursorLoader loader = null;
        if(mContext != null && guild != null && user != null) {
            Intent intent = new Intent(mContext, ParseService.class);
            intent.setAction("com.belnovo.guildbook.web.action.UPDATE");
            intent.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", GuildBook.Posts.CONTENT_URI.toString());
            intent.putExtra("com.belnovo.guildbook.web.extra.SKIP", 0);
            intent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", -1);
            intent.putExtra("extraGuild", guild);
            mContext.startService(intent);

            long lastCachedTime = System.currentTimeMillis() - CACHE_PERIOD;
            loader = new CursorLoader(mContext,
                    GuildBook.Posts.CONTENT_URI_UNBLOCKED,
                    GuildBook.Posts.DEFAULT_PROJECTION,
                    "posts.guildObjectId=? " +
                            "AND posts.cacheUpdatedAt >= ? " +
                            "AND  (posts.userWall IS NULL OR " +
                            "posts.userWall = '' )",
                    new String[] {guild.getObjectId(), String.valueOf(lastCachedTime)},
                    "posts.createdAt DESC");
        }
        return loader;
    }

    /**
     * Wipes the per-account cache: users, posts, notifications, messages and dialogs are deleted
     * outright. Guild and game rows are left untouched.
     */
    public void deleteAllUserData()
    {
        if(mContext != null)
        {
            ContentResolver cr = mContext.getContentResolver();

            int deleted = cr.delete(GuildBook.Users.CONTENT_URI, null, null);
            Log.d(TAG, "Deleted cached "+deleted+" users");

            deleted = cr.delete(GuildBook.Posts.CONTENT_URI, null, null);
            Log.d(TAG, "Deleted cached "+deleted+" posts");

            deleted = cr.delete(GuildBook.Notifications.CONTENT_URI, null, null);
            Log.d(TAG, "Deleted "+deleted+" notifications");

            deleted = cr.delete(GuildBook.Messages.CONTENT_URI, null, null);
            Log.d(TAG, "Deleted "+deleted+" messages");

            deleted = cr.delete(GuildBook.Dialogs.CONTENT_URI, null, null);
            Log.d(TAG, "Deleted "+deleted+" dialogs");
        }
    }

    /**
     * Loader for cached friends, sorted by first name, after starting a GET_FRIENDS refresh for
     * the user. Returns null for a null user. mContext is not checked here.
     */
    public CursorLoader getFriendsForUser(ParseUser user, String query) {
        CursorLoader loader = null;
        if(user != null) {
            Intent intent = new Intent(mContext, ParseService.class);
            intent.setAction("com.belnovo.guildbook.web.action.GET_FRIENDS");
            intent.putExtra("com.belnovo.guildbook.web.extra.SKIP", 0);
            intent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", -1);
            intent.putExtra("extraUser", user.getObjectId());
            Log.d("friends_list", "getFriendsForUser in dbmanager via action GET FRIENDS");

            mContext.startService(intent);

            long lastCachedTime = System.currentTimeMillis() - CACHE_PERIOD;
            // An empty query skips the name filter. A non-empty query requires every word to
            // appear in either the first or the last name.
            if(query != null && !query.equals("")) {
                String[] parts = Utils.removeMultipleSpaces(query).split(" ");
                // Two slots per word (firstName and lastName) plus one for the cache cutoff. For
                // example, "ann lee" gives args {"%ann%", "%ann%", "%lee%", "%lee%", cutoff}.
                String[] args = new String[parts.length * 2 + 1];
                String condition = "";
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = "%" + parts[i].trim() + "%";

                    if (i == 0)
                        condition = condition + "(firstName LIKE ?  OR lastName LIKE ?) ";
                    else
                        condition = condition + " AND (firstName LIKE ?  OR lastName LIKE ?) ";

                    args[i * 2] = parts[i];
                    args[i * 2 + 1] = parts[i];
                }
                // The cutoff goes last because its placeholder follows all the name clauses in the
                // final selection string.
                args[args.length - 1] = String.valueOf(lastCachedTime);

                loader = new CursorLoader(mContext, GuildBook.Users.CONTENT_URI,
                        GuildBook.Users.DEFAULT_PROJECTION,
                        "isFriend=1 AND "
                                + condition + " AND "
                                + "cacheUpdatedAt >= ? AND "
                                + "isBlocked=0",
                        args,
                        "firstName ASC");

            } else {
                loader = new CursorLoader(mContext, GuildBook.Users.CONTENT_URI,
                        GuildBook.Users.DEFAULT_PROJECTION,
                        "isFriend=1 AND "
                                + "cacheUpdatedAt >= ? AND "
                                + "isBlocked=0",
                        new String[]{String.valueOf(lastCachedTime)},
                        "firstName ASC");
            }

        }
        return loader;
    }

    /**
     * Looks up a user by row _id with a null projection, so every column is read. Any id is
     * accepted, including negative ones, and no match returns null.
     */
    public DBUser getUserById(long id) {
        DBUser user = null;
        if(mContext != null) {
            Uri uri = Uri.withAppendedPath(GuildBook.Users.CONTENT_ID_URI_BASE, ""+id);

            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);

            if(c != null) {
                if(c.moveToFirst()) {
                    user = new DBUser(c);
                }
                c.close();
            }
        }
        return user;
    }

    /**
     * First cached user whose qbId equals the given number, or null.
     */
    public DBUser findUserByQBId(int qbId) {
        DBUser user = null;
        if(mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(
                    GuildBook.Users.CONTENT_URI,
                    GuildBook.Users.DEFAULT_PROJECTION,
                    "qbId=?",
                    new String[] {String.valueOf(qbId)},
                    null);

            if(c != null) {
                if(c.moveToFirst()) {
                    user = new DBUser(c);
                }
                c.close();
            }
        }
        return user;
    }

    /**
     * First cached user with this objectId, or null.
     */
    public DBUser getUserByObjectId(String id) {
        DBUser user = null;
        if(mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(
                    GuildBook.Users.CONTENT_URI,
                    GuildBook.Users.DEFAULT_PROJECTION,
                    "objectId=?",
                    new String[] {id},
                    null);
            if(c != null) {
                if(c.moveToFirst())
                    user = new DBUser(c);
                c.close();
            }
        }
        return user;
    }

    /**
     * Upserts the ParseUser's fields by objectId and returns the stored row as a DBUser. Returns
     * null when user or context is null, or objectId is empty.
     */
    public DBUser getUser(ParseUser user) {
        DBUser result = null;
        if(user != null) {
            ContentValues values = Utils.getCVForUser(user);
            // Keep the stored friend and block flags, so refreshing a profile never adds or removes
            // a friend or unmutes a user.
            values.remove("isFriend"); // do not change user status
            values.remove("isBlocked");

            if(mContext != null) {
                ContentResolver cr = mContext.getContentResolver();

                String objectId = values.getAsString("objectId");
                if(objectId != null && !objectId.equals("")) {

                    int updated = cr.update(GuildBook.Users.CONTENT_URI, values, "objectId=?", new String[] {objectId});
                    if(updated == 0) {
                        // A brand-new row is read back through getUserById, so the result holds
                        // whatever defaults the provider filled in for the removed flags.
                        Uri uri = cr.insert(GuildBook.Users.CONTENT_URI, values);
                        long id = ContentUris.parseId(uri);
                        result = getUserById(id);
                    }
                    else {
                        Cursor c = cr.query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION, "objectId=?", new String[] {objectId}, null);
                        if(c != null) {
                            if(c.moveToFirst())
                                result = new DBUser(c);
                            c.close();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes the user back by _id when getId() is at least 0, or inserts a new row otherwise. _id
     * is removed from the values so the update never tries to rewrite the key.
     */
    public void saveDBUser(DBUser user) {
        if(user != null && mContext != null) {
            ContentValues values = user.getDBValues();
            values.remove("_id");

            ContentResolver cr = mContext.getContentResolver();
            if(user.getId() > -1) {
                Uri uri = Uri.withAppendedPath(GuildBook.Users.CONTENT_ID_URI_BASE, ""+user.getId());
                cr.update(uri, values, null, null);
            }
            else {
                cr.insert(GuildBook.Users.CONTENT_URI, values);
            }
        }
    }

    /**
     * Same update-or-insert rule as saveDBUser, for posts.
     */
    public void savePost(DBPost post) {
        if(post != null && mContext != null) {
            ContentValues values = post.getDBValues();
            long id = post.getId();
            values.remove("_id");

            ContentResolver cr = mContext.getContentResolver();
            if(id > -1) {
                Uri uri = Uri.withAppendedPath(GuildBook.Posts.CONTENT_ID_URI_BASE, ""+id);
                cr.update(uri, values, null, null);
            }
            else {
                cr.insert(GuildBook.Posts.CONTENT_URI, values);
            }
        }
    }

    /**
     * Blocks a user across the cache: the user row and all their posts get isBlocked=1, and, if
     * the user has a positive qbid, each private dialog that contains it is marked deleted.
     */
    public void setUserBlocked(ParseUser user) {
        if(mContext != null && user != null) {
            ContentValues values = new ContentValues();
            values.put("isBlocked", 1);

            ContentResolver cr = mContext.getContentResolver();

            cr.update(GuildBook.Users.CONTENT_URI,
                    values,
                    "objectId=?",
                    new String[]{user.getObjectId()});

            values = new ContentValues();
            values.put("isBlocked", 1);
            cr.update(GuildBook.Posts.CONTENT_URI,
                    values,
                    "authorObjectId=?",
                    new String[] {user.getObjectId()});

            if(user.containsKey("qbid")) {
                int qbid = user.getInt("qbid");

                if(qbid > 0) {
                    values = new ContentValues();
                    values.put("deleted", 1);
                    // Dialog users are stored as "a, b". For example, qbid 42 matches "42, 7"
                    // through "42, %" and "7, 42" through "%, 42". Because of the ", " separator,
                    // "420, 7" and "7, 142" do not match.
                    cr.update(
                            GuildBook.Dialogs.CONTENT_URI,
                            values,
                            "type=? AND (users LIKE ? OR users LIKE ?)",
                            new String[] {"private", qbid+", %", "%, "+qbid});
                }
            }
        }
    }

    /**
     * Variant for a cached DBUser. The user's own row is saved through saveDBUser, while posts are
     * matched by authorObjectId when objectId is known, otherwise by local authorId when the row
     * has an id.
     */
    public void setUserBlocked(DBUser user) {
        if(mContext != null && user != null) {
            user.setIsBlocked(1);
            saveDBUser(user);
            if(user.getObjectId() != null) {
                ContentResolver cr = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("isBlocked", 1);
                cr.update(GuildBook.Posts.CONTENT_URI,
                        values,
                        "authorObjectId=?",
                        new String[]{user.getObjectId()});

                // The qbId is cast to int so the LIKE patterns are built the same way as in the
                // ParseUser variant.
                int qbid = (int) user.getQbId();
                if (qbid > 0) {
                    values = new ContentValues();
                    values.put("deleted", 1);
                    cr.update(
                            GuildBook.Dialogs.CONTENT_URI,
                            values,
                            "type=? AND (users LIKE ? OR users LIKE ?)",
                            new String[]{"private", qbid + ", %", "%, " + qbid});
                }
            } else if(user.getId() > -1){
                ContentResolver cr = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("isBlocked", 1);
                cr.update(GuildBook.Posts.CONTENT_URI,
                        values,
                        "authorId=?",
                        new String[] {""+user.getId()});
            }
        }
    }

    /**
     * "Deletes" friends by clearing the isFriend flag. The user rows stay cached, and the logged
     * number is the count of rows updated.
     */
    public void deleteAllFriendsFromCache() {
        if(mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("isFriend", 0);
            int deleted = cr.update(GuildBook.Users.CONTENT_URI,
                    values,
                    "isFriend=1",
                    null);
            Log.d(TAG, "Deleted all friends from cache: " + deleted);
        }
    }

    /**
     * Syncs the friend list from prepared values: each entry is upserted by objectId, and any
     * cached friend not in the new list gets isFriend=0. The values are written as given, so each
     * entry must set isFriend itself. An empty array unfriends everyone.
     */
    public void updateFriends(ContentValues[] friends) {
        if(friends != null && mContext != null) {
            ContentResolver cr = mContext.getContentResolver();

            // objectIds seen in this batch. Duplicates in the input collapse here, and later
            // entries overwrite earlier ones in the table.
            HashSet<String> currentFriendsIds = new HashSet<>();
            for(ContentValues friend : friends) {
                String objectId = friend.getAsString("objectId");
                int updated = cr.update(GuildBook.Users.CONTENT_URI, friend,
                        "objectId=?",
                        new String[] {objectId});
                if(updated == 0)
                    cr.insert(GuildBook.Users.CONTENT_URI, friend);
                currentFriendsIds.add(objectId);
            }

            // Row ids are collected first and updated only after the cursor is closed, so the scan
            // never runs over rows being changed.
            ArrayList<Long> friendsToUnfriend = new ArrayList<>();
            Cursor c = cr.query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION,
                    "isFriend=1", null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        DBUser user = new DBUser(c);
                        if(!currentFriendsIds.contains(user.getObjectId()))
                            friendsToUnfriend.add(user.getId());
                    } while(c.moveToNext());
                }
                c.close();;
            }

            for(long id : friendsToUnfriend) {
                ContentValues v = new ContentValues();
                v.put("isFriend", 0);
                Uri uri = Uri.withAppendedPath(GuildBook.Users.CONTENT_ID_URI_BASE, ""+id);
                cr.update(uri, v, null, null);
            }
        }
    }

    /**
     * Same sync as the ContentValues overload, but built from ParseUser objects. Here isFriend=1
     * is set explicitly on every upserted row.
     */
    public void updateFriends(List<ParseUser> friends) {
        if(friends != null && mContext != null) {
            ContentResolver cr = mContext.getContentResolver();

            HashSet<String> currentFriendsIds = new HashSet<>();
            for(ParseUser friend : friends) {
                ContentValues values = Utils.getCVForUser(friend);
                values.put("isFriend", 1);

                int updated = cr.update(GuildBook.Users.CONTENT_URI, values,
                        "objectId=?",
                        new String[] {friend.getObjectId()});
                if(updated == 0)
                    cr.insert(GuildBook.Users.CONTENT_URI, values);

                currentFriendsIds.add(friend.getObjectId());
            }

            ArrayList<Long> friendsIdsToUnfriend = new ArrayList<>();
            Cursor c = cr.query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION,
                    "isFriend=1", null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        DBUser user = new DBUser(c);
                        if(!currentFriendsIds.contains(user.getObjectId()))
                            friendsIdsToUnfriend.add(user.getId());
                    } while(c.moveToNext());
                }
                c.close();;
            }

            for(long id : friendsIdsToUnfriend) {
                ContentValues values = new ContentValues();
                values.put("isFriend", 0);
                Uri uri = Uri.withAppendedPath(GuildBook.Users.CONTENT_ID_URI_BASE, "" + id);
                cr.update(uri, values, null, null);
            }
        }
    }

    /**
     * Always inserts a new guild row and returns it read back through getGuildById. It does not
     * check for an existing row with the same objectId. updatedAt is the local save time, not a
     * server time.
     */
    public DBGuild saveGuild(ParseGuild guild) {
        if(mContext != null && guild != null) {
            ContentValues values = new ContentValues();
            values.put("objectId", guild.getObjectId());
            values.put("description", guild.getDescription());

            // profileImage is only put when the guild has one, so the column is left to the
            // provider default otherwise.
            if(guild.getProfileImage() != null)
                values.put("profileImage", guild.getProfileImage().getUrl());

            values.put("gameTitle", guild.getGameTitle());
            values.put("updatedAt", System.currentTimeMillis());
            values.put("access", guild.getAccess());
            values.put("name", guild.getName());
            values.put("platform", guild.getPlatform());
            values.put("membersCount", guild.membersCount);

            ContentResolver cr = mContext.getContentResolver();
            Uri uri = cr.insert(GuildBook.Guilds.CONTENT_URI, values);

            long id = ContentUris.parseId(uri);

            return getGuildById(id);
        }
        return null;
    }

    /**
     * Returns cached games whose name is in the list, sorted by name. Names with no match are
     * simply missing, and a null or empty list returns an empty list, never null.
     */
    public ArrayList<Game> getGamesByNames(ArrayList<String> names) {
        ArrayList<Game> result = new ArrayList<>();
        if(names != null && names.size() > 0
                && this.mContext != null) {

            String condition = "";
            ContentResolver cr = this.mContext.getContentResolver();

            String[] args = new String[names.size()];
            int i = 0;
            // Builds one placeholder per name. For example, ["Dota 2", "Halo"] gives "name IN
            // (?,?)" with args {"dota 2", "halo"}. Lowercasing assumes stored names are lowercase,
            // since IN compares exactly.
            for(String name : names) {
                if(i == 0)
                    condition = condition  + "?";
                else
                    condition = condition + ",?";
                args[i] = name.toLowerCase();
                i++;
            }

            Cursor c = cr.query(GuildBook.GamesTwitch.CONTENT_URI,
                    GuildBook.GamesTwitch.DEFAULT_PROJECTION,
                    "name IN ("+condition+")",
                    args,
                    "name ASC");

            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        Game g = new Game(c);
                        result.add(g);
                    } while(c.moveToNext());
                }
                c.close();
            }

        }
        return result;
    }

    /**
     * Exact dialogId match. If several rows share the id, the one with the latest
     * lastMessageDateSent is returned.
     */
    public DBDialog getDialogById(String dialogId) {
        DBDialog result = null;

        if(this.mContext != null) {
            ContentResolver cr = this.mContext.getContentResolver();

            Cursor c = cr.query(GuildBook.Dialogs.CONTENT_URI,
                    GuildBook.Dialogs.DEFAULT_PROJECTION,
                    "dialogId=?",
                    new String[] {dialogId},
                    "lastMessageDateSent DESC");

            if(c != null) {
                if(c.moveToFirst()) {
                    result = new DBDialog(c);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Finds the newest private dialog between two users, matching both orders of the pair. For
     * example, u1=3 and u2=8 search for "3, 8" and "8, 3" with no wildcards, so only two-member
     * lists match.
     */
    public DBDialog findPrivateDialogWithOccupants(long u1, long u2) {
        DBDialog result = null;
        if(mContext != null) {
            ContentResolver cr = mContext.getContentResolver();

            Log.d(TAG, "Search for users: ["+u1+", "+u2+"; "+u2+", "+u1+"]");
            // one-to-one dialogs are stored like "0, 1", "1, 0"
            Cursor c = cr.query(
                    GuildBook.Dialogs.CONTENT_URI,
                    GuildBook.Dialogs.DEFAULT_PROJECTION,
                    "(users LIKE ? OR users LIKE ?)  AND type LIKE ?",
                    new String[] {u1+ ", "+u2, u2+", "+u1, "private"},
                    "lastMessageDateSent DESC");

            if(c != null) {
                if(c.moveToFirst()) {
                    result = new DBDialog(c);
                    Log.d(TAG, "Found private dialog: " + result.getName());
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * On a background AsyncTask, for each dialog id: deletes attachment files from disk, deletes
     * the message rows, then marks the dialog deleted=1 instead of removing it. Returns before any
     * of this has run.
     */
    public void deleteChatDialogsAndMessages(final HashSet<String> ids) {

        AsyncTask<Void, Void, Void> postsUpdater = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if(mContext != null && ids != null) {
                    ContentResolver cr = mContext.getContentResolver();

                    for(String id : ids) {
                        // Attachment paths are read from the message rows, so the files must be
                        // removed before the rows are deleted. A file that cannot be deleted is
                        // only logged.
                        Cursor c = cr.query(GuildBook.Messages.CONTENT_URI, GuildBook.Messages.DEFAULT_PROJECTION,
                                "dialogId LIKE ?", new String[] {id}, null);
                        if(c != null) {
                            if(c.moveToFirst()) {
                                do {
                                    DBMessage msg = new DBMessage(c);
                                    if(msg.hasAttachment()) {
                                        File f = new File(msg.getAttachment());
                                        boolean deleted = f.delete();
                                        if(deleted)
                                            Log.d(TAG, "Deleted file "+f.getPath());
                                        else
                                            Log.e(TAG, "Cannot delete file "+f.getPath());
                                    }
                                } while(c.moveToNext());
                            }
                            c.close();
                        }

                        int deletedMessages = cr.delete(GuildBook.Messages.CONTENT_URI,
                                "dialogId LIKE ?",
                                new String[] {id});
                        Log.d(TAG, "Deleted "+deletedMessages+" messages for dialog "+id);

                        // Soft delete: the dialog row remains, and saveDBObject keeps the flag
                        // because it strips "deleted" when updating.
                        ContentValues values = new ContentValues();
                        values.put("deleted", 1);
                        int deletedDialogs = cr.update(
                                GuildBook.Dialogs.CONTENT_URI,
                                values,
                                "dialogId LIKE ?",
                                new String[] {id});
                        Log.d(TAG, "Deleted "+deletedDialogs+" dialogs with dialog id = "+id);
                    }
                }
                return null;
            }
        };

        postsUpdater.execute();
    }

    /**
     * Newest message of the dialog by dateTime, or null when the dialog has no cached messages.
     */
    public DBMessage getLastMessageForDialog(DBDialog dialog) {
        DBMessage msg = null;
        if(mContext != null && dialog != null) {
            ContentResolver cr = mContext.getContentResolver();

            Cursor cur = cr.query(GuildBook.Messages.CONTENT_URI, GuildBook.Messages.DEFAULT_PROJECTION,
                    "dialogId=?", new String[] {dialog.getDialogId()},
                    "dateTime DESC");

            if(cur != null) {
                if(cur.moveToFirst())
                    msg = new DBMessage(cur);
                cur.close();
            }
        }
        return msg;
    }

    /**
     * On a background task, deletes all messages and the dialog row itself for the given dialog
     * id. Unlike deleteChatDialogsAndMessages, it removes rows outright and leaves attachment
     * files alone.
     */
    public void deleteGuildChatData(final String qbId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if(mContext != null && qbId != null) {
                    ContentResolver cr = mContext.getContentResolver();
                    int deleted = cr.delete(GuildBook.Messages.CONTENT_URI, "dialogId=?", new String[] {qbId});
                    Log.d(TAG, "Deleted chat messages: "+deleted);

                    deleted = cr.delete(GuildBook.Dialogs.CONTENT_URI, "dialogId=?", new String[] {qbId});
                    Log.d(TAG, "Deleted chat dialogs: "+deleted);
                }
                return null;
            }
        };

        task.execute();
    }

    /**
     * Returns the first guild with this objectId, or null when the id or context is null, the
     * query fails, or nothing matches.
     */
    public DBGuild findGuildByObjectId(String guildId) {
        if(guildId != null && mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(GuildBook.Guilds.CONTENT_URI, GuildBook.Guilds.DEFAULT_PROJECTION,
                    "objectId=?", new String[] {guildId}, null);
            if(c != null) {
                DBGuild guild = null;
                if(c.moveToFirst()) {
                    guild = new DBGuild(c);
                }
                c.close();

                return guild;
            }
        }
        return null;
    }

    /**
     * Contract for saveDBObject: getContentUri picks the table, and it must be Dialogs.CONTENT_URI
     * only for DBDialog objects. getDBValues supplies the column values for the write.
     */
    public interface Saveable {
        Uri getContentUri();

        ContentValues getDBValues();
    }
}
