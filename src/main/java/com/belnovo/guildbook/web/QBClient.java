/*
 * Wraps the QuickBlox REST and chat SDKs, together with the Parse backend, to sign users in, open
 * chat sessions, find or create dialogs, and send private, group and broadcast messages. Sending
 * follows one path. sendPrivateMessage or sendGroupMessage first stores a DBMessage locally and
 * posts a NewChatMessageEvent on the app bus. createSession then makes sure a REST session and
 * chat login exist, the five-argument sendMessage uploads any attachment and sends the
 * QBChatMessage, and saveMessage rewrites the stored row through its Uri. mChatService is state
 * shared by these methods: initChat sets it before createSession, which calls into it, and the
 * send methods and initDialog set it lazily if it is still null. Background work runs in
 * AsyncTasks whose onPostExecute hands results back on the main thread, either to
 * sendPrivateMessage or to a JoinGuildChatCallback.
 */
package com.belnovo.guildbook.web;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBMessage;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.ottoevents.NewChatMessageEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBIncomingMessagesManager;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.squareup.otto.Bus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/**
 * Helper class for providing access to QuickBlox API service
 */
public class QBClient {

    public static final String TAG = QBClient.class.getSimpleName();

    /*
    Connecting Android App to Your QuickBlox Account / Application
    */
    //Application ID:
    public static final String APP_ID = "YOUR_APP_ID";
    //Authentication key:
    public static final String AUTH_KEY = "YOUR_AUTH_KEY";
    //Authorization secret key:
    public static final String AUTH_SECRET = "YOUR_AUTH_SECRET";
    //Account Key:
    public static final String ACCOUNT_KEY = "YOUR_ACCOUNT_KEY";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static QBClient mClient;
    /**
     * Chat service used for login, listener registration and binding dialogs. It stays null until
     * initChat, a send method or initDialog assigns it, so the message-listener methods do nothing
     * before that.
     */
    private QBChatService mChatService;

    /**
     * Parse access used by broadcastMessageToGuild to look up guild members.
     */
    private ParseClient mParseClient;

