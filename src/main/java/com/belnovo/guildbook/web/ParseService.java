/*
 * Runs on the IntentService worker thread and turns each incoming intent's action into one Parse
 * backend job. Read jobs (update and friends) call blocking client methods, convert the results to
 * ContentValues and write them to the local database through DBManager. Write jobs (new post,
 * join, join request) start Parse background saves and return at once. Their results arrive later
 * through the static NewPostCallback and JoinGuildCallback fields and, for posts, an Otto
 * GuildPostUploadedEvent on the main bus. The static isFetchingFriends flag is shared with
 * callers, and image uploads from both post paths update the same notification id 321.
 */
package com.belnovo.guildbook.web;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ottoevents.GuildPostUploadedEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.otto.Bus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ParseService extends IntentService {
    private static final String TAG = ParseService.class.getSimpleName();

    /**
     * onHandleIntent compares the intent action against these strings; an action not listed here
     * does nothing.
     */
    public static final String ACTION_UPDATE = "com.belnovo.guildbook.web.action.UPDATE";
    public static final String ACTION_NEW_POST = "com.belnovo.guildbook.web.action.NEW_POST";
    public static final String ACTION_JOIN_GUILD_REQUEST = "com.belnovo.guildbook.web.action.JOIN_GUILD_REQUEST";
    public static final String ACTION_JOIN_GUILD = "com.belnovo.guildbook.web.action.JOIN_GUILD";
    public static final String ACTION_GET_FRIENDS = "com.belnovo.guildbook.web.action.GET_FRIENDS";

    /**
     * Holds a content URI in string form and is compared against GuildBook Guilds, Posts and Users
     * CONTENT_URI.toString(); only those three values cause a load. The update path reads its
     * guild and user scope from the literal keys "extraGuild" and "extraUser", not from
     * EXTRA_GUILD.
     */
    public static final String EXTRA_UPDATE_URI = "com.belnovo.guildbook.web.extra.UPDATE_URI";
    public static final String EXTRA_POST = "com.belnovo.guildbook.web.extra.POST";
    public static final String EXTRA_GUILD = "com.belnovo.guildbook.web.extra.GUILD";
    /**
     * Paging for ACTION_UPDATE: skip is read with a default of 0 and limit with a default of -1,
     * and both are passed unchanged to the query or client call.
     */
    public static final String EXTRA_SKIP = "com.belnovo.guildbook.web.extra.SKIP";
    public static final String EXTRA_LIMIT = "com.belnovo.guildbook.web.extra.LIMIT";

    /**
     * Static, so a single listener is shared by every instance of the service and must be set
     * before a post is sent; it receives true after the post object saves and false when the image
     * upload or the post save fails. A null field means results are only logged.
     */
    public static NewPostCallback mNewPostCallback;

    /**
     * onJoinGuild reports ACTION_JOIN_GUILD results and onAskJoinGuild reports
     * ACTION_JOIN_GUILD_REQUEST results; neither is called when the guild or the logged-in user is
     * missing.
     */
    public static JoinGuildCallback mJoinGuildCallback;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public ParseService() {
        super("ParseService");
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so the blocking Sync
     * client calls are allowed. Handlers that use saveInBackground return before the save
     * finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_UPDATE_URI);
                int skip = intent.getIntExtra(EXTRA_SKIP, 0);
                int limit = intent.getIntExtra(EXTRA_LIMIT, -1);

                // For the posts URI the extras pick the scope: a guild alone loads that guild's
                // posts, a user id alone loads that user's wall, and neither loads the general
                // feed.
                if (uri.equals(GuildBook.Posts.CONTENT_URI.toString())) {
                    DBGuild guild = null;
                    if (intent.hasExtra("extraGuild")) {
                        guild = intent.getParcelableExtra("extraGuild");
                    }

                    String userObjectId = null;
                    if (intent.hasExtra("extraUser")) {
                        userObjectId = intent.getStringExtra("extraUser");
                    }

                    if (guild != null && userObjectId != null) {

                    } else if (guild != null) {
                        updatePostsForGuild(guild, skip, limit);
                    } else if (userObjectId != null){
                        updatePostsForUserWall(userObjectId, skip, limit);
                    } else {
                        updateLocalDataWithUri(uri, skip, limit);
                    }
                } else {
                    updateLocalDataWithUri(uri, skip, limit);
                }
            } else if (ACTION_NEW_POST.equals(action)) {
                DBPost post = intent.getParcelableExtra(EXTRA_POST);
                if (post != null) {
                    String userWallId = post.getUserWallId();
                    if (userWallId != null && !userWallId.equals("")) {
                        createNewPostOnUserWall(post);
                    } else {
                        createNewPost(post);
                    }
                }
            } else if (ACTION_JOIN_GUILD.equals(action)) {
                // joinGuild and askJoinGuild both check for a null guild themselves, so a missing
                // extra is ignored there.
                DBGuild guild = intent.getParcelableExtra(EXTRA_GUILD);
                joinGuild(guild);
            } else if (ACTION_JOIN_GUILD_REQUEST.equals(action)) {
                DBGuild guild = intent.getParcelableExtra(EXTRA_GUILD);
                askJoinGuild(guild);
            } else if (ACTION_GET_FRIENDS.equals(action)) {
                Log.d("friends_list", "action GET FRIENDS");
                // The friends list is fetched for this id, but the friend and blocked flags are
                // computed against the logged-in user.
                String userObjectId = intent.getStringExtra("extraUser");
                fetchFriendsForUser(userObjectId);
            }
        }
    }

    /**
     * Set while fetchFriendsForUser runs, so a second GET_FRIENDS intent logs and returns instead
     * of fetching again; callers can read it to tell that a friends refresh is in progress.
     */
    public static boolean isFetchingFriends = false;

    /**
     * Synchronized on the class, so writes from this service and from callers do not interleave.
     */
    public static synchronized void setFetchingFriends(boolean isFetching) {
        isFetchingFriends = isFetching;
    }

    /**
     * Fetches the friends of userId synchronously, then makes two more blocking calls per friend
     * for the friend and blocked flags against the current user. The rows are stored through
     * updateFriends. For example, 3 friends give a 3-element array and 6 extra round trips. A null
     * or empty result clears the friends cache instead. A ParseException is logged and leaves the
     * cache untouched.
     */
    private void fetchFriendsForUser(String userId){
        if (isFetchingFriends == false) {
            if (userId != null) {
                setFetchingFriends(true);
                // createWithoutData makes a pointer that holds only the objectId, so no fetch of
                // the user happens here.
                ParseUser puser = ParseUser.createWithoutData(ParseUser.class, userId);
                ParseClient client = ParseClient.getInstance();
                DBManager mgr = DBManager.getInstance(this);
                Log.d("friends_list", "fetch friends for user");
                try {
                    List<ParseUser> users = client.getFriendsForUserSync(puser);
                    if (users != null && users.size() > 0) {
                        ContentValues[] values = new ContentValues[users.size()];
                        int i = 0;
                        for (ParseUser user : users) {
                            ContentValues v = Utils.getCVForUser(user);
                            // Flags are stored as 1 or 0 so they fit integer columns alongside the
                            // fields from Utils.getCVForUser.
                            int isFriend = client.isFriendSync(ParseUser.getCurrentUser(), user) ? 1 : 0;
                            int isBlocked = client.isBlockedSync(ParseUser.getCurrentUser(), user) ? 1 : 0;
                            v.put("isFriend", isFriend);
                            v.put("isBlocked", isBlocked);
                            values[i] = v;
                            i++;
                        }

                        mgr.updateFriends(values);
                    } else {
                        Log.d("friends_list", "deleteAllFriendsFromCache");
                        mgr.deleteAllFriendsFromCache();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so a ParseException still clears the flag; otherwise
                // every later GET_FRIENDS intent would be skipped.
                setFetchingFriends(false);
            }
        } else {
            Log.d("friends_list", "fetching friends already");
        }
    }

    /**
     * Adds the logged-in user to the guild's "join_requests" relation and saves the guild in the
     * background, then reports the outcome through onAskJoinGuild. The guild is addressed by
     * objectId alone, so nothing is fetched first. With no logged-in user or a null guild nothing
     * is sent and no callback fires.
     */
    private void askJoinGuild(final DBGuild guild) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (guild != null && currentUser != null) {
            final ParseGuild g = ParseGuild.createWithoutData(ParseGuild.class, guild.getObjectId());
            ParseRelation<ParseUser> requests = g.getRelation("join_requests");
            requests.add(currentUser);
            g.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (mJoinGuildCallback != null) {
                            mJoinGuildCallback.onAskJoinGuild(true);
                        }
                    } else {
                        Log.e(TAG, "Cannot ask to join the guild: "+e.getLocalizedMessage());
                        e.printStackTrace();
                        if (mJoinGuildCallback != null) {
                            mJoinGuildCallback.onAskJoinGuild(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Membership itself is left to ParseClient.joinGuildAsMember; this method only builds the
     * guild pointer from the local objectId and turns the SaveCallback result into
     * onJoinGuild(true or false).
     */
    private void joinGuild(final DBGuild guild) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (guild != null && currentUser != null) {
            final ParseGuild g = ParseGuild.createWithoutData(ParseGuild.class, guild.getObjectId());
            ParseClient client = ParseClient.getInstance();
            client.joinGuildAsMember(currentUser, g, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (mJoinGuildCallback != null) {
                            mJoinGuildCallback.onJoinGuild(true);
                        }
                    } else {
                        Log.e(TAG, "Cannot join the guild: "+e.getLocalizedMessage());
                        e.printStackTrace();
                        if (mJoinGuildCallback != null) {
                            mJoinGuildCallback.onJoinGuild(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates a post on another user's wall, with the logged-in user as author and shareType
     * "wall". With an image path, the file is uploaded first with a progress notification, and the
     * post is saved only after that upload succeeds. Without an image, the post is saved directly
     * and no notification appears. On success a GuildPostUploadedEvent is posted on the main bus
     * and the callback gets true.
     */
    private void createNewPostOnUserWall(final DBPost post) {
        if (post != null) {
            final ParsePost p = new ParsePost();
            String path = post.getImageUrl();
            if (path != null) {
                final NotificationManager mNotifyManager;
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A single builder and the fixed id 321 serve the start, progress, completion and
                // failure stages, so each notify call replaces the previous one. createNewPost
                // uses the same id, so a later upload replaces whatever upload notification is
                // showing.
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                mBuilder.setContentTitle("New post")
                        .setContentText("Uploading...")
                        .setSmallIcon(R.drawable.ic_file_upload_white_18dp);

                final File image = new File(path);
                if (image != null) {
                    final ParseFile file = new ParseFile(image);
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The uploaded ParseFile is attached under "attach_image" only
                                // after its own save succeeded, so the post never points at a file
                                // that was not stored.
                                p.put("attach_image", file);

                                final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getUserWallId());

                                p.setAuthor(ParseUser.getCurrentUser());
                                p.setMsgText(post.getText());
                                p.setUserWall(user);
                                p.put("shareType", "wall");

                                p.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Bus bus = GBApplication.getMainBus();
                                            // The image path sends only the wall owner's objectId,
                                            // while the text-only path below also sends the new
                                            // post's objectId.
                                            bus.post(new GuildPostUploadedEvent(user.getObjectId()));
                                            if (mNewPostCallback != null) {
                                                mNewPostCallback.onPostAdded(true);
                                            }
                                        } else {
                                            e.printStackTrace();
                                            if (mNewPostCallback != null) {
                                                mNewPostCallback.onPostAdded(false);
                                            }
                                            // Replaces "Upload completed", which came with the image.
                                            mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
                                            mNotifyManager.notify(321, mBuilder.build());
                                        }
                                    }
                                });

                                // Set as soon as the post save has been started, not when it
                                // finishes; the notify after the if/else shows it, and the
                                // post-save failure branch above replaces it later if needed.
                                mBuilder.setContentText("Upload completed").setProgress(0, 0, false);

                            } else {
                                Log.e(TAG, "Cannot save new post: cannot load image - " + e.getLocalizedMessage());
                                e.printStackTrace();
                                if (mNewPostCallback != null) {
                                    mNewPostCallback.onPostAdded(false);
                                }

                                // When the file upload fails the post is never saved, so this
                                // false result is the only callback the caller gets.
                                mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
                            }
                            // Shared by both branches, so the outcome of the file upload is always
                            // shown, replacing the last progress update.
                            mNotifyManager.notify(321, mBuilder.build());
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            Log.d(TAG, "Uploading '" + image.getName() + "': " + percentDone + "%...");

                            mBuilder.setProgress(100, percentDone, false);
                            mNotifyManager.notify(321, mBuilder.build());
                        }
                    });
                }
            } else {
                // Text-only wall post: the same fields as the image path, minus the attachment,
                // saved in one step.
                final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getUserWallId());

                p.setAuthor(ParseUser.getCurrentUser());
                p.setMsgText(post.getText());
                p.setUserWall(user);
                p.put("shareType", "wall");

                p.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Bus bus = GBApplication.getMainBus();
                            // This constructor also carries the post objectId, which the image
                            // path does not pass.
                            bus.post(new GuildPostUploadedEvent(user.getObjectId(), p.getObjectId()));
                            if (mNewPostCallback != null) {
                                mNewPostCallback.onPostAdded(true);
                            }
                        } else {
                            e.printStackTrace();
                            Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                            if (mNewPostCallback != null) {
                                mNewPostCallback.onPostAdded(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates a guild post with the author taken from the post's authorObjectId, not from the
     * logged-in user. With an image, the same two-step upload runs as for wall posts: the file
     * first, then the post, on notification 321. The bus event always carries the guild's objectId
     * so listeners can refresh that guild. On a failed file upload it adds a size hint to the
     * notification text.
     */
    private void createNewPost(final DBPost post) {
        if (post != null) {
            final ParsePost p = new ParsePost();
            String path = post.getImageUrl();
            if (path != null) {
                final NotificationManager mNotifyManager;
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                mBuilder.setContentTitle("New post")
                        .setContentText("Uploading...")
                        .setSmallIcon(R.drawable.ic_file_upload_white_18dp);

                final File image = new File(path);
                if (image != null) {
                    final ParseFile file = new ParseFile(image);
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                p.put("attach_image", file);

                                // Both references are pointers built from objectIds stored in the
                                // local DBPost; no fetch confirms that the guild or author exists
                                // before the save.
                                final ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, post.getGuildObjectId());
                                final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getAuthorObjectId());

                                p.setAuthor(user);
                                p.setMsgText(post.getText());
                                p.setGuild(guild);

                                p.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Bus bus = GBApplication.getMainBus();
                                            bus.post(new GuildPostUploadedEvent(guild.getObjectId()));
                                            if (mNewPostCallback != null) {
                                                mNewPostCallback.onPostAdded(true);
                                            }
                                        } else {
                                            e.printStackTrace();
                                            if (mNewPostCallback != null) {
                                                mNewPostCallback.onPostAdded(false);
                                            }
                                            // Replaces "Upload completed", which came with the image.
                                            mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
                                            mNotifyManager.notify(321, mBuilder.build());
                                        }
                                    }
                                });

                                mBuilder.setContentText("Upload completed").setProgress(0, 0, false);

                            } else {
                                Log.e(TAG, "Cannot save new post: cannot load image - " + e.getLocalizedMessage());
                                e.printStackTrace();
                                if (mNewPostCallback != null) {
                                    mNewPostCallback.onPostAdded(false);
                                }

                                // The exception text is lowercased before matching, so "Request
                                // Entity Too Large" in any case gives "Upload failed. File too
                                // large."; any other failure shows plain "Upload failed".
                                String contentTxt = "Upload failed";
                                if (e.getLocalizedMessage().toLowerCase().contains("request entity too large")) {
                                    contentTxt +=  ". File too large.";
                                }
                                mBuilder.setContentText(contentTxt).setProgress(0, 0, false);

                            }
                            mNotifyManager.notify(321, mBuilder.build());
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            Log.d(TAG, "Uploading '" + image.getName() + "': " + percentDone + "%...");

                            mBuilder.setProgress(100, percentDone, false);
                            mNotifyManager.notify(321, mBuilder.build());
                        }
                    });
                }
            } else {
                // Text-only guild post: no file or notification, only the post save and its
                // callback.
                final ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, post.getGuildObjectId());
                final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getAuthorObjectId());

                p.setAuthor(user);
                p.setMsgText(post.getText());
                p.setGuild(guild);
                p.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Bus bus = GBApplication.getMainBus();
                            bus.post(new GuildPostUploadedEvent(guild.getObjectId()));
                            if (mNewPostCallback != null) {
                                mNewPostCallback.onPostAdded(true);
                            }
                        } else {
                            e.printStackTrace();
                            Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                            if (mNewPostCallback != null) {
                                mNewPostCallback.onPostAdded(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reloads one local table from Parse based on the URI string. Guilds loads one page of all
     * guilds plus a member count per guild. Posts loads the general feed when a user is logged in
     * and updates each post's author row as it goes. Users loads the logged-in user's friends with
     * their friend and blocked flags. Any other URI does nothing. A ParseException is logged and
     * that table is not written.
     */
    private void updateLocalDataWithUri(String uri, int skip, int limit) {
        if (uri != null) {
            ParseClient client = ParseClient.getInstance();
            DBManager mgr = DBManager.getInstance(this);

            if (uri.equals(GuildBook.Guilds.CONTENT_URI.toString())) {
                try {
                    List<ParseGuild> guilds = client.findAllGuildsSync(skip, limit);
                    // Taken once after the fetch, so every guild row in this batch gets the same
                    // updatedAt value.
                    long updateTime = System.currentTimeMillis();
                    if (guilds != null) {
                        ContentValues[] values = new ContentValues[guilds.size()];
                        int i = 0;
                        for (ParseGuild g : guilds) {
                            ParseFile file = g.getProfileImage();
                            String profileImage = null;
                            if (file != null) {
                                profileImage = file.getUrl();
                            }
                            // One blocking count query per guild: a page of 20 guilds costs 21
                            // round trips in all.
                            int membersCount = client.getGuildMembersCountSync(g);

                            ContentValues v = new ContentValues();
                            v.put("objectId", g.getObjectId());
                            v.put("name", g.getName());
                            v.put("access", g.getAccess());
                            v.put("platform", g.getPlatform());
                            v.put("gameTitle", g.getGameTitle());
                            v.put("updatedAt", updateTime);
                            // A guild without a profile image stores null here.
                            v.put("profileImage", profileImage);
                            v.put("membersCount", membersCount);
                            v.put("description", g.getDescription());
                            v.put("qbId", g.getQbId());
                            values[i] = v;
                            i++;
                        }

                        mgr.insertValues(GuildBook.Guilds.CONTENT_URI, values);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (uri.equals(GuildBook.Posts.CONTENT_URI.toString())) {
                try {
                    List<ParsePost> posts = null;
                    // Without a logged-in user no query runs, posts stays null, and nothing is
                    // written.
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    if (currentUser != null) {
                        Log.d(TAG, "Quering for more posts, skipping " + skip + "...");

                        ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);

                        // Newest first, so paging is by creation time: skip 20 with limit 20
                        // returns the 21st to 40th newest posts.
                        q.addDescendingOrder("createdAt");
                        q.setSkip(skip);
                        q.setLimit(limit);
                        // include fetches the author and guild objects with the posts, so getName
                        // and getParseFile below read real data instead of bare pointers.
                        q.include("author");
                        q.include("guild");
                        posts = q.find();
                    }

                    long updateTime = System.currentTimeMillis();
                    if (posts != null) {
                        ContentValues[] values = new ContentValues[posts.size()];
                        int i = 0;
                        for (ParsePost post : posts) {
                            ContentValues v = new ContentValues();
                            v.put("objectId", post.getObjectId());
                            v.put("text", post.getMsgText());

                            ParseFile image = post.getImage();
                            if (image != null) {
                                v.put("imageUrl", image.getUrl());
                            }

                            // Stored as epoch milliseconds so the local table can sort by it.
                            v.put("createdAt", post.getCreatedAt().getTime());
                            v.put("cacheUpdatedAt", updateTime);
                            // The feed path writes zero for the like, share and comment counts and
                            // for the blocked flag rather than querying them.
                            v.put("likesCount", 0);
                            v.put("sharesCount", 0);
                            v.put("commentsCount", 0);
                            v.put("isBlocked", 0);

                            ParseUser author = post.getAuthor();
                            if (author != null) {
                                v.put("authorObjectId", author.getObjectId());
                                v.put("authorName", FormatUtils.getFullName(author));

                                ParseFile avatar = author.getParseFile("avatar");
                                if (avatar != null) {
                                    v.put("authorAvatarUrl", avatar.getUrl());
                                }

                                // _ID and isFriend are removed so the upsert does not carry a
                                // local row id or a friend flag from this feed query into the
                                // users table.
                                ContentValues userUpdate = Utils.getCVForUser(author);
                                userUpdate.remove(BaseColumns._ID);
                                userUpdate.remove("isFriend");

                                // The returned local user id links the post row to its author. A
                                // result of -1 skips the whole post through continue without
                                // advancing i.
                                long authorId = mgr.insertOrUpdateUser(userUpdate);
                                if (authorId != -1) {
                                    v.put("authorId", authorId);
                                } else  {
                                    Log.e(TAG, "Cannot update/insert post author");
                                    continue;
                                }
                            }

                            // A post without a guild keeps null guild columns, for example a wall
                            // post.
                            ParseGuild g = post.getGuild();
                            if (g != null) {
                                v.put("guildObjectId", g.getObjectId());
                                v.put("guildName", g.getName());
                            }
                            values[i] = v;
                            i++;
                        }

                        // Trims the trailing null slots left by skipped posts. For example, 10
                        // posts with 2 failed author upserts give i = 8 and an 8-element array.
                        if (i < values.length) {
                            values = Arrays.copyOf(values, i);
                        }
                        mgr.insertValues(GuildBook.Posts.CONTENT_URI, values);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (uri.equals(GuildBook.Users.CONTENT_URI.toString())) {
                Log.d("friends_list", "updateLocalDataWithUri - Users uri");
                try {
                    // Same per-friend flag logic as fetchFriendsForUser, but without the
                    // isFetchingFriends guard. It writes with insertValues into the Users table,
                    // and an empty list does not clear the cache.
                    List<ParseUser> users = client.getFriendsForUserSync(ParseUser.getCurrentUser());
                    if (users != null) {
                        ContentValues[] values = new ContentValues[users.size()];
                        int i = 0;
                        for (ParseUser user : users) {
                            ContentValues v = Utils.getCVForUser(user);
                            int isFriend = client.isFriendSync(ParseUser.getCurrentUser(), user) ? 1 : 0;
                            int isBlocked = client.isBlockedSync(ParseUser.getCurrentUser(), user) ? 1 : 0;
                            v.put("isFriend", isFriend);
                            v.put("isBlocked", isBlocked);
                            values[i] = v;
                            i++;
                        }

                        // An empty friends list passes an empty array here; a null list writes
                        // nothing.
                        mgr.insertValues(GuildBook.Users.CONTENT_URI, values);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads one page of the guild's posts, passing skip and limit to the client. Rows are built by
     * Utils.getCVForPost and inserted into the posts table. A null list writes nothing.
     */
    private void updatePostsForGuild(DBGuild guild, int skip, int limit) {
        if (guild != null) {
            ParseGuild pguild = ParseGuild.createWithoutData(ParseGuild.class, guild.getObjectId());
            ParseClient client = ParseClient.getInstance();
            DBManager mgr = DBManager.getInstance(this);
            try {
                // Blocks the worker thread until the page arrives; skip and limit come straight
                // from the intent extras.
                List<ParsePost> posts = client.getPostsForGuildSync(pguild, skip, limit);
                if (posts != null) {
                    ContentValues[] values = new ContentValues[posts.size()];
                    int i = 0;
                    for (ParsePost post : posts) {
                        values[i] = Utils.getCVForPost(post, mgr);
                        i++;
                    }

                    mgr.insertValues(GuildBook.Posts.CONTENT_URI, values);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one page of posts on the given user's wall, in the same way as updatePostsForGuild but
     * keyed by a user pointer built from objectId. Rows come from Utils.getCVForPost and go into
     * the posts table. A null list or a ParseException writes nothing.
     */
    private void updatePostsForUserWall(String objectId, int skip, int limit) {
        if (objectId != null) {
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, objectId);
            ParseClient client = ParseClient.getInstance();
            DBManager mgr = DBManager.getInstance(this);
            try {
                List<ParsePost> posts = client.getPostsForUserWallSync(user, skip, limit);
                if (posts != null) {
                    ContentValues[] values = new ContentValues[posts.size()];
                    int i = 0;
                    for (ParsePost post : posts) {
                        values[i] = Utils.getCVForPost(post, mgr);
                        i++;
                    }

                    mgr.insertValues(GuildBook.Posts.CONTENT_URI, values);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the screen that sends a post and registered in mNewPostCallback. success is
     * false when either the image upload or the post save fails.
     */
    public interface NewPostCallback {
        public void onPostAdded(boolean success);
    }

    /**
     * Registered in mJoinGuildCallback. onJoinGuild answers ACTION_JOIN_GUILD and onAskJoinGuild
     * answers ACTION_JOIN_GUILD_REQUEST, each with the save outcome.
     */
    public interface JoinGuildCallback {
        public void onJoinGuild(boolean success);
        public void onAskJoinGuild(boolean success);
    }
}
