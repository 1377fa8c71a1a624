/*
 * Wraps the app's server calls for guilds, users, posts, likes, comments, friendships and events,
 * and the QuickBlox group chat tied to each guild. Most methods build a ParseQuery or change a
 * ParseObject, then hand it to a background call. Results come back through a Parse callback or
 * one of the three nested callback interfaces. Each method ending in Sync instead blocks the
 * calling thread until the server answers. Multi-step flows such as guild sign-up chain callbacks
 * in a fixed order: upload an image, save the guild, create or update the user, set roles, then
 * create the chat. Many feed and count queries filter through the blockedUsers and blockedPosts
 * relations stored on the current user, and all callers share one lazily built instance that holds
 * no state.
 */
package com.belnovo.guildbook.web;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParseEvent;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParseLike;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.model.ParseRelations;
import com.belnovo.guildbook.model.ParseShare;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class ParseClient {

    /**
     * Log tag for every log call in this class except the friends-list debug lines, which use
     * their own tag.
     */
    public static final String TAG = ParseClient.class.getSimpleName();
    /**
     * Created on first use by getInstance. The class has no instance fields, so every caller works
     * against the same stateless object.
     */
    private static ParseClient mClient;

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_MASTER_KEY = "YOUR_MASTER_KEY";
    public static final String PARSE_SERVER = "https://api.example:20014/parse/";
    public static final String APP_CLIENT_KEY = "YOUR_CLIENT_KEY";

    /**
     * User column that checkEmailAvailability matches to find accounts already registered with an
     * email.
     */
    public static final String COL_EMAIL = "email";

    /**
     * Private, so instances come only from getInstance.
     */
    private ParseClient() {

    }

    /**
     * Builds the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static ParseClient getInstance() {
        if (mClient == null) {
            mClient = new ParseClient();
        }
        return mClient;
    }

    /**
     * Signs in with the email used as the Parse username, which matches createUser storing the
     * email in both username and email. On failure the message depends on context. With a context,
     * a localized string is chosen by error code: OBJECT_NOT_FOUND gives the wrong-user text, and
     * unlisted codes give the generic login text. Without a context, the raw exception text is
     * sent, or an empty string if no exception came back.
     */
    public void loginWithEmail(String email, String password, final SuccessFailCallback callback, final Context context) {
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    String errMsg = "";
                    // Fallback resource for error codes the switch does not list and for a failure
                    // that arrives with no exception.
                    int errMsgId = R.string.err_cannot_login;
                    if (e != null) {
                        errMsg = "Cannot login: " + e.getLocalizedMessage();
                        int errorCode = e.getCode();
                        Log.e(TAG, "Cannot login: " + e.getLocalizedMessage() + " [" + e.getCode() + "]");
                        switch (errorCode) {
                            case ParseException.CONNECTION_FAILED:
                                errMsgId = R.string.err_connection_failed;
                                break;
                            case ParseException.INTERNAL_SERVER_ERROR:
                                errMsgId = R.string.err_internal_server_error;
                                break;
                            case ParseException.OBJECT_NOT_FOUND:
                                errMsgId = R.string.err_wrong_user;
                                break;
                            default:
                                Log.e(TAG, "Cannot login: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                break;
                        }
                    }

                    // A non-null context replaces the raw text built above, so callers that pass a
                    // context never see exception details.
                    if (context != null) {
                        errMsg = context.getString(errMsgId);
                    }

                    if (callback != null) {
                        callback.onFail(errMsg);
                    }
                }
            }
        });
    }

    public void checkEmailAvailability(String email, final SuccessFailCallback callback, final Context context) {
        // A null or empty email returns at once and no callback runs, so callers should not wait
        // on one in that case.
        if (email == null || email.equals("")) {
            return;
        }

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(COL_EMAIL, email);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    // No user has this email, so it counts as available. One or more matches fails
                    // with the already-registered message, localized when a context is given.
                    if (objects.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            if (context != null) {
                                callback.onFail(context.getString(R.string.err_email_already_registered));
                            } else {
                                callback.onFail("User with this email is already registered.");
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFail("Cannot check if email is available: " + e.getLocalizedMessage());
                    }
                    Log.e(TAG, "Cannot check if email is available: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Passes only if no guild with the same lowercased name exists under this exact game title.
     * Equality matching is exact, so the name condition only finds guilds whose stored name is
     * lowercase, and the title must match case for case. Example: name "Night Owls" with title "X"
     * queries name "night owls" and title "X".
     */
    public void validateGuildName(String name, String gameTitle, final SuccessFailCallback callback, final Context context) {
        // A null name or title returns with no callback.
        if (name == null || gameTitle == null) {
            return;
        }

        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        query.whereEqualTo("name", name.toLowerCase());
        query.whereEqualTo("game_title", gameTitle);
        query.findInBackground(new FindCallback<ParseGuild>() {
            @Override
            public void done(List<ParseGuild> objects, ParseException e) {
                if (e == null) {
                    if (objects == null || objects.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            if (context != null) {
                                callback.onFail(context.getString(R.string.err_wrong_game_title));
                            } else {
                                callback.onFail("This Guild Name has already been used for this Game Title. Please select a new one.");
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Cannot validate guild name: " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onFail("Cannot validate guild name: " + e.getLocalizedMessage());
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same check as validateGuildName, except the title comes from the guild itself and the
     * guild's own objectId is excluded. A guild that is re-saved under its current name therefore
     * still passes instead of colliding with itself.
     */
    public void validateGuildNameForUpdate(String name, ParseGuild guild, final SuccessFailCallback callback, final Context context) {
        if (name == null || guild == null) {
            return;
        }

        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        query.whereEqualTo("name", name.toLowerCase());
        query.whereEqualTo("game_title", guild.getGameTitle());
        query.whereNotEqualTo("objectId", guild.getObjectId());
        query.findInBackground(new FindCallback<ParseGuild>() {
            @Override
            public void done(List<ParseGuild> objects, ParseException e) {
                if (e == null) {
                    if (objects == null || objects.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            if (context != null) {
                                callback.onFail(context.getString(R.string.err_wrong_game_title));
                            } else {
                                callback.onFail("This Guild Name has already been used for this Game Title. Please select a new one.");
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Cannot validate guild name: " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onFail("Cannot validate guild name: " + e.getLocalizedMessage());
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives chats to guilds the current user leads or co-leads. It fetches the user, requires a
     * positive qbid, finds the admin guilds and fetches each one. A chat is created only where the
     * guild has no chat id, with the current user as its sole occupant. Nothing is reported back,
     * and any failure simply ends that branch of the chain.
     */
    public void createGuildChatsIfNeeded() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(final ParseUser u, ParseException e) {
                    if (e == null && u != null) {
                        final int qbId = u.getInt("qbid");
                        // A user without a positive QuickBlox id cannot be put in a chat as an
                        // occupant, so no chats are created.
                        if (qbId <= 0) {
                            return;
                        }

                        findAllAdminGuilds(u, new FindCallback<ParseGuild>() {
                            @Override
                            public void done(final List<ParseGuild> guilds, ParseException e) {
                                if (e == null && guilds != null) {
                                    for (final ParseGuild g : guilds) {
                                        // Each guild is fetched separately, so chats for several
                                        // guilds are created in parallel and in no set order.
                                        g.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                                            @Override
                                            public void done(ParseGuild object, ParseException e) {
                                                if (e == null && object != null) {
                                                    if (object.getQbId() == null || object.getQbId().equals("")) {
                                                        createGuildChat(object, new int[]{qbId});
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Saves the guild in the background; a null guild returns with no callback. On failure the
     * message carries the Parse exception text after a fixed prefix.
     */
    public void createGuild(ParseGuild g, final SuccessFailCallback callback) {
        if (g != null) {
            g.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        Log.e(TAG, "Cannot create new guild: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail("Cannot create new guild: " + e.getLocalizedMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates a QuickBlox group dialog for the guild on an AsyncTask worker thread, joins it, then
     * stores the dialog id on the guild with a blocking save. It needs a guild and at least one
     * occupant id, otherwise nothing runs. Callers get no result: onPostExecute is empty and every
     * failure is only logged.
     */
    public void createGuildChat(final ParseGuild guild, final int[] occupants) {
        if (guild != null && occupants != null && occupants.length > 0) {
            new AsyncTask<Void, Void, QBChatDialog>() {
                @Override
                protected QBChatDialog doInBackground(Void... voids) {
                    ArrayList<Integer> ids = new ArrayList<>();
                    for (int id : occupants) {
                        ids.add(id);
                    }

                    QBChatDialog dialog = new QBChatDialog();
                    dialog.setName(Utils.getGuildChatName(guild.getName(), guild.getObjectId()));
                    dialog.setType(QBDialogType.GROUP);
                    dialog.setOccupantsIds(ids);

                    QBChatService chatService = QBChatService.getInstance();

                    try {
                        // perform() runs the REST request on this worker thread and blocks until
                        // it returns, as do the join and the guild save below. That is why the
                        // whole method body sits inside doInBackground.
                        QBChatDialog qbDialog = QBRestChatService.createChatDialog(dialog).perform();
                        if (qbDialog != null) {
                            DiscussionHistory discussionHistory = new DiscussionHistory();
                            // Zero stanzas asks the room for no past messages on join, so joining
                            // a fresh dialog downloads no history.
                            discussionHistory.setMaxStanzas(0);
                            try {
                                qbDialog.initForChat(chatService);
                                qbDialog.join(discussionHistory);
                                // The dialog id is written to the guild only after a successful
                                // join.
                                guild.setQbId(qbDialog.getDialogId());
                                guild.save();
                                return qbDialog;
                            } catch (XMPPException | SmackException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "Cannot create dialog for guild");
                        }

                    } catch (QBResponseException | ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot create chat dialog for guild: " + e.getLocalizedMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(QBChatDialog qbChatDialog) {
                }
            }.execute();
        }
    }


    /**
     * Sign-up path for a new user who founds a guild, in strict order. First the guild image is
     * uploaded and the guild saved. Then the user is signed up and added to the guild's users
     * relation with a leader membership notice. Finally the user is added to leaders and the chat
     * is created with their QuickBlox id. Success is reported once the leader save and the user
     * fetch are started, before either finishes. Each stage prefixes its own name to a failure,
     * for example "Failed to create guild: " followed by the save error.
     */
    public void signUpAndCreateGuild(final Bundle args, final DBGuild guild, final SuccessFailCallback callback) {
        if (guild == null || args == null) {
            return;
        }

        final ParseGuild g = new ParseGuild();
        g.setName(guild.getName());
        g.setGameTitle(guild.getGameTitle());
        g.setPlatform(guild.getPlatform());
        g.setAccess(guild.getAccess());

        // The guild is saved only from this callback's onSuccess, so a failed image step stops the
        // chain before anything is written.
        g.setProfileImage(new File(guild.getProfileImage()), new SuccessFailCallback() {
            @Override
            public void onSuccess() {
                final ParseClient client = ParseClient.getInstance();
                client.createGuild(g, new SuccessFailCallback() {
                    @Override
                    public void onSuccess() {
                        // isLeader true makes createUser send the membership notice with status
                        // leader and skip the join notice to the guild's leader.
                        client.createUser(args, g, new SuccessFailCallback() {
                            @Override
                            public void onSuccess() {
                                // signUpInBackground makes the new account the current user, which
                                // this lookup relies on to find the founder.
                                ParseUser currentUser = ParseUser.getCurrentUser();
                                if (currentUser != null) {
                                    addLeaderToGuild(g, currentUser);
                                    currentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser u, ParseException e) {
                                            if (e == null && u != null) {
                                                int qbId = u.getInt("qbid");
                                                createGuildChat(g, new int[]{qbId});
                                            }
                                        }
                                    });
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    Log.e(TAG, "New user is not logged in");
                                    if (callback != null) {
                                        callback.onFail("New user is not logged in");
                                    }
                                }
                            }

                            @Override
                            public void onFail(String errMsg) {
                                Log.e(TAG, "Failed to create user");
                                if (callback != null) {
                                    callback.onFail("Failed to create user: " + errMsg);
                                }
                            }
                        }, true);
                    }

                    @Override
                    public void onFail(String errMsg) {
                        Log.e(TAG, "Failed to create guild");
                        if (callback != null) {
                            callback.onFail("Failed to create guild: " + errMsg);
                        }
                    }
                });
            }

            @Override
            public void onFail(String errMsg) {
                Log.e(TAG, "Failed to set guild profile image");
                if (callback != null) {
                    callback.onFail("Failed to set guild profile image: " + errMsg);
                }
            }
        });

    }

    /**
     * Same chain for a user who is already signed in: upload the guild image, save the guild, then
     * add the current user as both leader and member and create the chat with their QuickBlox id.
     * A null DBGuild fails at once with a message instead of returning silently, unlike
     * signUpAndCreateGuild.
     */
    public void createGuildAndAddLeader(final DBGuild guild, final SuccessFailCallback callback) {
        if (guild != null) {
            final ParseGuild g = new ParseGuild();
            g.setName(guild.getName());
            g.setGameTitle(guild.getGameTitle());
            g.setPlatform(guild.getPlatform());
            g.setAccess(guild.getAccess());

            g.setProfileImage(new File(guild.getProfileImage()), new SuccessFailCallback() {
                @Override
                public void onSuccess() {
                    final ParseClient client = ParseClient.getInstance();
                    client.createGuild(g, new SuccessFailCallback() {
                        @Override
                        public void onSuccess() {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            if (currentUser != null) {
                                // Leader role and membership go into one save here. The sign-up
                                // path uses two saves instead: createUser adds membership and
                                // addLeaderToGuild adds the role.
                                addLeaderAsMemberToGuild(g, currentUser);
                                currentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser u, ParseException e) {
                                        if (e == null && u != null) {
                                            int qbId = u.getInt("qbid");
                                            createGuildChat(g, new int[]{qbId});
                                            if (callback != null) {
                                                callback.onSuccess();
                                            }
                                        } else if (e != null) {
                                            if (callback != null) {
                                                callback.onFail("User is not fetched: " + e.getLocalizedMessage());
                                            }
                                        } else {
                                            if (callback != null) {
                                                callback.onFail("User is not fetched");
                                            }
                                        }
                                    }
                                });
                                // Success is reported once the user has been fetched and the chat
                                // creation has started.
                            } else {
                                Log.e(TAG, "User is not logged in");
                                if (callback != null) {
                                    callback.onFail("User is not logged in");
                                }
                            }
                        }

                        @Override
                        public void onFail(String errMsg) {
                            Log.e(TAG, "Failed to create guild");
                            if (callback != null) {
                                callback.onFail("Failed to create guild: " + errMsg);
                            }
                        }
                    });
                }

                @Override
                public void onFail(String errMsg) {
                    Log.e(TAG, "Failed to set guild profile image");
                    if (callback != null) {
                        callback.onFail("Failed to set guild profile image: " + errMsg);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onFail("Failed to create guild");
            }
        }


    }

    /**
     * Variant that writes the profile from args onto an existing user object instead of signing a
     * new one up. It marks the profile not public, whereas createUser marks it public. Order:
     * guild image, guild save, avatar upload, user save, then leader add, member join and chat
     * creation. Any null argument returns with no callback. Failures from the SuccessFailCallback
     * stages reach this SaveCallback as a ParseException with code 0 and that stage's message.
     */
    public void createGuildAndUpdateFBUser(final Bundle args,  final DBGuild guild, final ParseUser user, final SaveCallback callback) {

        if (guild == null || args == null || user == null || callback == null) {
            return;
        }

        final ParseGuild g = new ParseGuild();
        g.setName(guild.getName());
        g.setGameTitle(guild.getGameTitle());
        g.setPlatform(guild.getPlatform());
        g.setAccess(guild.getAccess());

        g.setProfileImage(new File(guild.getProfileImage()), new SuccessFailCallback() {

            @Override
            public void onSuccess() {
                final ParseClient client = ParseClient.getInstance();
                client.createGuild(g, new SuccessFailCallback() {
                    @Override
                    public void onSuccess() {
                        final String filepath = args.getString("profileImagePath");
                        if (filepath != null) {
                            final ParseFile avatar = new ParseFile(new File(filepath));
                            avatar.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        user.put("firstName", args.getString("firstName"));
                                        user.put("lastName", args.getString("lastName"));
                                        user.put("age", args.getInt("age"));
                                        user.put("gender", args.getInt("gender"));
                                        user.put("timezone", args.getString("timezone"));
                                        user.put("avatar", avatar);
                                        user.put("location", args.getString("location"));
                                        user.put("isPublic", false);

                                        user.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    client.addLeaderToGuild(g, user);
                                                    // The caller's callback is handed on here, so it
                                                    // fires when the membership save finishes.
                                                    // addLeaderToGuild above saves the same guild
                                                    // separately and reports nothing.
                                                    client.joinGuildAsMember(user, g, callback);
                                                    user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                        @Override
                                                        public void done(ParseUser u, ParseException e) {
                                                            if (e == null && u != null) {
                                                                int qbId = u.getInt("qbid");
                                                                client.createGuildChat(g, new int[]{qbId});
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    e.printStackTrace();
                                                    callback.done(e);
                                                }
                                            }
                                        });

                                    } else {
                                        Log.e(TAG, "Cannot upload avatar image: " + e.getLocalizedMessage());
                                        e.printStackTrace();
                                        callback.done(e);
                                    }
                                }
                            }, new ProgressCallback() {
                                @Override
                                public void done(Integer percentDone) {
                                    Log.d(TAG, "Uploading avatar image: " + percentDone + "%...");
                                }
                            });

                        }
                    }

                    @Override
                    public void onFail(String errMsg) {
                        Log.e(TAG, "Failed to create guild");
                        callback.done(new ParseException(0, errMsg));
                    }
                });
            }

            @Override
            public void onFail(String errMsg) {
                Log.e(TAG, "Failed to set guild profile image");
                callback.done(new ParseException(0, errMsg));
            }
        });


    }

    /**
     * The search is lowercased, runs of spaces are collapsed by Utils.removeMultipleSpaces, and
     * the result is split on single spaces. Each trimmed word then goes to whereContains on the
     * name. Because the search is lowercased, it can only hit names stored in lowercase.
     */
    public void findGuild(String search, FindCallback<ParseGuild> callback) {
        String[] words = Utils.removeMultipleSpaces(search.toLowerCase()).split(" ");
        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        for (int i = 0; i < words.length; i++) {
            words[i] = words[i].trim();
            query.whereContains("name", words[i]);
        }
        query.findInBackground(callback);
    }

    /**
     * No filter or paging, so the result is capped by the server's default query limit.
     */
    public void findAllGuilds(FindCallback<ParseGuild> callback) {
        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        query.findInBackground(callback);
    }

    /**
     * Blocking page of guilds that skips skip rows, then returns at most limit rows. Example: skip
     * 20 with limit 10 returns the third page of ten.
     */
    public List<ParseGuild> findAllGuildsSync(int skip, int limit) throws ParseException {
        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        query.setSkip(skip).setLimit(limit);
        List<ParseGuild> guilds = query.find();
        return guilds;
    }

    /**
     * Counts the guild's users relation minus anyone the current user has blocked. Rows are
     * matched by objectId against the query of the blockedUsers relation. Needs a logged-in user;
     * a null guild returns with no callback.
     */
    public void getGuildMembersCount(ParseGuild g, CountCallback callback) {
        if (g != null) {
            ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
            ParseRelation<ParseUser> members = g.getRelation("users");
            ParseQuery<ParseUser> q = members.getQuery();
            if (blockedUsers != null) {
                q.whereDoesNotMatchKeyInQuery("objectId", "objectId", blockedUsers.getQuery());
            }
            q.countInBackground(callback);
        }
    }

    /**
     * Blocking form of getGuildMembersCount. It returns 0 when there is no guild or no logged-in
     * user, and a caller cannot tell that apart from an empty guild.
     */
    public int getGuildMembersCountSync(ParseGuild g) throws ParseException {
        if (g != null) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                ParseRelation<ParseUser> blockedUsers = currentUser.getRelation("blockedUsers");
                ParseRelation<ParseUser> members = g.getRelation("users");
                ParseQuery<ParseUser> q = members.getQuery();
                if (blockedUsers != null) {
                    q.whereDoesNotMatchKeyInQuery("objectId", "objectId", blockedUsers.getQuery());
                }
                return q.count();
            }
        }
        return 0;
    }

    /**
     * Uploads the avatar, then signs a new user up with the email as username. When a guild is
     * given, it adds the user to the guild's users relation, saves, and sends the cloud
     * notifications. onSuccess fires right after sign-up, so the guild save and notifications may
     * still be running, and their failures are not reported.
     */
    public void createUser(final Bundle args, final ParseGuild guild, final SuccessFailCallback callback, final boolean isLeader) {
        if (args == null) {
            return;
        }

        final String filepath = args.getString("profileImagePath");
        if (filepath != null) {
            final ParseFile avatar = new ParseFile(new File(filepath));
            avatar.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        final ParseUser user = new ParseUser();
                        // Username and email hold the same value, which is why loginWithEmail
                        // passes the email as the username.
                        user.put("username", args.getString("email"));
                        user.put("password", args.getString("password"));
                        user.put("firstName", args.getString("firstName"));
                        user.put("lastName", args.getString("lastName"));
                        user.put("email", args.getString("email"));
                        user.put("age", args.getInt("age"));
                        user.put("gender", args.getInt("gender"));
                        user.put("timezone", args.getString("timezone"));
                        user.put("avatar", avatar);
                        user.put("location", args.getString("location"));
                        user.put("isPublic", true);

                        user.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (guild != null) {
                                        ParseRelation<ParseUser> gr = guild.getRelation("users");
                                        gr.add(user);
                                        guild.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    final HashMap<String, String> params = new HashMap<String, String>();
                                                    params.put("userId", user.getObjectId());
                                                    params.put("guildId", guild.getObjectId());
                                                    params.put("guildName", guild.getName());
                                                    // Leaders and members both get the membership
                                                    // notice. Only joins with isLeader false also notify
                                                    // the guild's leader below.
                                                    params.put("status", isLeader ? "leader" : "member");
                                                    ParseCloud.callFunctionInBackground("notifyUserMembershipChanged", params);

                                                    // notify leader
                                                    if (!isLeader) {
                                                        // The name is read at once when both fields are
                                                        // present. Otherwise the user is fetched first so
                                                        // the leader's notice carries a name, and the same
                                                        // params map is reused with userName added.
                                                        if (user.has("firstName") &&
                                                            user.has("lastName")) {
                                                            params.put("userName", user.getString("firstName") + " " + user.getString("lastName"));
                                                            ParseCloud.callFunctionInBackground("notifyLeaderUserJoined", params, new FunctionCallback<Object>() {
                                                                @Override
                                                                public void done(Object object, ParseException e) {
                                                                    if (e == null) {
                                                                        Log.d(TAG, "Notification was sent to leader");
                                                                    } else {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                                @Override
                                                                public void done(ParseUser u, ParseException e) {
                                                                    if (e == null && u != null) {
                                                                        params.put("userName", user.getString("firstName") + " " + user.getString("lastName"));
                                                                        ParseCloud.callFunctionInBackground("notifyLeaderUserJoined", params, new FunctionCallback<Object>() {
                                                                            @Override
                                                                            public void done(Object object, ParseException e) {
                                                                                if (e == null) {
                                                                                    Log.d(TAG, "Notification was sent to leader");
                                                                                } else {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    }
                                                }

                                            }
                                        });
                                    }
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    Log.e(TAG, "Cannot sign up user: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onFail("Cannot sign up user: " + e.getLocalizedMessage());
                                    }
                                }
                            }
                        });
                    } else {
                        Log.e(TAG, "Cannot upload avatar image: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail("Cannot upload avatar image: " + e.getLocalizedMessage());
                        }
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    Log.d(TAG, "Uploading avatar image: " + percentDone + "%...");
                }
            });

        }
    }

    /**
     * Recomputes the guildsCount column of the local GamesTwitch table from the guilds the server
     * query returns. The counting runs on a plain Thread because the ContentResolver queries and
     * updates block. A guild counts only if a row with exactly its game title exists. Example:
     * guilds titled X, X and Z, where only X has a row, build the map {X: 2}, so row X becomes 2
     * and Z is skipped. When no guilds come back, the table is left unchanged.
     */
    public void updateGameGuildsCount(final Context context) {
        // get all guilds
        ParseQuery<ParseGuild> query = ParseQuery.getQuery(ParseGuild.class);
        query.findInBackground(new FindCallback<ParseGuild>() {
            @Override
            public void done(final List<ParseGuild> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null) {
                                    ContentResolver cr = context.getContentResolver();
                                    HashMap<String, Integer> map = new HashMap<>();
                                    for (ParseGuild g : objects) {
                                        String gameName = g.getGameTitle();
                                        Cursor c = cr.query(GuildBook.GamesTwitch.CONTENT_URI,
                                                GuildBook.GamesTwitch.DEFAULT_PROJECTION,
                                                "name=?",
                                                new String[]{gameName},
                                                null);
                                        if (c != null) {
                                            if (c.moveToFirst()) {
                                                int count = 0;
                                                // Raises this game's tally by one; the first guild
                                                // for a game starts from 0 and stores 1, the second
                                                // reads 1 and stores 2.
                                                if (map.containsKey(gameName)) {
                                                    count = map.get(gameName);
                                                }
                                                map.remove(gameName);
                                                map.put(gameName, ++count);
                                            }
                                            c.close();
                                        }

                                        // Each pass looks at every row that still has a positive
                                        // count. Any such game with no guild counted so far has
                                        // its count set to 0. A game that is counted later
                                        // gets its real value back in the loop below.
                                        c = cr.query(GuildBook.GamesTwitch.CONTENT_URI,
                                                GuildBook.GamesTwitch.DEFAULT_PROJECTION,
                                                "guildsCount > ?",
                                                new String[]{"0"},
                                                null);
                                        if (c != null) {
                                            while (c.moveToNext()) {
                                                long id = c.getLong(c.getColumnIndex("_id"));
                                                String name = c.getString(c.getColumnIndex("name"));
                                                if (!map.containsKey(name)) {
                                                    ContentValues values = new ContentValues();
                                                    values.put("guildsCount", 0);
                                                    int updated = cr.update(GuildBook.GamesTwitch.CONTENT_URI, values, "_id=?", new String[]{"" + id});
                                                    Log.d(TAG, "Updated guilds count for " + name + " to 0: " + updated);
                                                }
                                            }
                                            c.close();
                                        }
                                    }
                                    // Writes each final tally by game name. An update for a name
                                    // with no row changes nothing, and the log shows how many rows
                                    // each update touched.
                                    Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, Integer> pair = it.next();
                                        String name = pair.getKey();
                                        int count = pair.getValue();
                                        ContentValues values = new ContentValues();
                                        values.put("guildsCount", count);
                                        int updated = cr.update(GuildBook.GamesTwitch.CONTENT_URI, values, "name=?", new String[]{name});
                                        Log.d(TAG, "Updated guilds count for " + name + " to " + count + ": " + updated);
                                    }

                                } else {
                                    Log.e(TAG, "Cannot update guilds count: context is null");
                                }
                            }
                        }).start();
                    } else {
                        Log.i(TAG, "Cannot count guilds for a game: no guilds exist");
                    }
                } else {
                    Log.e(TAG, "Cannot count guilds for a game: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the guild if only a pointer is held, then queries its users relation for the current
     * user's objectId and answers true if any row comes back. A missing user or relation and query
     * errors go to onFail, never to onResult(false). A null guild returns with no callback.
     */
    public void isMemberOfGuild(ParseGuild guild, final TrueFalseCallback callback) {
        if (guild != null) {
            guild.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        ParseRelation<ParseUser> members = object.getRelation("users");
                        if (members != null) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            if (currentUser != null) {
                                ParseQuery<ParseUser> q = members.getQuery();
                                q.whereEqualTo("objectId", currentUser.getObjectId());
                                q.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (e == null) {
                                            if (objects != null && objects.size() > 0) {
                                                if (callback != null) {
                                                    callback.onResult(true);
                                                }
                                            } else {
                                                if (callback != null) {
                                                    callback.onResult(false);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Cannot check if current user is member of the guild: " + e.getLocalizedMessage());
                                            if (callback != null) {
                                                callback.onFail("Cannot check if current user is member of the guild: " + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "Cannot check if current user is member of the guild: current user is null");
                                if (callback != null) {
                                    callback.onFail("Cannot check if current user is member of the guild: current user is null");
                                }
                            }
                        } else {
                            Log.e(TAG, "Cannot check if current user is member of the guild: members relation is null");
                            if (callback != null) {
                                callback.onFail("Cannot check if current user is member of the guild: members relation is null");
                            }
                        }
                    } else {
                        Log.e(TAG, "Cannot check if current user is member of the guild: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail("Cannot check if current user is member of the guild: " + e.getLocalizedMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Works from an id alone. createWithoutData builds a pointer with no fields loaded, which is
     * enough to add a leader and save. The outcome is only logged.
     */
    public void addLeaderToGuild(final String guildObjectId, final ParseUser user) {
        if (user != null && guildObjectId != null) {
            final ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, guildObjectId);
            guild.addLeader(user);
            guild.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Added leader '" + user.getUsername() + "' to guild " + guildObjectId);
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot add leader to guild: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Same as the id overload but on a guild object the caller already holds. Both sign-up flows
     * call it after the guild has been saved.
     */
    public void addLeaderToGuild(final ParseGuild guild, final ParseUser user) {
        if (user != null && guild != null) {
            guild.addLeader(user);
            guild.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Set leader '" + user.getUsername() + "' to guild " + guild.getObjectId());
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot set leader to guild: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Adds the user to leaders and to members, both sent in a single save; the outcome is only
     * logged.
     */
    public void addLeaderAsMemberToGuild(final ParseGuild guild, final ParseUser user) {
        if (user != null && guild != null) {
            guild.addLeader(user);
            guild.addMember(user);
            guild.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Set leader '" + user.getUsername() + "' to guild " + guild.getObjectId());
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot set leader to guild: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Adds the user to the co-leaders only; membership in users is not touched.
     */
    public void addCoLeaderToGuild(final ParseGuild guild, final ParseUser user) {
        if (user != null && guild != null) {
            guild.addCoLeader(user);
            guild.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Added co-leader '" + user.getUsername() + "' to guild " + guild.getObjectId());
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot add co-leader to guild: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Newest-first posts in the guild, leaving out posts by users the current user blocked and
     * posts they blocked one by one. Linked objects are not included, so the caller fetches them
     * as needed. Without a guild or a logged-in user it does nothing and no callback runs.
     */
    public void getPostsForGuild(ParseGuild guild, FindCallback<ParsePost> callback) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (guild != null && currentUser != null) {
            ParseRelation<ParseUser> blockedUsers = currentUser.getRelation("blockedUsers");
            ParseRelation<ParsePost> blockedPosts= currentUser.getRelation("blockedPosts");
            ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
            q.whereEqualTo("guild", guild);
            if (blockedUsers != null) {
                // This filter matches the author pointer against the blocked users. The
                // blockedPosts filter below matches objectId keys instead, and both read relations
                // stored on the current user.
                q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
            }
            if (blockedPosts != null) {
                q.whereDoesNotMatchKeyInQuery("objectId", "objectId", blockedPosts.getQuery());
            }
            q.addDescendingOrder("createdAt");
            q.findInBackground(callback);
        }
    }


    /**
     * Unlike getPostsForGuild, this also leaves out wall posts, those with userWall set. It
     * includes the linked author, guild and users so they can be read without further fetches.
     * Returns null without a guild or a logged-in user. skip and limit page through the
     * newest-first list.
     */
    public List<ParsePost> getPostsForGuildSync(ParseGuild guild, int skip, int limit) throws ParseException {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (guild != null && currentUser != null) {
            ParseRelation<ParseUser> blockedUsers = currentUser.getRelation("blockedUsers");
            ParseRelation<ParsePost> blockedPosts= currentUser.getRelation("blockedPosts");
            ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
            q.whereEqualTo("guild", guild);
            q.whereDoesNotExist("userWall");
            if (blockedUsers != null) {
                q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
            }
            if (blockedPosts != null) {
                q.whereDoesNotMatchKeyInQuery("objectId", "objectId", blockedPosts.getQuery());
            }
            q.addDescendingOrder("createdAt");
            q.include("author");
            q.include("guild");
            q.include("userShared");
            q.include("userWall");
            q.setSkip(skip).setLimit(limit);
            return q.find();
        }
        return null;
    }

    /**
     * Same shape as isMemberOfGuild but checks the join_requests relation, so true means the
     * current user has a pending request. A request leaves this relation through
     * deleteJoinRequest, which joinGuildAsMember and rejectUserJoinRequest both call.
     */
    public void joinRequestWasSent(ParseGuild guild, final TrueFalseCallback callback) {
        if (guild != null) {
            guild.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        ParseRelation<ParseUser> requests = object.getRelation("join_requests");
                        if (requests != null) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            if (currentUser != null) {
                                ParseQuery<ParseUser> q = requests.getQuery();
                                q.whereEqualTo("objectId", currentUser.getObjectId());
                                q.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (e == null) {
                                            if (objects != null && objects.size() > 0) {
                                                if (callback != null) {
                                                    callback.onResult(true);
                                                }
                                            } else {
                                                if (callback != null) {
                                                    callback.onResult(false);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Cannot check if join request was sent: " + e.getLocalizedMessage());
                                            if (callback != null) {
                                                callback.onFail("Cannot check if join request was sent: " + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "Cannot check if join request was sent: current user is null");
                                if (callback != null) {
                                    callback.onFail("Cannot check if join request was sent: current user is null");
                                }
                            }
                        } else {
                            Log.e(TAG, "Cannot check if join request was sent: requests relation is null");
                            if (callback != null) {
                                callback.onFail("Cannot check if join request was sent: requests relation is null");
                            }
                        }
                    } else {
                        Log.e(TAG, "Cannot check if join request was sent: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail("Cannot check if join request was sent: " + e.getLocalizedMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Guild members ordered by first name, minus users the current user blocked. getGuildMembers
     * returns the same relation without that filter or ordering.
     */
    public void getMembersList(ParseGuild guild, String queryText, FindCallback<ParseUser> callback) {
        if (guild != null) {
            ParseRelation<ParseUser> users = guild.getRelation("users");
            if (users != null) {
                ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
                ParseQuery<ParseUser> query = users.getQuery();
                if (blockedUsers != null) {
                    query.whereDoesNotMatchKeyInQuery("objectId", "objectId", blockedUsers.getQuery());
                }
                query.addAscendingOrder("firstName");
                query.findInBackground(callback);
            }
        }
    }

    /**
     * Likes on the post, minus likes by blocked users. Without a logged-in user the callback runs
     * at once on the calling thread, with count 0 and an OBJECT_NOT_FOUND exception.
     */
    public void getLikesCountForPost(ParsePost post, CountCallback callback) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            ParseRelation<ParseUser> blockedUsers = currentUser.getRelation("blockedUsers");
            ParseQuery<ParseLike> likesQuery = ParseQuery.getQuery(ParseLike.class);
            likesQuery.whereEqualTo("post", post);
            if (blockedUsers != null) {
                likesQuery.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
            }
            likesQuery.countInBackground(callback);
        } else {
            callback.done(0, new ParseException(ParseException.OBJECT_NOT_FOUND, "No current user"));
        }
    }

    /**
     * No block filter here, unlike the post count, so likes from blocked users are counted.
     */
    public void getLikesCountForComment(ParseComment comment, CountCallback callback) {
        ParseQuery<ParseLike> likesQuery = ParseQuery.getQuery(ParseLike.class);
        likesQuery.whereEqualTo("comment", comment);
        likesQuery.countInBackground(callback);
    }

    /**
     * Includes each author so the list can show names without extra fetches, and leaves out likes
     * by blocked users.
     */
    public void getLikesForPost(ParsePost post, FindCallback<ParseLike> callback) {
        ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
        ParseQuery<ParseLike> likesQuery = ParseQuery.getQuery(ParseLike.class);
        likesQuery.whereEqualTo("post", post);
        if (blockedUsers != null) {
            likesQuery.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
        }
        likesQuery.addAscendingOrder("author");
        likesQuery.include("author");
        likesQuery.findInBackground(callback);
    }

    /**
     * Each call saves a new ParseLike. unlike deletes every like matching the author and post, so
     * repeated likes are cleared together.
     */
    public void setLike(ParseUser user, ParsePost post, SaveCallback callback) {
        ParseLike like = new ParseLike();
        like.setAuthor(user);
        like.setPost(post);
        like.saveInBackground(callback);
    }

    /**
     * Deletes every like by this user on this post. Only the last deletion reports to the
     * callback, so it can fire while earlier deletions are still pending. When no like is found,
     * the callback gets null, the same as a successful unlike.
     */
    public void unlike(ParseUser user, ParsePost post, final DeleteCallback callback) {
        ParseQuery<ParseLike> q = ParseQuery.getQuery(ParseLike.class);
        q.whereEqualTo("author", user);
        q.whereEqualTo("post", post);
        q.findInBackground(new FindCallback<ParseLike>() {
            @Override
            public void done(List<ParseLike> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        int i = 0;
                        for (ParseLike like : objects) {
                            if (i == objects.size() - 1) {
                                like.deleteInBackground(callback);
                            } else {
                                like.deleteInBackground();
                            }
                            i++;
                        }
                    } else {
                        callback.done(null);
                    }
                } else {
                    callback.done(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Comment counterpart of the post setLike; the like points at the comment instead of a post.
     */
    public void setLike(ParseUser user, ParseComment comment, SaveCallback callback) {
        ParseLike like = new ParseLike();
        like.setAuthor(user);
        like.setComment(comment);
        like.saveInBackground(callback);
    }

    /**
     * Comment counterpart of the post unlike. It keeps the same last-deletion reporting and the
     * same null result when nothing matches.
     */
    public void unlike(ParseUser user, ParseComment comment, final DeleteCallback callback) {
        ParseQuery<ParseLike> q = ParseQuery.getQuery(ParseLike.class);
        q.whereEqualTo("author", user);
        q.whereEqualTo("comment", comment);
        q.findInBackground(new FindCallback<ParseLike>() {
            @Override
            public void done(List<ParseLike> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        int i = 0;
                        for (ParseLike like : objects) {
                            if (i == objects.size() - 1) {
                                like.deleteInBackground(callback);
                            } else {
                                like.deleteInBackground();
                            }
                            i++;
                        }
                    } else {
                        callback.done(null);
                    }
                } else {
                    callback.done(e);
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Counts this user's likes on the post; any count above 0 means the user has liked it.
     */
    public void getLikesForPostFromUser(ParsePost post, ParseUser user, CountCallback callback) {
        ParseQuery<ParseLike> likesQuery = ParseQuery.getQuery(ParseLike.class);
        likesQuery.whereEqualTo("post", post);
        likesQuery.whereEqualTo("author", user);
        likesQuery.countInBackground(callback);
    }

    /**
     * Counts this user's likes on the comment; any count above 0 means the user has liked it.
     */
    public void getLikesForCommentFromUser(ParseComment comment, ParseUser user, CountCallback callback) {
        ParseQuery<ParseLike> likesQuery = ParseQuery.getQuery(ParseLike.class);
        likesQuery.whereEqualTo("comment", comment);
        likesQuery.whereEqualTo("author", user);
        likesQuery.countInBackground(callback);
    }

    /**
     * Shares a post by saving a new post that points back at it. Author, text and image are
     * copied, userShared is the current user, and originalPost links the source. The type decides
     * where the copy lands: facebook only records the share type, guild puts it in the given
     * guild, and wall puts it on the user's wall while keeping the source's guild. Any null
     * argument returns with no callback.
     */
    public void createShareEntry(final ParseUser user, final ParsePost post, final String type, final ParseGuild guild, final SaveCallback callback) {
        if (user == null || post == null || type == null || callback == null) {
            return;
        }

        // make sure you have entries for all the fields
        post.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
            @Override
            public void done(final ParsePost updatedPost, ParseException e) {
                if (e == null) {
                    final ParsePost newPost = new ParsePost();
                    newPost.setAuthor(updatedPost.getAuthor());
                    newPost.setMsgText(updatedPost.getMsgText());
                    // The sharer is always the current user; the user argument is used only as the
                    // wall owner.
                    newPost.setUserShared(ParseUser.getCurrentUser());
                    newPost.setOriginalPost(updatedPost);

                    ParseFile image = updatedPost.getImage();
                    if (image != null) {
                        newPost.put("attach_image", image);
                    }
                    // Any other type string saves the copy with no shareType.
                    if (type.equals("facebook")) {
                        newPost.put("shareType", "facebook");
                    } else if (type.equals("guild")) {
                        // A guild share without a guild is still saved, but with neither guild nor
                        // shareType set.
                        if (guild != null) {
                            newPost.setGuild(guild);
                            newPost.put("shareType", "guild");
                        } else {
                            Log.e(TAG, "Tried to share a post in guild, but guild is null");
                        }
                    } else if (type.equals("wall")) {
                        newPost.setUserWall(user);
                        newPost.put("shareType", "wall");

                        // set guild if exists
                        ParseGuild guildOld = updatedPost.getGuild();
                        if (guildOld != null) {
                            newPost.setGuild(guildOld);
                        }
                    }

                    newPost.saveInBackground(callback);

                } else {
                    Log.e(TAG, "Cannot share a post, post update issue: " + e.getLocalizedMessage());
                    callback.done(e);
                }
            }
        });

    }

    /**
     * Puts a copy of the post's image on the user's wall, crediting the post's author and
     * recording the user as sharer. Only attach_image is copied, not the text, and a post without
     * an image saves nothing.
     */
    public void shareMediaOnWall(ParsePost post, ParseUser user, SaveCallback callback) {
        if (post == null || user == null || callback == null) {
            return;
        }
        ParsePost p = new ParsePost();
        ParseFile file = post.getParseFile("attach_image");
        if (file != null) {
            p.put("attach_image", file);
            p.setUserWall(user);
            p.setAuthor(post.getAuthor());
            p.setOriginalPost(post);
            p.setUserShared(user);
            p.saveInBackground(callback);
        }
    }

    /**
     * Shares are posts whose originalPost points at this post, as createShareEntry and
     * shareMediaOnWall create them. This counts those copies minus any whose author is blocked.
     */
    public void getSharesCountForPost(ParsePost post, CountCallback callback) {
        ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
        ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
        q.whereEqualTo("originalPost", post);
        if (blockedUsers != null) {
            q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
        }
        q.countInBackground(callback);
    }

    /**
     * Replies are also ParseComment rows with the same post, so they are counted together with
     * top-level comments. Comments by blocked users are left out.
     */
    public void getCommentsCountForPost(ParsePost post, CountCallback callback) {
        ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
        ParseQuery<ParseComment> q = ParseQuery.getQuery(ParseComment.class);
        q.whereEqualTo("post", post);
        if (blockedUsers != null) {
            q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
        }
        q.countInBackground(callback);
    }

    /**
     * One page of the post's comments, newest first, with authors included. Replies appear here
     * too because they carry the same post.
     */
    public void getCommentsForPost(ParsePost post, FindCallback<ParseComment> callback, int skip, int limit) {
        ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
        ParseQuery<ParseComment> q = ParseQuery.getQuery(ParseComment.class);
        q.whereEqualTo("post", post);
        if (blockedUsers != null) {
            q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
        }
        q.addDescendingOrder("createdAt");
        q.include("author");
        q.setSkip(skip).setLimit(limit);
        q.findInBackground(callback);
    }

    /**
     * Returns the count most recent comments, newest first, with authors included. A null
     * argument, or a count of 0 or less, returns with no callback.
     */
    public void getFirstCommentsForPost(ParsePost post, FindCallback<ParseComment> callback, int count) {
        if (post == null || callback == null || count <= 0) {
            return;
        }

        ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
        ParseQuery<ParseComment> q = ParseQuery.getQuery(ParseComment.class);
        q.whereEqualTo("post", post);
        if (blockedUsers != null) {
            q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
        }
        q.addDescendingOrder("createdAt");
        q.include("author");
        q.setLimit(count);
        q.findInBackground(callback);
    }

    /**
     * Replies to one comment, newest first, with authors included. Unlike the post-level comment
     * queries, no block filter is applied.
     */
    public void getRepliesForComment(ParsePost post, ParseComment comment, FindCallback<ParseComment> callback, int skip, int limit) {
        ParseQuery<ParseComment> q = ParseQuery.getQuery(ParseComment.class);
        q.whereEqualTo("post", post);
        q.whereEqualTo("replyTo", comment);
        q.addDescendingOrder("createdAt");
        q.include("author");
        q.setSkip(skip).setLimit(limit);
        q.findInBackground(callback);
    }

    /**
     * An empty text or any null argument returns without saving and without calling back.
     */
    public void leaveComment(String text, ParsePost post, ParseUser user, SaveCallback callback) {
        if (text == null || text.equals("") || post == null || user == null || callback == null) {
            return;
        }
        ParseComment comment = new ParseComment();
        comment.setAuthor(user);
        comment.setPost(post);
        comment.setText(text);
        comment.saveInBackground(callback);
    }

    /**
     * Saves the reply as a comment on the same post with replyTo set, so getRepliesForComment
     * finds it by both fields.
     */
    public void leaveReplyForComment(String text, ParsePost post, ParseComment commentTrg, ParseUser user, SaveCallback callback) {
        if (text == null || text.equals("") || post == null || user == null || callback == null) {
            return;
        }
        ParseComment comment = new ParseComment();
        comment.setAuthor(user);
        comment.setPost(post);
        comment.setText(text);
        comment.setReplyTo(commentTrg);
        comment.saveInBackground(callback);
    }


    /**
     * A null comment or callback returns without deleting anything.
     */
    public void deleteComment(ParseComment comment, DeleteCallback callback) {
        if (comment == null || callback == null) {
            return;
        }

        comment.deleteInBackground(callback);
    }

    /**
     * Adds the post to the user's blockedPosts relation and saves the user. The guild feed queries
     * then skip the post through that relation.
     */
    public void blockPost(ParsePost post, ParseUser user, SaveCallback callback) {
        if (user == null || post == null || callback == null) {
            return;
        }

        ParseRelation<ParsePost> pr = user.getRelation("blockedPosts");
        if (pr != null) {
            pr.add(post);
            user.saveInBackground(callback);
        }
    }

    /**
     * Adds the user to blockedUsers and saves. The count, feed, like, comment and member queries
     * in this class read that relation to hide the blocked user's content.
     */
    public void blockUser(ParseUser user, ParseUser blockedUser, SaveCallback callback) {
        if (user == null || blockedUser == null || callback == null) {
            return;
        }
        ParseRelation<ParseUser> pr = user.getRelation("blockedUsers");
        if (pr != null) {
            pr.add(blockedUser);
            user.saveInBackground(callback);
        }
    }

    /**
     * Records a friend request with the requester as user1 and status waiting. acceptFriendRequest
     * later sets the row to approved, and rejectFriendRequest sets it to cancelled. Pending rows
     * show up only in getFriendsOrFriendRequestsForUser and getRelationStatus.
     */
    public void makeFriend(ParseUser you, ParseUser otherUser, SaveCallback callback) {
        if (you == null || otherUser == null || callback == null) {
            return;
        }
        ParseRelations rel = new ParseRelations();
        rel.setUser1(you);
        rel.setUser2(otherUser);
        rel.setStatus("waiting");
        rel.setType("friend");
        rel.saveInBackground(callback);
    }

    /**
     * Finds approved friend rows where the user sits on either side, then keeps the other side of
     * each row. Example: a row with user1 A and user2 B, asked for B, yields A. The users come
     * back as pointers without fields, unlike getFriendsForUserSync, which includes both sides.
     */
    public void getFriendsForUser(ParseUser user, final FindCallback<ParseUser> callback) {
        Log.d("friends_list", "getFriendsForUser");
        if (user == null || callback == null) {
            return;
        }

        final String id = user.getObjectId();
        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", user);
        q1.whereEqualTo("type", "friend");
        q1.whereEqualTo("status", "approved");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user2", user);
        q2.whereEqualTo("type", "friend");
        q2.whereEqualTo("status", "approved");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        // ParseQuery.or combines sub-queries on the same class; a row is returned if it satisfies
        // either one.
        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        mainQuery.findInBackground(new FindCallback<ParseRelations>() {
            @Override
            public void done(List<ParseRelations> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        List<ParseUser> friends = new ArrayList<>();
                        for (ParseRelations r : objects) {
                            ParseUser u1 = r.getUser1();
                            ParseUser u2 = r.getUser2();
                            if (id != null && u1 != null && u2 != null) {
                                // A row whose two sides both carry this id adds no one.
                                if (!u1.getObjectId().equals(id)) {
                                    friends.add(u1);
                                } else if (!u2.getObjectId().equals(id)) {
                                    friends.add(u2);
                                }
                            }
                        }
                        callback.done(friends, e);
                    } else {
                        callback.done(null, e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Like getFriendsForUser but also accepts waiting rows. Pending requests, outgoing and
     * incoming, appear next to friends, and the returned list does not say which is which.
     */
    public void getFriendsOrFriendRequestsForUser(ParseUser user, final FindCallback<ParseUser> callback) {
        Log.d("friends_list", "getFriendsForUser");
        if (user == null || callback == null) {
            return;
        }

        final String id = user.getObjectId();
        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", user);
        q1.whereEqualTo("type", "friend");
        q1.whereContainedIn("status", Arrays.asList("approved", "waiting"));

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user2", user);
        q2.whereEqualTo("type", "friend");
        q2.whereContainedIn("status", Arrays.asList("approved", "waiting"));

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        mainQuery.findInBackground(new FindCallback<ParseRelations>() {
            @Override
            public void done(List<ParseRelations> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        List<ParseUser> friends = new ArrayList<>();
                        for (ParseRelations r : objects) {
                            ParseUser u1 = r.getUser1();
                            ParseUser u2 = r.getUser2();
                            if (id != null && u1 != null && u2 != null) {
                                if (!u1.getObjectId().equals(id)) {
                                    friends.add(u1);
                                } else if (!u2.getObjectId().equals(id)) {
                                    friends.add(u2);
                                }
                            }
                        }
                        callback.done(friends, e);
                    } else {
                        callback.done(null, e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }


    /**
     * Union of posts the user wrote and posts the user shared, where shares are ParseShare rows
     * whose post key holds the post's objectId. Results are newest first, with author and guild
     * included. A null argument returns with no callback.
     */
    public void getPostsForUserWall(ParseUser user, final FindCallback<ParsePost> callback) {
        if (user == null || callback == null) {
            return;
        }

        ParseQuery<ParseShare> sq = ParseQuery.getQuery(ParseShare.class);
        sq.whereEqualTo("author", user);

        ParseQuery<ParsePost> pq2 = ParseQuery.getQuery(ParsePost.class);
        pq2.whereMatchesKeyInQuery("objectId", "post", sq);

        ParseQuery<ParsePost> pq = ParseQuery.getQuery(ParsePost.class);
        pq.whereEqualTo("author", user);

        List<ParseQuery<ParsePost>> queries2 = new ArrayList<>();
        queries2.add(pq);
        queries2.add(pq2);

        ParseQuery<ParsePost> mainQuery2 = ParseQuery.or(queries2);

        mainQuery2.include("author");
        mainQuery2.include("guild");
        mainQuery2.addDescendingOrder("createdAt");
        mainQuery2.findInBackground(callback);
    }

    /**
     * Blocking, unpaged form of getPostsForUserWall, built from the same two queries.
     */
    public List<ParsePost> getPostsForUserWallSync(ParseUser user) throws ParseException {
        if (user == null) {
            return null;
        }

        ParseQuery<ParseShare> sq = ParseQuery.getQuery(ParseShare.class);
        sq.whereEqualTo("author", user);

        ParseQuery<ParsePost> pq2 = ParseQuery.getQuery(ParsePost.class);
        pq2.whereMatchesKeyInQuery("objectId", "post", sq);

        ParseQuery<ParsePost> pq = ParseQuery.getQuery(ParsePost.class);
        pq.whereEqualTo("author", user);

        List<ParseQuery<ParsePost>> queries2 = new ArrayList<>();
        queries2.add(pq);
        queries2.add(pq2);

        ParseQuery<ParsePost> mainQuery2 = ParseQuery.or(queries2);

        mainQuery2.include("author");
        mainQuery2.include("guild");
        mainQuery2.addDescendingOrder("createdAt");
        return mainQuery2.find();
    }


    /**
     * Paged wall made of posts the user wrote, posts placed on the user's wall, and posts the user
     * shared. createShareEntry and shareMediaOnWall fill those fields. This form reads post fields
     * rather than ParseShare rows, and includes originalPost so a share can show its source
     * without another fetch.
     */
    public List<ParsePost> getPostsForUserWallSync(ParseUser user, int skip, int limit) throws ParseException {
        if (user == null) {
            return null;
        }

        ParseQuery<ParsePost> pq1 = ParseQuery.getQuery(ParsePost.class);
        pq1.whereEqualTo("author", user);

        ParseQuery<ParsePost> pq2 = ParseQuery.getQuery(ParsePost.class);
        pq2.whereEqualTo("userWall", user);

        ParseQuery<ParsePost> pq3 = ParseQuery.getQuery(ParsePost.class);
        pq3.whereEqualTo("userShared", user);

        List<ParseQuery<ParsePost>> queries2 = new ArrayList<>();
        queries2.add(pq1);
        queries2.add(pq2);
        queries2.add(pq3);

        ParseQuery<ParsePost> mainQuery2 = ParseQuery.or(queries2);

        mainQuery2.include("author");
        mainQuery2.include("guild");
        mainQuery2.include("userShared");
        mainQuery2.include("originalPost");
        mainQuery2.addDescendingOrder("createdAt");
        mainQuery2.setSkip(skip).setLimit(limit);
        return mainQuery2.find();
    }

    /**
     * Blocking form of getFriendsForUser. Both sides of each row are included, so the returned
     * users have their fields loaded.
     */
    public List<ParseUser> getFriendsForUserSync(ParseUser user) throws ParseException {
        Log.d("friends_list", "getFriendsForUserSync");
        if (user == null) {
            return null;
        }

        String id = user.getObjectId();
        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", user);
        q1.whereEqualTo("type", "friend");
        q1.whereEqualTo("status", "approved");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user2", user);
        q2.whereEqualTo("type", "friend");
        q2.whereEqualTo("status", "approved");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);
        mainQuery.include("user1");
        mainQuery.include("user2");

        List<ParseRelations> objects = mainQuery.find();

        if (objects != null) {
            List<ParseUser> list = new ArrayList<>();
            for (ParseRelations r : objects) {
                ParseUser u1 = r.getUser1();
                ParseUser u2 = r.getUser2();
                if (id != null && u1 != null && u2 != null) {
                    if (!u1.getObjectId().equals(id)) {
                        list.add(u1);
                    } else if (!u2.getObjectId().equals(id)) {
                        list.add(u2);
                    }
                }
            }
            return list;
        }

        return null;
    }


    /**
     * Looks for an approved friend row in either direction. The callback gets the matching rows,
     * empty when the two are not friends, and null users return with no callback.
     */
    public void isFriend(final ParseUser u1, final ParseUser u2, final FindCallback<ParseRelations> callback) {
        if (u1 == null || u2 == null) {
            return;
        }

        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", u1);
        q1.whereEqualTo("user2", u2);
        q1.whereEqualTo("status", "approved");
        q1.whereEqualTo("type", "friend");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user1", u2);
        q2.whereEqualTo("user2", u1);
        q2.whereEqualTo("status", "approved");
        q2.whereEqualTo("type", "friend");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        mainQuery.findInBackground(callback);
    }

    /**
     * Blocking form of isFriend; a query error is logged and answered as false.
     */
    public boolean isFriendSync(ParseUser u1, ParseUser u2) {
        if (u1 == null || u2 == null) {
            return false;
        }

        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", u1);
        q1.whereEqualTo("user2", u2);
        q1.whereEqualTo("status", "approved");
        q1.whereEqualTo("type", "friend");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user1", u2);
        q2.whereEqualTo("user2", u1);
        q2.whereEqualTo("status", "approved");
        q2.whereEqualTo("type", "friend");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        try {
            List<ParseRelations> result = mainQuery.find();
            return result != null && result.size() > 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when queriedUser is in the first user's blockedUsers relation. The check is one-way, so
     * a block made by the other user does not show, and query errors count as false.
     */
    public boolean isBlockedSync(ParseUser userWithBlockedUsers, ParseUser queriedUser) {
        if (userWithBlockedUsers == null || queriedUser == null) {
            return false;
        }

        ParseRelation<ParseUser> rel = userWithBlockedUsers.getRelation("blockedUsers");
        if (rel != null) {
            ParseQuery<ParseUser> q = rel.getQuery();
            q.whereEqualTo("objectId", queriedUser.getObjectId());
            try {
                List<ParseUser> result = q.find();
                return result != null && result.size() > 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Returns friend rows in either direction whatever their status, so the caller can read
     * whether the pair is waiting, approved or cancelled.
     */
    public void getRelationStatus(final ParseUser u1, final ParseUser u2, final FindCallback<ParseRelations> callback) {
        if (u1 == null || u2 == null) {
            return;
        }

        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", u1);
        q1.whereEqualTo("user2", u2);
        q1.whereEqualTo("type", "friend");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user1", u2);
        q2.whereEqualTo("user2", u1);
        q2.whereEqualTo("type", "friend");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        mainQuery.findInBackground(callback);
    }


    /**
     * Deletes every approved friend row between the two users. Only the last deletion reports, and
     * when nothing matched the callback gets null, the same as success.
     */
    public void unfriend(final ParseUser u1, final ParseUser u2, final DeleteCallback callback) {
        if (u1 == null || u2 == null) {
            return;
        }

        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", u1);
        q1.whereEqualTo("user2", u2);
        q1.whereEqualTo("status", "approved");
        q1.whereEqualTo("type", "friend");

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user1", u2);
        q2.whereEqualTo("user2", u1);
        q2.whereEqualTo("status", "approved");
        q2.whereEqualTo("type", "friend");

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);

        mainQuery.findInBackground(new FindCallback<ParseRelations>() {
            @Override
            public void done(List<ParseRelations> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && !objects.isEmpty()) {
                        int i = 0;
                        for (ParseRelations rel : objects) {
                            if (i < objects.size() - 1) {
                                rel.deleteInBackground();
                            } else {
                                rel.deleteInBackground(callback);
                            }
                            i++;
                        }
                    } else {
                        callback.done(e);
                    }
                } else {
                    e.printStackTrace();
                    callback.done(e);
                }
            }
        });
    }


    /**
     * Pages through guilds whose users key contains the user; a null user returns with no
     * callback.
     */
    public void getGuildsForUser(int skip, int limit, ParseUser user, FindCallback<ParseGuild> callback) {
        if (user != null) {
            ParseQuery<ParseGuild> q = ParseQuery.getQuery(ParseGuild.class);
            q.whereContainedIn("users", Arrays.asList(user));
            q.setSkip(skip).setLimit(limit);
            q.findInBackground(callback);
        }
    }


    /**
     * The user's builds, sorted by game so entries for one game sit together.
     */
    public void getBuildsGamesForUser(ParseUser user, FindCallback<ParseBuild> callback) {
        if (user != null) {
            ParseQuery<ParseBuild> q = ParseQuery.getQuery(ParseBuild.class);
            q.whereEqualTo("user", user);
            q.addAscendingOrder("game");
            q.findInBackground(callback);
        }
    }

    /**
     * Reports through the count: the number of leaders when the user is one of them, or -1 when
     * the user is not a leader or the query fails. Example: with leaders A and B, asking for A
     * gives 2. Only a result of 1 therefore means the user is the sole leader. A null argument or
     * missing relation returns with no callback.
     */
    public void isUserOnlyLeaderForGuild(final ParseUser user, final ParseGuild guild, final CountCallback callback) {
        if (user != null && guild != null) {
            ParseRelation<ParseUser> leaders = guild.getRelation("leaders");
            if (leaders != null) {
                ParseQuery<ParseUser> uq = leaders.getQuery();
                uq.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        if (e == null) {
                            if (objects != null) {
                                boolean isLeader = false;
                                for (ParseUser leader : objects) {
                                    // Matched by objectId because the fetched rows are separate
                                    // objects, not the instance passed in.
                                    if (user.getObjectId().equals(leader.getObjectId())) {
                                        isLeader = true;
                                        break;
                                    }
                                }
                                if (isLeader) {
                                    callback.done(objects.size(), e);
                                } else {
                                    callback.done(-1, e);
                                }
                            } else {
                                callback.done(-1, e);
                            }
                        } else {
                            e.printStackTrace();
                            callback.done(-1, e);
                        }
                    }
                });
            }
        }
    }

    /**
     * onSuccess means the user is a leader. onFail with an empty string means the user is not one,
     * and onFail with text means the query failed.
     */
    public void isUserLeaderOfGuild(final ParseUser user, final ParseGuild guild, final SuccessFailCallback callback) {
        if (user != null && guild != null && callback != null) {
            ParseRelation<ParseUser> rel = guild.getRelation("leaders");
            ParseQuery<ParseUser> q = rel.getQuery();
            q.whereEqualTo("objectId", user.getObjectId());
            q.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (objects != null && objects.size() > 0) {
                            callback.onSuccess();
                        } else {
                            callback.onFail("");
                        }
                    } else {
                        e.printStackTrace();
                        callback.onFail(e.getLocalizedMessage());
                    }
                }
            });
        }
    }


    /**
     * Fetches the guild first, then ORs a leaders query and a co-leaders query for the user's id.
     * Success comes if either returns a row, with the same empty-string convention for not found
     * as isUserLeaderOfGuild.
     */
    public void isUserLeaderColeaderOfGuild(final ParseUser user, final ParseGuild guild, final SuccessFailCallback callback) {
        if (user != null && guild != null && callback != null) {
            guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                @Override
                public void done(ParseGuild guildUpdated, ParseException e) {
                    if (e == null && guildUpdated != null) {
                        ParseRelation<ParseUser> rel = guildUpdated.getRelation("leaders");
                        ParseQuery<ParseUser> q1 = rel.getQuery();
                        q1.whereEqualTo("objectId", user.getObjectId());

                        ParseRelation<ParseUser> rel2 = guildUpdated.getRelation("coleaders");
                        ParseQuery<ParseUser> q2 = rel2.getQuery();
                        q2.whereEqualTo("objectId", user.getObjectId());

                        List<ParseQuery<ParseUser>> queries = new ArrayList<>();
                        queries.add(q1);
                        queries.add(q2);

                        ParseQuery<ParseUser> mainQuery = ParseQuery.or(queries);
                        mainQuery.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> objects, ParseException e) {
                                if (e == null) {
                                    if (objects != null && objects.size() > 0) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onFail("");
                                    }
                                } else {
                                    e.printStackTrace();
                                    callback.onFail(e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Removes the user from all three role relations in one save and sends the left-guild notice.
     * It then leaves the guild's QuickBlox chat: the XMPP room is left and this device's QuickBlox
     * id is removed from the occupants. The callback gets null only after that chat step succeeds,
     * or right away when the guild has no chat id. Chat failures arrive as CONNECTION_FAILED even
     * though the guild save has already gone through.
     */
    public void leaveGuild(final ParseGuild guild, final ParseUser user, final SaveCallback callback) {
        if (guild == null || user == null || callback == null)
            return;

        ParseRelation<ParseUser> leaders = guild.getRelation("leaders");
        ParseRelation<ParseUser> coleaders = guild.getRelation("coleaders");
        ParseRelation<ParseUser> users = guild.getRelation("users");

        leaders.remove(user);
        coleaders.remove(user);
        users.remove(user);

        guild.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userId", user.getObjectId());
                    params.put("userName", FormatUtils.getFullName(user));
                    params.put("guildId", guild.getObjectId());
                    params.put("guildName", guild.getName());
                    ParseCloud.callFunctionInBackground("notifyUserLeftGuild", params);

                    guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                        @Override
                        public void done(ParseGuild object, ParseException e) {
                            if (e == null && object != null) {
                                String qbId = object.getQbId();
                                if (qbId != null && !qbId.equals("")) {

                                    QBRestChatService.getChatDialogById(qbId).performAsync(new QBEntityCallback<QBChatDialog>() {
                                        @Override
                                        public void onSuccess(QBChatDialog dialog, Bundle bundle) {
                                            if (dialog != null) {
                                                try {
                                                    // The room is left before the occupant update, and a
                                                    // failure here returns before the occupant list is
                                                    // touched.
                                                    dialog.leave();
                                                } catch (XMPPException | SmackException.NotConnectedException e) {
                                                    e.printStackTrace();
                                                    Log.e(TAG, "Cannot leave guild chat: " + e.getLocalizedMessage());
                                                    callback.done(new ParseException(ParseException.CONNECTION_FAILED, ""));
                                                    return;
                                                }

                                                // remove the current user from the guild chat occupants
                                                QBClient client = QBClient.getInstance();
                                                // The id removed is the chat user signed in on this
                                                // device, read from QBClient, not one taken from the
                                                // user argument.
                                                int myQbId = client.getCurrentUserId();
                                                if (myQbId > 0) {
                                                    QBDialogRequestBuilder qr = new QBDialogRequestBuilder();
                                                    qr.removeUsers(new int[]{myQbId});
                                                    QBRestChatService.updateGroupChatDialog(dialog, qr).performAsync(new QBEntityCallback<QBChatDialog>() {
                                                        @Override
                                                        public void onSuccess(QBChatDialog dialog, Bundle bundle) {
                                                            callback.done(null);
                                                        }

                                                        @Override
                                                        public void onError(QBResponseException e) {
                                                            e.printStackTrace();
                                                            Log.e(TAG, "Cannot remove myself from guild chat occupants: " + e.getLocalizedMessage());
                                                            callback.done(new ParseException(ParseException.CONNECTION_FAILED, ""));
                                                        }
                                                    });
                                                } else {
                                                    Log.e(TAG, "Cannot get my QB id");
                                                    callback.done(new ParseException(ParseException.CONNECTION_FAILED, ""));
                                                }
                                            } else {
                                                callback.done(new ParseException(ParseException.CONNECTION_FAILED, ""));
                                            }
                                        }

                                        @Override
                                        public void onError(QBResponseException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "leaveGuild: cannot find guild chat to leave - " + e.getLocalizedMessage());
                                            callback.done(new ParseException(ParseException.CONNECTION_FAILED, e.getMessage()));
                                        }
                                    });

                                } else {
                                    callback.done(e);
                                }
                            } else {
                                callback.done(e);
                            }
                        }
                    });
                } else {
                    callback.done(e);
                }
            }
        });
    }

    /**
     * Guilds where the user is in leaders or in coleaders, found by one OR query;
     * createGuildChatsIfNeeded uses it to find the guilds that need chats.
     */
    public void findAllAdminGuilds(ParseUser user, FindCallback<ParseGuild> callback) {
        if (user != null && callback != null) {
            ParseQuery<ParseGuild> q1 = ParseQuery.getQuery(ParseGuild.class);
            q1.whereEqualTo("leaders", user);

            ParseQuery<ParseGuild> q2 = ParseQuery.getQuery(ParseGuild.class);
            q2.whereEqualTo("coleaders", user);

            List<ParseQuery<ParseGuild>> queries = new ArrayList<>();
            queries.add(q1);
            queries.add(q2);

            ParseQuery<ParseGuild> mainQuery = ParseQuery.or(queries);
            mainQuery.findInBackground(callback);
        }
    }

    /**
     * Runs three queries one after another: leaders, then co-leaders, then members, each starting
     * only after the previous callback returns. A null relation stops the chain, and the later
     * callbacks never run. The lists can overlap, since addLeaderAsMemberToGuild puts a leader in
     * users as well.
     */
    public void getAllGuildMembers(final ParseGuild guild,
                                   final FindCallback<ParseUser> callbackLeaders,
                                   final FindCallback<ParseUser> callbackCoLeaders,
                                   final FindCallback<ParseUser> callbackMembers) {
        if (guild != null && callbackLeaders != null && callbackCoLeaders != null && callbackMembers != null) {
            final ParseRelation<ParseUser> leadersRelation = guild.getRelation("leaders");
            final ParseRelation<ParseUser> coleadersRelation = guild.getRelation("coleaders");
            final ParseRelation<ParseUser> membersRelation = guild.getRelation("users");

            if (leadersRelation != null) {
                ParseQuery<ParseUser> lq = leadersRelation.getQuery();
                lq.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        callbackLeaders.done(objects, e);

                        if (coleadersRelation != null) {
                            ParseQuery<ParseUser> cq = coleadersRelation.getQuery();
                            cq.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> objects, ParseException e) {
                                    callbackCoLeaders.done(objects, e);

                                    if (membersRelation != null) {
                                        ParseQuery<ParseUser> mq = membersRelation.getQuery();
                                        mq.findInBackground(callbackMembers);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * Every user in the users relation, with no block filter or ordering.
     */
    public void getGuildMembers(ParseGuild guild, FindCallback<ParseUser> callbackMembers) {
        if (guild != null && callbackMembers != null) {
            final ParseRelation<ParseUser> membersRelation = guild.getRelation("users");

            if (membersRelation != null) {
                ParseQuery<ParseUser> mq = membersRelation.getQuery();
                mq.findInBackground(callbackMembers);
            }
        }
    }

    /**
     * Pending join requests, read from the same relation that joinRequestWasSent checks.
     */
    public void getGuildRequests(ParseGuild guild, FindCallback<ParseUser> callback) {
        if (guild != null && callback != null) {
            final ParseRelation<ParseUser> requests = guild.getRelation("join_requests");
            if (requests != null) {
                ParseQuery<ParseUser> q = requests.getQuery();
                q.findInBackground(callback);
            }
        }
    }

    /**
     * Role 0 makes the user a leader, 1 a co-leader and 2 a plain member; anything outside 0 to 2
     * returns with no callback. The user is first taken out of both leader relations, so for role
     * 2 the save only strips those roles. Example: a co-leader moved to role 0 is removed from
     * coleaders and added to leaders in the same save. The membership notice is sent after the
     * fetch, whatever the save outcome.
     */
    public void changeUserRole(final ParseUser user, final ParseGuild guild, int role, SaveCallback callback) {
        if (user == null || guild == null || role < 0 || role > 2 || callback == null) {
            return;
        }

        // first, remove user from leaders and co-leaders
        ParseRelation<ParseUser> rel = guild.getRelation("leaders");
        rel.remove(user);
        rel = guild.getRelation("coleaders");
        rel.remove(user);

        // then insert into the right relation
        rel = null;
        String status = null;
        switch (role) {
            case 0:
                // leader
                rel = guild.getRelation("leaders");
                status = "leader";
                break;
            case 1:
                // co-leader
                rel = guild.getRelation("coleaders");
                status = "co-leader";
                break;
            case 2:
                // member
                rel = guild.getRelation("users");
                status = "member";
                break;
        }
        if (rel != null) {
            if (role != 2) {
                rel.add(user);
            } // a member stays in the users relation, nothing to add
            guild.saveInBackground(callback);
        }

        // Copied to a final local so the callback can read it. The range check above guarantees
        // the switch set it.
        final String s = status;

        guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
            @Override
            public void done(ParseGuild g, ParseException e) {
                if (e == null && g != null && s != null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userId", user.getObjectId());
                    params.put("guildId", guild.getObjectId());
                    params.put("guildName", guild.getName());
                    params.put("status", s);
                    ParseCloud.callFunctionInBackground("notifyUserMembershipChanged", params);
                }
            }

        });
    }

    /**
     * Adds the user to users and saves, with the caller's callback tied to that save. It then
     * clears any pending join request in a separate save. Once the guild is fetched, it notifies
     * the user and then the guild's leader, fetching the user first if the name fields are
     * missing.
     */
    public void joinGuildAsMember(final ParseUser user, final ParseGuild guild, final SaveCallback callback) {
        if (user == null || guild == null || callback == null) {
            return;
        }
        ParseRelation<ParseUser> rel = guild.getRelation("users");
        rel.add(user);
        guild.saveInBackground(callback);

        // Removing the request makes joinRequestWasSent answer false for this user afterwards.
        deleteJoinRequest(user, guild);

        guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
            @Override
            public void done(final ParseGuild g, ParseException e) {
                if (e == null && g != null) {
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userId", user.getObjectId());
                    params.put("guildId", g.getObjectId());
                    params.put("guildName", g.getName());
                    params.put("status", "member");
                    ParseCloud.callFunctionInBackground("notifyUserMembershipChanged", params);

                    // notify leader
                    if (user.has("firstName") &&
                            user.has("lastName")) {
                        // The params map already holds userId, guildId, guildName and status, so
                        // the leader notice carries all of those plus userName.
                        params.put("userName", user.getString("firstName") + " " + user.getString("lastName"));
                        ParseCloud.callFunctionInBackground("notifyLeaderUserJoined", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    Log.d(TAG, "Notification was sent to leader");
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser u, ParseException e) {
                                if (e == null && u != null) {
                                    params.put("userName", user.getString("firstName") + " " + user.getString("lastName"));
                                    ParseCloud.callFunctionInBackground("notifyLeaderUserJoined", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, ParseException e) {
                                            if (e == null) {
                                                Log.d(TAG, "Notification was sent to leader");
                                            } else {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Removes the user from join_requests and saves with no callback, so the outcome is not
     * reported.
     */
    public void deleteJoinRequest(ParseUser user, ParseGuild guild) {
        if (user != null && guild != null) {
            ParseRelation<ParseUser> rel = guild.getRelation("join_requests");
            rel.remove(user);
            guild.saveInBackground();
        }
    }

    /**
     * The rejection notice is sent at once, without waiting for the request removal to save.
     */
    public void rejectUserJoinRequest(final ParseUser user, final ParseGuild guild) {
        if (user != null && guild != null) {
            deleteJoinRequest(user, guild);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId", user.getObjectId());
            params.put("guildId", guild.getObjectId());
            params.put("guildName", guild.getName());
            params.put("status", "rejected");
            ParseCloud.callFunctionInBackground("notifyUserMembershipChanged", params);
        }
    }

    /**
     * Guild posts that carry an image, newest first, minus posts by blocked users.
     */
    public void getMediaForGuild(ParseGuild guild, FindCallback<ParsePost> callback) {
        if (guild != null && callback != null) {
            ParseRelation<ParseUser> blockedUsers = ParseUser.getCurrentUser().getRelation("blockedUsers");
            ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
            if (blockedUsers != null) {
                q.whereDoesNotMatchQuery("author", blockedUsers.getQuery());
            }
            q.whereEqualTo("guild", guild);
            q.whereExists("attach_image");
            q.addDescendingOrder("createdAt");
            q.findInBackground(callback);
        }
    }

    /**
     * Stores the current user's objectId under userId on this device's installation record; does
     * nothing when no one is logged in.
     */
    public void linkUserToCurrentInstallation() {
        ParseInstallation inst = ParseInstallation.getCurrentInstallation();
        ParseUser cu = ParseUser.getCurrentUser();
        if (cu != null && inst != null) {
            inst.put("userId", cu.getObjectId());
            inst.saveInBackground();
        }
    }

    /**
     * Finds friend rows between the two users in either direction and sets the first one found to
     * approved. The query ignores type and status, so any row between the pair qualifies.
     */
    public void acceptFriendRequest(ParseUser friend, ParseUser you, final SaveCallback callback) {
        if (friend == null || you == null || callback == null) {
            return;
        }

        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", friend);
        q1.whereEqualTo("user2", you);

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user2", friend);
        q2.whereEqualTo("user1", you);

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);
        mainQuery.findInBackground(new FindCallback<ParseRelations>() {
            @Override
            public void done(List<ParseRelations> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        ParseRelations rel = objects.get(0);
                        rel.setStatus("approved");
                        rel.saveInBackground(callback);
                    }
                } else {
                    e.printStackTrace();
                    callback.done(e);
                }
            }
        });

    }

    /**
     * Same lookup as acceptFriendRequest but sets the first row to cancelled. Cancelled rows drop
     * out of the friend list queries here, since those ask for approved or waiting.
     */
    public void rejectFriendRequest(ParseUser friend, ParseUser you, final SaveCallback callback) {
        if (friend == null || you == null || callback == null) {
            return;
        }
        ParseQuery<ParseRelations> q1 = ParseQuery.getQuery(ParseRelations.class);
        q1.whereEqualTo("user1", friend);
        q1.whereEqualTo("user2", you);

        ParseQuery<ParseRelations> q2 = ParseQuery.getQuery(ParseRelations.class);
        q2.whereEqualTo("user2", friend);
        q2.whereEqualTo("user1", you);

        List<ParseQuery<ParseRelations>> queries = new ArrayList<>();
        queries.add(q1);
        queries.add(q2);

        ParseQuery<ParseRelations> mainQuery = ParseQuery.or(queries);
        mainQuery.findInBackground(new FindCallback<ParseRelations>() {
            @Override
            public void done(List<ParseRelations> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        ParseRelations rel = objects.get(0);
                        rel.setStatus("cancelled");
                        rel.saveInBackground(callback);
                    }
                } else {
                    e.printStackTrace();
                    callback.done(e);
                }
            }
        });
    }

    /**
     * Returns events lying wholly inside the window: start at or after startDate and end at or
     * before endDate. An event that begins before the window or runs past its end is left out.
     * endDate must be strictly after startDate, otherwise nothing happens and no callback runs.
     */
    public void loadEventsForDate(ParseGuild guild, Date startDate, Date endDate, FindCallback<ParseEvent> callback) {
        if (guild == null || startDate == null || endDate == null || !endDate.after(startDate) || callback == null) {
            return;
        }
        ParseQuery<ParseEvent> q = ParseQuery.getQuery(ParseEvent.class);
        q.whereEqualTo("guild", guild);
        q.whereGreaterThanOrEqualTo("startTime", startDate);
        q.whereLessThanOrEqualTo("endTime", endDate);
        q.findInBackground(callback);
    }

    /**
     * Adds the user, together with every current guild member, to the guild's QuickBlox chat,
     * creating the chat if the guild has no chat id yet. All work and every callback, onProgress
     * included, run on the AsyncTask worker thread, so UI changes made from them must be posted to
     * the main thread. Each successful path also calls notifyUserAddedToChat.
     */
    public void addUserToGuildChat(final ParseUser user, final ParseGuild guild, final AddUserGuildChatCallback callback) {
        if (user == null || guild == null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (callback != null) {
                    callback.onProgress();
                }

                try {
                    // Blocking fetches, allowed here because doInBackground runs off the main
                    // thread.
                    final ParseUser u = user.fetchIfNeeded();
                    final ParseGuild g = (ParseGuild) guild.fetchIfNeeded();
                    if (u != null && g != null) {
                        final int userQBId = u.getInt("qbid");
                        final String guildQBId = g.getQbId();

                        ParseRelation<ParseUser> rel = guild.getRelation("users");
                        List<ParseUser> members = rel.getQuery().find();

                        int occupantIdsList[] = null;
                        if (members != null) {
                            // One extra slot holds the new user's id. Example: three members give
                            // a four-slot array, with members in slots 0 to 2 and the new user in
                            // slot 3.
                            occupantIdsList = new int[members.size() + 1];
                            int i = 0;
                            for (ParseUser member : members) {
                                int qbId = member.getInt("qbid");
                                if (qbId > 0) {
                                    occupantIdsList[i] = qbId;
                                }
                                i++;
                            }
                        }

                        if (occupantIdsList == null) {
                            if (callback != null) {
                                callback.onFail(null);
                            }
                        } else {
                            // add the new user's quickblox id to occupants
                            occupantIdsList[occupantIdsList.length - 1] = userQBId;

                            QBChatService chatService = QBChatService.getInstance();
                            DiscussionHistory discussionHistory = new DiscussionHistory();
                            discussionHistory.setMaxStanzas(0);

                            // A stored chat id means the dialog already exists, so users are added
                            // to it. With no id, a new dialog is created from the whole list.
                            if (guildQBId != null) {
                                // add the occupants to the existing quickblox guild chat
                                QBChatDialog qbDialog  = QBRestChatService.getChatDialogById(guildQBId).perform();
                                if (qbDialog != null) {
                                    QBDialogRequestBuilder qr = new QBDialogRequestBuilder();
                                    // addUsers receives every id in the list, not only the new
                                    // user's, so members missing from the dialog are added too.
                                    qr.addUsers(occupantIdsList);
                                    qbDialog = QBRestChatService.updateGroupChatDialog(qbDialog, qr).perform();

                                    try {
                                        qbDialog.initForChat(chatService);
                                        qbDialog.join(discussionHistory);
                                    } catch (XMPPException | SmackException e) {
                                        e.printStackTrace();
                                        if (callback != null) {
                                            callback.onFail(null);
                                        }
                                        return null;
                                    }

                                    g.setQbId(qbDialog.getDialogId());

                                    if (callback != null) {
                                        callback.onSuccess(g, qbDialog);
                                    }

                                    // send notification about the new member of the group
                                    final HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("userId", u.getObjectId());
                                    params.put("chatId", qbDialog.getDialogId());
                                    ParseCloud.callFunctionInBackground("notifyUserAddedToChat", params);

                                } else {
                                    if (callback != null) {
                                        callback.onFail(null);
                                    }
                                }
                            } else {
                                // create the chat dialog with all the guild members
                                if (occupantIdsList.length > 0) {
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    for (int id : occupantIdsList) {
                                        ids.add(id);
                                    }

                                    QBChatDialog dialog = new QBChatDialog();
                                    dialog.setName(Utils.getGuildChatName(g.getName(), g.getObjectId()));
                                    dialog.setType(QBDialogType.GROUP);
                                    dialog.setOccupantsIds(ids);

                                    try {
                                        QBChatDialog qbDialog = QBRestChatService.createChatDialog(dialog).perform();
                                        if (qbDialog != null) {
                                            try {
                                                qbDialog.initForChat(chatService);
                                                qbDialog.join(discussionHistory);
                                            }  catch (XMPPException | SmackException e) {
                                                e.printStackTrace();
                                                if (callback != null) {
                                                    callback.onFail(null);
                                                }
                                                return null;
                                            }
                                            // The guild is saved with the new chat id before
                                            // onSuccess. A save failure goes to onFail with the
                                            // ParseException, and onSuccess is then not called.
                                            g.setQbId(qbDialog.getDialogId());
                                            g.save();

                                            if (callback != null) {
                                                callback.onSuccess(g, qbDialog);
                                            }

                                            // send notification about the new member of the group
                                            final HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("userId", u.getObjectId());
                                            params.put("chatId", qbDialog.getDialogId());
                                            ParseCloud.callFunctionInBackground("notifyUserAddedToChat", params);

                                        } else {
                                            Log.e(TAG, "Cannot create dialog for guild " + g.getName());
                                            if (callback != null) {
                                                callback.onFail(null);
                                            }
                                        }
                                    } catch (QBResponseException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "Cannot create chat dialog for guild: " + e.getLocalizedMessage());
                                        if (callback != null) {
                                            callback.onFail(null);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "Cannot save guild with chat dialog qbID: " + e.getLocalizedMessage());
                                        if (callback != null) {
                                            // Only Parse failures pass an exception to onFail;
                                            // QuickBlox and chat-join failures pass null.
                                            callback.onFail(e);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "No members with qb id in this guild");
                                    if (callback != null) {
                                        callback.onFail(null);
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFail(e);
                    }
                } catch (QBResponseException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFail(null);
                    }
                }
                return null;
            }
        }.execute();
    }


    /* ------------------------------------------------  INTERFACES  -----------------------------------------------------*/

    public interface SuccessFailCallback {
        void onSuccess();
        /**
         * errMsg can be empty: isUserLeaderOfGuild and isUserLeaderColeaderOfGuild use an empty
         * string to mean a plain no rather than an error.
         */
        void onFail(String errMsg);
    }

    /**
     * Callback for yes/no checks: onResult carries the answer and onFail carries only errors, so a
     * failure never arrives as false.
     */
    public interface TrueFalseCallback {
        void onResult(boolean result);
        void onFail(String errMsg);
    }

    /**
     * Progress, result and failure of addUserToGuildChat, all delivered on its worker thread.
     */
    public interface AddUserGuildChatCallback {

        void onProgress();
        void onSuccess(ParseGuild guild, QBChatDialog chatDialog);
        /**
         * e is set only for Parse errors and is null for QuickBlox and chat-join failures.
         */
        void onFail(ParseException e);
    }
}