    /**
     * Private so that instances come only from getInstance; the shared ParseClient is taken once,
     * at construction.
     */
    private QBClient() {
        mParseClient = ParseClient.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static QBClient getInstance() {
        if (mClient == null) {
            mClient = new QBClient();
        }

        return mClient;
    }

    /**
     * Registers a listener for incoming dialog messages. If mChatService or its incoming-message
     * manager is not yet available, the call is dropped rather than queued, so callers should
     * register after initChat.
     */
    public void addMessageListener(QBChatDialogMessageListener listener) {
        if (mChatService != null) {
            QBIncomingMessagesManager im = mChatService.getIncomingMessagesManager();
            if (im != null) {
                im.addDialogMessageListener(listener);
            }
        }
    }

    /**
     * Mirror of addMessageListener; with no chat service or manager present there is nothing to
     * remove, and the call returns quietly.
     */
    public void removeMessageListener(QBChatDialogMessageListener listener) {
        if (mChatService != null) {
            QBIncomingMessagesManager im = mChatService.getIncomingMessagesManager();
            if (im != null) {
                im.removeDialogMessageListrener(listener);
            }
        }
    }

    /**
     * Unlike the message-listener methods, this goes straight to QBChatService.getInstance(), so
     * it works even before mChatService has been assigned.
     */
    public void addConnectionListener(ConnectionListener connectionListener) {
        QBChatService.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * Removes a listener from the same QBChatService instance that addConnectionListener used.
     */
    public void removeConnectionListener(ConnectionListener connectionListener) {
        QBChatService.getInstance().removeConnectionListener(connectionListener);
    }

    /**
     * Applies the chat settings, stores the chat service instance in mChatService and then starts
     * createSession. The order matters because createSession reads mChatService inside its success
     * callback.
     */
    public void initChat(final String login, final String password,
                         final QBEntityCallback callback) {
        // QuickBlox Chat preferences
        QBChatService.setDebugEnabled(true);
        QBChatService.setDefaultAutoSendPresenceInterval(60);

        // build QBChatService config
        QBChatService.ConfigurationBuilder chatServiceConfigurationBuilder = new QBChatService.ConfigurationBuilder();
        chatServiceConfigurationBuilder.setSocketTimeout(60); //Sets chat socket's read timeout in seconds
        chatServiceConfigurationBuilder.setKeepAlive(true); //Sets connection socket's keepAlive option.
        chatServiceConfigurationBuilder.setUseTls(true); //Sets the TLS security mode used when making the connection.
        chatServiceConfigurationBuilder.setAutojoinEnabled(true);

        // The builder is registered before getInstance is called below, so the settings above are
        // in place when mChatService is taken.
        QBChatService.setConfigurationBuilder(chatServiceConfigurationBuilder);

        // Init Chat
        mChatService = QBChatService.getInstance();
        // Chat login happens inside createSession, after the REST session succeeds.
        createSession(login, password, callback);
    }

    /**
     * Two-step login: a REST session is created for the user, then the chat service logs in with
     * the same QBUser. The outcome of either step reaches callback, which may be null. When chat
     * is already logged in, callback receives onSuccess(null, null) rather than a login result, so
     * callers must not rely on those arguments.
     */
    public void createSession(final String login, final String password,
                              final QBEntityCallback callback) {
        // The same user object is reused for the chat login, so it must carry the id returned by
        // the session.
        final QBUser user = new QBUser(login, password);

        // Create REST API session
        QBAuth.createSession(user)
                .performAsync(new QBEntityCallback<QBSession>() {
                    @Override
                    public void onSuccess(QBSession qbSession, Bundle bundle) {
                        // Copying the session's user id onto the QBUser gives the chat login an
                        // id; otherwise only login and password would be set.
                        user.setId(qbSession.getUserId());

                        // Login to Chat
                        if (mChatService.isLoggedIn()) {
                            Log.d(TAG, "Logged into qb chat already");
                            if (callback != null) {
                                callback.onSuccess(null, null);
                            }
                        } else {
                            mChatService.login(user, new QBEntityCallback() {

                                @Override
                                public void onSuccess(Object object, Bundle b) {
                                    Log.d(TAG, "Logged into qb chat successfully");
                                    if (callback != null) {
                                        callback.onSuccess(object, b);
                                    }
                                }

                                @Override
                                public void onError(QBResponseException errors) {
                                    Log.e(TAG, "Cannot login into qb chat: " + errors.getLocalizedMessage());
                                    errors.printStackTrace();
                                    if (callback != null) {
                                        callback.onError(errors);
                                    }
                                }
                            });
                        }
                    }

                    // A session failure stops the chain, and chat login is not attempted.
                    @Override
                    public void onError(QBResponseException errors) {
                        Log.e(TAG, "Cannot create chat session: " + errors.getLocalizedMessage());
                        errors.printStackTrace();
                        if (callback != null) {
                            callback.onError(errors);
                        }
                    }
                });
    }

    /**
     * Creates the account, then signs it in. The password is set on the user returned by sign-up
     * before that user is passed to signIn. A sign-up error goes to callback.onError, and the
     * signIn result goes to the same callback, so callback sees one outcome either way. callback
     * must not be null here.
     */
    public void signUpAndLogin(final String username, final String password, final QBEntityCallback<QBUser> callback) {
        final QBUser qbUser = new QBUser(username, password);

        QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {
                user.setPassword(password);
                QBUsers.signIn(user).performAsync(callback);
            }

            @Override
            public void onError(QBResponseException errors) {
                callback.onError(errors);
            }
        });
    }

    /**
     * Signs in with login and password only. Unlike signUpAndLogin it creates no account, and
     * unlike initChat it does not log into chat.
     */
    public void login(final String username, final String password, final QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(username, password).performAsync(callback);
    }

