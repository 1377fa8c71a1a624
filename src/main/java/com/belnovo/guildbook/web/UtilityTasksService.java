/*
 * Runs background jobs requested by intent: joining a chat room by dialog id, or publishing a post
 * to a guild feed or to a user's wall. Intents arrive on the service's worker thread one at a time
 * and are routed by action. The chat join runs synchronously on that thread. Posting starts
 * asynchronous saves whose callbacks report progress through one upload notification and announce
 * success on the main bus with a GuildPostUploadedEvent. A post with an image path uploads the
 * file first and saves the post only after that upload succeeds.
 */
package com.belnovo.guildbook.web;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ottoevents.GuildPostUploadedEvent;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.exception.QBResponseException;
import com.squareup.otto.Bus;

import java.io.File;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class UtilityTasksService extends IntentService {
    private static final String TAG = UtilityTasksService.class.getSimpleName();

    /**
     * ACTION_JOIN_CHAT must come with EXTRA_DIALOG_ID holding the dialog id, as PushReceiver sends
     * it.
     */
    public static final String ACTION_JOIN_CHAT = "action_join_chat";
    public static final String EXTRA_DIALOG_ID = "extra_dialog_id";
    /**
     * Expects a DBPost parcelable under the extra key read in onHandleIntent.
     */
    public static final String ACTION_NEW_POST_FAST = "action_new_post_fast";

    public UtilityTasksService() {
        super("UtilityTasksService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("UtilityTasksService", "onHandleIntent");
        if (intent != null) {
            final String action = intent.getAction();
            // Intents without an action, or with an action other than the two below, are ignored.
            if (action == null) return;

            if (action.equals(ACTION_JOIN_CHAT)) {
                joinGuildChat(intent);
            } else if (action.equals(ACTION_NEW_POST_FAST)) {
                // A missing post extra ends handling quietly. The wall id chooses the target: null
                // or empty goes to the guild feed through createNewPost, and anything else goes to
                // that user's wall.
                DBPost post = intent.getParcelableExtra("com.belnovo.guildbook.web.extra.POST");
                if (post != null) {
                    String wallId = post.getUserWallId();
                    if (wallId == null || wallId.equals("")) { // no wall id, simple post to feed
                        createNewPost(post);
                    } else {
                        createNewPostOnUserWall(post);
                    }
                }
            }
        }
    }

    /**
     * Looks up the dialog over REST with a blocking perform call, which runs on the worker thread.
     * It then binds the dialog to the shared chat service instance and joins the room. Failures at
     * any step, and a dialog that is not found, are only logged, so the caller gets no signal
     * either way.
     */
    private void joinGuildChat(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_DIALOG_ID)) {
            String dialogId = intent.getStringExtra(EXTRA_DIALOG_ID);
            if (dialogId != null) {
                try {
                    QBChatService mChatService = QBChatService.getInstance();
                    QBChatDialog qbDialog = QBRestChatService.getChatDialogById(dialogId).perform();
                    if (qbDialog != null) {
                        qbDialog.initForChat(mChatService);

                        DiscussionHistory discussionHistory = new DiscussionHistory();
                        // Zero stanzas means the join requests no earlier messages from the room
                        // history; raising it would pull that many past messages on every join.
                        discussionHistory.setMaxStanzas(0); // don't retrieve any messages from history

                        qbDialog.join(discussionHistory); // join the chat room
                        Log.d(TAG, "joinGuildChat() : Joined guild chat");
                    } else {
                        Log.e(TAG, "joinGuildChat: cannot find guild chat dialog by id");
                    }
                } catch (QBResponseException | SmackException | XMPPException e) {
                    e.printStackTrace();
                    Log.e(TAG, "joinGuildChat() : Cannot join guild chat: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Publishes a post to the wall of the user whose id is stored in the post. The current user is
     * the author, the wall owner is referenced by id alone without fetching, and shareType is set
     * to wall. The method returns once the saves are started, and results come back in the
     * callbacks.
     */
    private void createNewPostOnUserWall(DBPost post) {
        if (post == null) return;

        final ParsePost p = new ParsePost();
        String path = post.getImageUrl();
        if (path != null) { // post containing image, upload it first
            // Only posts with an image show a notification. It uses the fixed id 321, so each
            // progress, success or failure update replaces the same entry.
            final NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle("New post")
                    .setContentText("Uploading...")
                    .setSmallIcon(R.drawable.ic_file_upload_white_18dp);

            final File image = new File(path);
            if (image != null) {
                // The local file must upload first because the post stores the resulting file
                // object under attach_image; if the upload fails, the post is never saved.
                final ParseFile file = new ParseFile(image);
                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) { // finished saving, create the post now
                            p.put("attach_image", file);

                            final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getUserWallId());
                            p.setAuthor(ParseUser.getCurrentUser());
                            p.setMsgText(post.getText());
                            p.setUserWall(user);
                            p.put("shareType", "wall");
                            // On success the event carries the wall owner's id and the new post's
                            // id. The post id exists only after this save finishes.
                            p.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        final Bus bus = GBApplication.getMainBus();
                                        bus.post(new GuildPostUploadedEvent(user.getObjectId(), p.getObjectId()));
                                    } else {
                                        e.printStackTrace();
                                        Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                                        mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
                                        mNotifyManager.notify(321, mBuilder.build());
                                    }
                                }
                            });
                            // This runs right after the post save is started, not after it ends,
                            // so the notify below shows the image upload as completed. A later
                            // post-save failure rewrites the same notification to Upload failed.
                            mBuilder.setContentText("Upload completed")
                                    .setProgress(0, 0, false);
                        } else { // cannot upload the image
                            Log.e(TAG, "Cannot save new post: cannot load image - " + e.getLocalizedMessage());
                            e.printStackTrace();
                            String downloadError = "Upload failed";
                            // Matches the server message case-insensitively, so an oversized file
                            // yields the text "Upload failed. File too large."
                            if (e.getLocalizedMessage().toLowerCase().contains("request entity too large")) {
                                downloadError += ". File too large.";
                            }
                            mBuilder.setContentText(downloadError).setProgress(0, 0, false);
                        }
                        mNotifyManager.notify(321, mBuilder.build());
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer percentDone) {
                        Log.d(TAG, "Uploading '" + image.getName() + "': " + percentDone + "%...");
                        // A maximum of 100 with the reported percentage draws a determinate bar,
                        // so 40 shows the bar 40 percent full; each callback re-posts the
                        // notification.
                        mBuilder.setProgress(100, percentDone, false);
                        mNotifyManager.notify(321, mBuilder.build());
                    }
                });
            }
        } else { // post without any image
            // With no image, no notification is shown and a failed save is only logged.
            final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getUserWallId());
            p.setAuthor(ParseUser.getCurrentUser());
            p.setMsgText(post.getText());
            p.setUserWall(user);
            p.put("shareType", "wall");
            p.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        final Bus bus = GBApplication.getMainBus();
                        bus.post(new GuildPostUploadedEvent(user.getObjectId(), p.getObjectId()));
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Same flow as createNewPostOnUserWall, but for a guild feed. Author and guild are both
     * referenced by the ids stored in the post, not by the current user. No shareType is set, and
     * the success event carries the guild id instead of a user id.
     */
    private void createNewPost(DBPost post) {
        if (post == null) return;

        final ParsePost p = new ParsePost();
        String path = post.getImageUrl();
        if (path != null) { // post containing image, upload it first
            final NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
                        if (e == null) { // finished saving, create the post now
                            p.put("attach_image", file);

                            // Both are pointers built from ids only; the guild's id is read back
                            // for the event after the post saves.
                            final ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, post.getGuildObjectId());
                            final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getAuthorObjectId());
                            p.setAuthor(user);
                            p.setMsgText(post.getText());
                            p.setGuild(guild);
                            p.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        final Bus bus = GBApplication.getMainBus();
                                        bus.post(new GuildPostUploadedEvent(guild.getObjectId(), p.getObjectId()));
                                    } else {
                                        e.printStackTrace();
                                        Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                                        mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
                                        mNotifyManager.notify(321, mBuilder.build());
                                    }
                                }
                            });
                            // As in the wall variant, this text is set before the post save
                            // completes; a failed post save later replaces it with Upload failed
                            // under the same id.
                            mBuilder.setContentText("Upload completed")
                                    .setProgress(0, 0, false);
                        } else { // cannot upload the image
                            Log.e(TAG, "Cannot save new post: cannot load image - " + e.getLocalizedMessage());
                            e.printStackTrace();
                            String downloadError = "Upload failed";
                            if (e.getLocalizedMessage().toLowerCase().contains("request entity too large")) {
                                downloadError += ". File too large.";
                            }
                            mBuilder.setContentText(downloadError).setProgress(0, 0, false);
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
        } else { // post without any image
            // Without an image, a failed save is only logged and no notification is shown.
            final ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, post.getGuildObjectId());
            final ParseUser user = ParseUser.createWithoutData(ParseUser.class, post.getAuthorObjectId());
            p.setAuthor(user);
            p.setMsgText(post.getText());
            p.setGuild(guild);
            p.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        final Bus bus = GBApplication.getMainBus();
                        bus.post(new GuildPostUploadedEvent(guild.getObjectId(), p.getObjectId()));
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, "Cannot create new post: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }
}