    /**
     * Only calls QBUsers.signOut; mChatService is not logged out here.
     */
    public void signOut(final QBEntityCallback<Void> callback) {
        QBUsers.signOut().performAsync(callback);
    }

    /**
     * Counts any stored session parameters as signed in. The code checks only that they exist.
     */
    public boolean isSignIn() {
        return QBSessionManager.getInstance().getSessionParameters() != null;
    }

    /**
     * Looks the user up by login name; the result or the error goes straight to callback.
     */
    public void findUserWithUsername(String username, QBEntityCallback<QBUser> callback) {
        QBUsers.getUserByLogin(username).performAsync(callback);
    }

    /**
     * Sends message as a separate private message to every guild member except the sender. Guild
     * members come from Parse. For each member with a positive qbid,
     * sendPrivateMessageAndCreateDialogIfNeeded finds or creates the one-to-one dialog in the
     * background and then sends. Nothing is sent when not signed in or when guild or message is
     * null, and no result is reported to the caller.
     */
    public void broadcastMessageToGuild(DBGuild guild , final String message, final Context context) {
        if (!isSignIn() || (guild == null) || (message == null)) {
            Log.e(TAG, "Cannot broadcast announced message - user is not signed in");
            return;
        }

        // A Parse object holding only the guild's object id is enough to query its members without
        // fetching the guild itself.
        ParseGuild pg = ParseGuild.createWithoutData(ParseGuild.class, guild.getObjectId());

        mParseClient.getGuildMembers(pg, new FindCallback<ParseUser>() {

            @Override
            public void done(List<ParseUser> members, ParseException e) {
                if (e == null) {
                    // The current Parse user is needed to leave the sender out; with no current
                    // user, nobody is messaged.
                    ParseUser cuser = ParseUser.getCurrentUser();

                    if (cuser != null) {
                        String cuid = cuser.getObjectId();

                        if ((members != null) && (members.size() > 0)) {
                            for (ParseUser m : members) {
                                if (!m.getObjectId().equals(cuid)) {
                                    // The member's QuickBlox id is read from the Parse user under
                                    // qbid. For example, a member with qbid 42 gets a private
                                    // dialog with user 42, while a member with qbid 0 is skipped.
                                    int mqbId = m.getInt("qbid");

                                    if (mqbId > 0) {
                                        sendPrivateMessageAndCreateDialogIfNeeded(m, mqbId, message, context);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Cannot find members of guild to send broadcast announced msg: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Returns the QuickBlox user id from the current session, or -1 when no session parameters
     * exist. sendPrivateMessage treats -1 as a reason to stop.
     */
    public int getCurrentUserId() {
        QBSessionParameters sp = QBSessionManager.getInstance().getSessionParameters();

        if (sp == null) {
            return -1;
        } else {
            return sp.getUserId();
        }
    }

    /**
     * Finds or creates a private dialog between the current user and userQbId off the main thread,
     * then sends message in it. A dialog recorded locally is fetched from the server by its id.
     * Otherwise a new private dialog is created on the server and stored locally with the member's
     * full name and avatar URL. If the fetch or the creation fails, doInBackground returns null
     * and no message is sent.
     */
    private void sendPrivateMessageAndCreateDialogIfNeeded(final ParseUser user, final int userQbId,
                                                           final String message, final Context context) {
        if ((user == null) || (userQbId == 0) || (message == null)) {
            return;
        }

        final DBManager mgr = DBManager.getInstance(context);

        new AsyncTask<Void, Void, QBChatDialog>() {

            @Override
            protected QBChatDialog doInBackground(Void... voids) {
                // With no session this is -1, and the local lookup then uses -1 as the first
                // occupant.
                int myUserId = getCurrentUserId();

                DBDialog dbDialog = mgr.findPrivateDialogWithOccupants(myUserId, userQbId);

                // The local record supplies only the id; the dialog itself is reloaded from the
                // server, and a failed reload does not fall back to creating a new dialog.
                if (dbDialog != null) {
                    try {
                        QBChatDialog qbDialog = QBRestChatService.getChatDialogById(dbDialog.getDialogId()).perform();

                        if (qbDialog != null) {
                            return qbDialog;
                        } else {
                            return null;
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, "Cannot find private chat dialog with id " + dbDialog.getDialogId() + ": " + e.getLocalizedMessage());
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    int recipientId = userQbId;
                    QBChatService chatService = QBChatService.getInstance();

                    // Builds the dialog locally for the single recipient and binds it to the chat
                    // service before it is created on the server.
                    QBChatDialog chatDialog = DialogUtils.buildPrivateDialog(recipientId);
                    chatDialog.initForChat(String.valueOf(recipientId), QBDialogType.PRIVATE, chatService);

                    try {
                        QBChatDialog dialog = QBRestChatService.createChatDialog(chatDialog).perform();

                        Log.d(TAG, "Private chat dialog was created");

                        // The dialog returned by the server is saved, not chatDialog, so the
                        // stored id is the one the server assigned.
                        DBDialog d = new DBDialog(dialog);
                        d.setName(FormatUtils.getFullName(user));
                        ParseFile img = user.getParseFile("avatar");
                        if (img != null) {
                            d.setImageUrl(img.getUrl());
                        }
                        mgr.saveDBObject(d);
                        return dialog;
                    } catch (QBResponseException e) {
                        Log.e(TAG, "Cannot create private chat dialog: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            // Runs on the main thread. sendPrivateMessage is called with no attachment, so
            // broadcasts are text only.
            @Override
            protected void onPostExecute(QBChatDialog dialog) {
                if (dialog != null) {
                    sendPrivateMessage(dialog, message, context, null);
                }
            }
        }.execute();
    }

    /**
     * Sends a one-to-one message. The message is stored locally and announced on the bus before
     * anything goes over the network. Its Uri is then handed down so that, after sending,
     * saveMessage updates that same row instead of inserting a second one. The method returns
     * without storing or sending when there is no current Parse user or the session user id is -1.
     */
    public void sendPrivateMessage(final QBChatDialog dialog , final String message,
                                   final Context context, final File attachment) {
        final ParseUser u = ParseUser.getCurrentUser();
        if (u == null) {
            Log.e(TAG, "Cannot send private message - no current parse user");
            return;
        }

        if (mChatService == null) {
            mChatService = QBChatService.getInstance();
        }

        final int myUserId = getCurrentUserId();

        if (myUserId == -1) {
            return;
        }

        // The attachment is recorded by its local file path; the upload happens later, in
        // sendMessage.
        final DBMessage newMsg = new DBMessage(dialog.getDialogId(), message,
                new Date(), myUserId, (attachment != null) ? attachment.getPath() : null);
        final DBManager mgr = DBManager.getInstance(context);
        final Uri uri = mgr.saveDBObject(newMsg);
        Bus bus = GBApplication.getMainBus();
        bus.post(new NewChatMessageEvent(newMsg));

        // A REST session is created before every send; chat login is skipped inside createSession
        // when chat is already logged in.
        createSession(u.getUsername(), u.getUsername(), new QBEntityCallback() {

            @Override
            public void onSuccess(Object object, Bundle b) {
                // A null message has already been stored and announced above; here it only stops
                // the network send.
                if (message != null) {
                    // Binds the dialog to the chat service so that its sendMessage can use the
                    // connection.
                    dialog.initForChat(mChatService);

                    sendMessage(dialog, message, context, attachment, uri);
                } else {
                    Log.e(TAG, "Cannot send private message - message is null");
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e(TAG, "Cannot create session to send private message - "
                    + errors.getLocalizedMessage());
                errors.printStackTrace();
            }

        });
    }

    /**
     * Group counterpart of sendPrivateMessage. It does the same local save and bus event, but
     * after the session is ready the dialog must be joined before the message is sent.
     */
    public void sendGroupMessage(final QBChatDialog dialog, final String message,
                                 final Context context, final File attachment) {
        final ParseUser u = ParseUser.getCurrentUser();
        if (u == null) {
            Log.e(TAG, "Cannot send private message - no current parse user");
            return;
        }

        if (mChatService == null) {
            mChatService = QBChatService.getInstance();
        }

        final int myUserId = getCurrentUserId();
        final DBMessage newMsg = new DBMessage(dialog.getDialogId(), message,
                new Date(), myUserId, (attachment != null) ? attachment.getPath() : null);
        final DBManager mgr = DBManager.getInstance(context);
        final Uri uri = mgr.saveDBObject(newMsg);
        Bus bus = GBApplication.getMainBus();
        bus.post(new NewChatMessageEvent(newMsg));

        createSession(u.getUsername(), u.getUsername(), new QBEntityCallback() {

            @Override
            public void onSuccess(Object object, Bundle b) {
                if (message != null) {
                    // Zero max stanzas asks the room for no history on join, so joining does not
                    // replay past messages.
                    DiscussionHistory history = new DiscussionHistory();
                    history.setMaxStanzas(0);

                    dialog.initForChat(mChatService);

                    // Joining is asynchronous here. The send happens only inside the join
                    // callback, and a failed join is logged and the message is not sent.
                    if (!dialog.isJoined()) {
                        dialog.join(history, new QBEntityCallback() {

                            @Override
                            public void onSuccess(Object object, Bundle b) {
                                sendMessage(dialog, message, context, attachment, uri);
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                Log.e(TAG, "Cannot join group chat: " + errors.getLocalizedMessage());
                                errors.printStackTrace();
                            }
                        });
                    } else {
                        sendMessage(dialog, message, context, attachment, uri);
                    }
                } else {
                    Log.e(TAG, "Cannot send private message - message is null");
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e(TAG, "Cannot create session to send private message - "
                        + errors.getLocalizedMessage());
                errors.printStackTrace();
            }

        });
    }

    /**
     * Sends without a locally saved row, so after sending, saveMessage inserts a new DBMessage and
     * posts a bus event. With an attachment, the file is uploaded first and the message carries it
     * as a QBAttachment of type file holding the uploaded file's id; a failed upload means no
     * message is sent. A NotConnectedException from the send is logged, and nothing is saved.
     */
    private void sendMessage(final QBChatDialog dialog, final String message,
                             final Context context, final File attachment) {
        // Read before the upload starts, so the sender id saved later is the one current when
        // sendMessage was called.
        final int myUserId = getCurrentUserId();

        if (attachment != null) {
            QBContent.uploadFileTask(attachment, false, null, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                    Log.d(TAG, "Uploading attachment: " + progress + "%...");
                }
            }).performAsync(new QBEntityCallback<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    try {
                        QBAttachment att = new QBAttachment("file");
                        att.setId(qbFile.getId().toString());

                        QBChatMessage chatMessage = new QBChatMessage();
                        chatMessage.setBody(message);
                        // Marks the message to be kept in the dialog's server history as well as
                        // delivered.
                        chatMessage.setSaveToHistory(true);
                        chatMessage.setDateSent(new Date().getTime());
                        chatMessage.setDialogId(dialog.getDialogId());
                        chatMessage.setRecipientId(dialog.getRecipientId());
                        chatMessage.addAttachment(att);
                        dialog.sendMessage(chatMessage);

                        Log.d(TAG, "Message was sent: " + chatMessage.getId() + " ["
                                + chatMessage.getBody() + "]");

                        saveMessage(dialog, chatMessage, context, myUserId,
                                attachment.getPath());
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot send message - " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(QBResponseException errors) {
                    Log.e(TAG, "Cannot upload file attachment: " + errors.getLocalizedMessage());
                    errors.printStackTrace();
                }
            });
        } else {
            try {
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setBody(message);
                chatMessage.setSaveToHistory(true);
                chatMessage.setDateSent(new Date().getTime());
                chatMessage.setDialogId(dialog.getDialogId());
                chatMessage.setRecipientId(dialog.getRecipientId());

                dialog.sendMessage(chatMessage);

                Log.d(TAG, "Message was sent: " + chatMessage.getId() + " ["
                        + chatMessage.getBody() + "]");

                saveMessage(dialog, chatMessage, context, myUserId, null);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Log.e(TAG, "Cannot send message - " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Used by sendPrivateMessage and sendGroupMessage. Works like the four-argument version, but
     * it shows attachment upload progress in a notification and, on success, updates the row at
     * locallySavedMessage rather than inserting another. The notification uses the fixed id 111,
     * so each update replaces the same notification. For example, progress 40 shows a bar at 40 of
     * 100, and on completion setProgress(0, 0, false) removes the bar while the text changes to
     * Upload completed.
     */
    private void sendMessage(final QBChatDialog dialog, final String message,
                             final Context context, final File attachment,
                             final Uri locallySavedMessage) {
        final int myUserId = getCurrentUserId();

        if (attachment != null) {
            // On the attachment path, context is used here without a null check, so it must be
            // non-null.
            final NotificationManager mNotifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setContentTitle("New message")
                    .setContentText("Uploading...")
                    .setSmallIcon(R.drawable.ic_file_upload_white_18dp);

            QBContent.uploadFileTask(attachment, false, null, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                    Log.d(TAG, "Uploading attachment: " + progress + "%...");
                    mBuilder.setProgress(100, progress, false);
                    mNotifyManager.notify(111, mBuilder.build());
                }
            }).performAsync(new QBEntityCallback<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    try {
                        QBAttachment att = new QBAttachment("file");
                        att.setId(qbFile.getId().toString());

                        QBChatMessage chatMessage = new QBChatMessage();
                        chatMessage.setBody(message);
                        chatMessage.setSaveToHistory(true);
                        chatMessage.setDateSent(new Date().getTime());
                        chatMessage.setDialogId(dialog.getDialogId());
                        chatMessage.setRecipientId(dialog.getRecipientId());
                        chatMessage.addAttachment(att);
                        dialog.sendMessage(chatMessage);

                        Log.d(TAG, "Message was sent: " + chatMessage.getId() + " ["
                                + chatMessage.getBody() + "]");

                        mBuilder.setContentText("Upload completed")
                                .setProgress(0,0,false);
                        mNotifyManager.notify(111, mBuilder.build());

                        saveMessage(dialog, chatMessage, context, myUserId,
                                attachment.getPath(), locallySavedMessage);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot send message - " + e.getLocalizedMessage());
                        // On a send failure, the user sees a toast when a context exists, and the
                        // notification changes to Sending failed. The local row is left as it was
                        // first saved.
                        if (context != null) {
                            Utils.showShortToast(context, "Cannot send message: " + e.getLocalizedMessage());
                        }
                        mBuilder.setContentText("Sending failed")
                                .setProgress(0, 0, false);
                        mNotifyManager.notify(111, mBuilder.build());
                    }
                }

                @Override
                public void onError(QBResponseException errors) {
                    Log.e(TAG, "Cannot upload file attachment: " + errors.getLocalizedMessage());
                    errors.printStackTrace();
                    // An upload failure is shown as a toast and also in the notification text;
                    // without a context, only the generic text is used.
                    if (context != null) {
                        Utils.showShortToast(context, "Cannot upload attachment: " + errors.getLocalizedMessage());
                        mBuilder.setContentText("Upload failed: " + errors.getLocalizedMessage())
                                .setProgress(0,0,false);
                    } else {
                        mBuilder.setContentText("Upload failed")
                                .setProgress(0, 0, false);
                    }
                    mNotifyManager.notify(111, mBuilder.build());
                }
            });
        } else {
            // Text-only path: sends at once and updates the saved row. A connection failure here
            // is only logged, with no toast or notification.
            try {
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setBody(message);
                chatMessage.setSaveToHistory(true);
                chatMessage.setDateSent(new Date().getTime());
                chatMessage.setDialogId(dialog.getDialogId());
                chatMessage.setRecipientId(dialog.getRecipientId());

                dialog.sendMessage(chatMessage);

                Log.d(TAG, "Message was sent: " + chatMessage.getId() + " ["
                        + chatMessage.getBody() + "]");

                saveMessage(dialog, chatMessage, context, myUserId, null, locallySavedMessage);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Log.e(TAG, "Cannot send message - " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fetches one dialog by id; the result or the error goes straight to callback.
     */
    public void getChatDialogById(String dialogId, QBEntityCallback<QBChatDialog> callback) {
        QBRestChatService.getChatDialogById(dialogId).performAsync(callback);
    }

    /**
     * Requests dialogs of the given type, at most 100 per call because no skip or paging is set.
     * With 150 dialogs, only the first 100 returned reach callback.
     */
    public void getChatDialogs(QBDialogType type, QBEntityCallback<ArrayList<QBChatDialog>> callback) {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(100);

        QBRestChatService.getChatDialogs(type, requestBuilder).performAsync(callback);
    }

    /**
     * Binds an existing dialog object to the chat service with an explicit id and type. It does
     * nothing to the dialog if any argument is null, but it still assigns mChatService first.
     */
    public void initDialog(final QBChatDialog dialog, final String dialogId, final QBDialogType type) {
        if (mChatService == null) {
            mChatService = QBChatService.getInstance();
        }

        if ((dialog != null) && (dialogId != null) && (type != null)) {
            dialog.initForChat(dialogId, type, mChatService);
        }
    }

    /**
     * Inserts a new DBMessage built from the sent QBChatMessage and posts it on the bus. It
     * returns without saving when context, dialog or message is null.
     */
    private void saveMessage(final QBChatDialog dialog, final QBChatMessage message,
                             final Context context, final int senderQbId,
                             final String attachmentFilePath) {
        if ((context == null) || (dialog == null) || (message == null)) {
            return;
        }

        DBManager mgr = DBManager.getInstance(context);
        DBMessage msg = new DBMessage(dialog.getDialogId(), message, senderQbId, attachmentFilePath);
        mgr.saveDBObject(msg);
        Bus bus = GBApplication.getMainBus();
        bus.post(new NewChatMessageEvent(msg));
    }

    /**
     * Rewrites the row created before sending with the data of the sent message, found by its Uri.
     * No bus event is posted here because the row was already announced when first saved. A null
     * Uri means nothing is updated.
     */
    private void saveMessage(final QBChatDialog dialog, final QBChatMessage message,
                             final Context context, final int senderQbId,
                             final String attachmentFilePath,
                             final Uri locallySavedMessage) {
        if ((context == null) || (dialog == null) || (message == null) || (locallySavedMessage == null)) {
            return;
        }

        DBManager mgr = DBManager.getInstance(context);
        DBMessage msg = new DBMessage(dialog.getDialogId(), message, senderQbId, attachmentFilePath);
        mgr.updateMessage(locallySavedMessage, msg);
    }

    /**
     * Loads the guild's group chat on a background thread and hands it, joined, to callback on the
     * main thread. The guild is fetched from Parse if needed to read its chat id, and the dialog
     * is loaded from QuickBlox by that id. The dialog is then bound to mChatService and joined
     * without history. Each failure sets errorMsg for onFail; a null guild leads to onFail with a
     * null message.
     */
    public void openGuildChat(final ParseGuild guild, final JoinGuildChatCallback callback) {
        new AsyncTask<Void, Void, QBChatDialog>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes values set in
            // the background visible to onPostExecute.
            String errorMsg = null;

            @Override
            protected QBChatDialog doInBackground(Void... voids) {
                if (guild != null) {
                    try {
                        ParseGuild g = (ParseGuild) guild.fetchIfNeeded();

                        String gChatId = g.getQbId();
                        // A null or empty chat id means the guild has no chat. For example, a
                        // guild whose qbId is unset goes to onFail with the shorter message.
                        if ((gChatId != null) && (!gChatId.equals(""))) {
                            QBChatDialog qbDialog = QBRestChatService.getChatDialogById(gChatId).perform();
                            if (qbDialog != null) {
                                // Uses the mChatService already held, as set by initChat, a send
                                // method or initDialog.
                                qbDialog.initForChat(mChatService);

                                if (!qbDialog.isJoined()) {
                                    DiscussionHistory discussionHistory = new DiscussionHistory();
                                    discussionHistory.setMaxStanzas(0);
                                    // Join is synchronous here; because it runs in doInBackground,
                                    // blocking on it does not hold the main thread. A failure is
                                    // caught as SmackException or XMPPException below.
                                    qbDialog.join(discussionHistory);
                                }
                                return qbDialog;
                            } else {
                                errorMsg = "Cannot find chat of this guild. Please check you were invited to the guild chat.";
                                Log.e(TAG, "openGuildChat: cannot find guild chat dialog by id");
                                return null;
                            }
                        } else {
                            errorMsg = "Cannot find chat of this guild";
                            Log.e(TAG, "openGuildChat: cannot find guild qbId");
                            return null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        errorMsg = "Cannot find chat of this guild";
                        Log.e(TAG, "openGuildChat: cannot fetch guild - " + e.getLocalizedMessage());
                        return null;
                    } catch (QBResponseException e) {
                        e.printStackTrace();
                        errorMsg = "Cannot find chat of this guild. Please check you were invited to the guild chat.";
                        Log.e(TAG, "openGuildChat: cannot get chat dialog by id - " + e.getLocalizedMessage());
                        return null;
                    } catch (SmackException | XMPPException e) {
                        errorMsg = "Cannot join this chat, please restart the app";
                        e.printStackTrace();
                        Log.e(TAG, "openGuildChat: cannot join chat dialog - " + e.getLocalizedMessage());
                        return null;
                    }
                } else {
                    return null;
                }
            }

            // Runs on the main thread. callback may be null, in which case the result is
            // discarded.
            @Override
            protected void onPostExecute(QBChatDialog qbChatDialog) {
                if (callback != null) {
                    if (qbChatDialog != null) {
                        callback.onSuccess(qbChatDialog);
                    } else {
                        callback.onFail(errorMsg);
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches up to 100 group dialogs and joins each one that is not yet joined, asking for no
     * history. One DiscussionHistory object is shared by all the joins. A failure on one dialog is
     * logged and the loop moves on, so the remaining dialogs are still tried; a failed fetch is
     * only logged.
     */
    public void joinGuildChatsIfNeeded() {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(100);

        QBRestChatService.getChatDialogs(QBDialogType.GROUP, requestBuilder)
                .performAsync(new QBEntityCallback<ArrayList<QBChatDialog>>() {

                    @Override
                    public void onSuccess(ArrayList<QBChatDialog> qbDialogs, Bundle args) {
                        if (qbDialogs != null) {
                            DiscussionHistory discussionHistory = new DiscussionHistory();
                            discussionHistory.setMaxStanzas(0);

                            for (QBChatDialog qbDialog : qbDialogs) {
                                if (qbDialog != null) {
                                    try {
                                        if (!qbDialog.isJoined()) {
                                            qbDialog.join(discussionHistory);
                                        }
                                    } catch (XMPPException | SmackException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "joinGuildChatsIfNeeded: cannot join group dialog - " + e.getLocalizedMessage());
                                    } catch (Exception e) {
                                        Log.e(TAG, "joinGuildChatsIfNeeded: cannot join group dialog - " + e.getLocalizedMessage());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "joinGuildChatsIfNeeded: cannot fetch group dialogs - " + e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Result of openGuildChat, delivered on the main thread; onFail may receive null when no guild
     * was given.
     */
    public interface JoinGuildChatCallback {
        void onSuccess(QBChatDialog chatDialog);
        void onFail(String errorMsg);
    }
}
