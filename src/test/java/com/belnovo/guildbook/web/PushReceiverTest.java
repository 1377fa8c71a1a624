/*
 * Each test logs in a fresh user in setUp, waits for that user's installation, has the server send
 * pushes, and delivers them through AppFixtures. Results are checked in three places: rows in the
 * notifications content provider, counted by unread; the system notifications; and the badge on
 * the notifications tab. open taps a row in the notifications list, checks the objectId extra of
 * the intent that was started, and starts NavDetailsActivity with that intent to see which
 * fragment it shows. The malformed-push test also turns notifications off through PrefUtils.
 */
package com.belnovo.guildbook.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.ui.GuildAdminFragment;
import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.NewPostActivity;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.ui.SharePostDialog;
import com.belnovo.guildbook.util.PrefUtils;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pushes the server sends (cloud functions, and triggers on
 * friend requests and on others' comments, likes, shares and wall posts) reach PushReceiver, are
 * stored with the unread badge, and the notifications tab opens each kind's target and marks them
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PushReceiverTest {

    private String mEmail;
    private String mMe;
    /**
     * MainActivity logged in as mMe; unread counts, badges and the notifications list are all read
     * from it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mEmail = TestServer.uniqueEmail("pushed");
        mMe = SocialFixtures.newUser(mEmail, "Me", null);
        mMain = SocialFixtures.logIn(mEmail);
        // Waits for this user's installation before any test sends pushes to them.
        SocialFixtures.awaitInstallation(mMe);
    }

    private static int unread(Context context) {
        // Counts stored notifications whose status is 1, which the tests treat as unread;
        // try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(GuildBook.Notifications.CONTENT_URI,
                GuildBook.Notifications.DEFAULT_PROJECTION, "status=1", null, null)) {
            return c.getCount();
        }
    }

    /** Whether the notifications tab shows this badge count. */
    private boolean badge(int count) {
        // Looks for the number as text inside the tab view, so a badge showing any other number
        // does not match.
        return AppFixtures.find(mMain.findViewById(R.id.tab_notifications), String.valueOf(count)) != null;
    }

    /** Taps the row showing text: NavDetailsActivity opens the target screen for objectId. */
    private NavDetailsActivity open(View list, String text, Class<? extends Fragment> target, String objectId) {
        TestServer.click(SocialFixtures.row(list, text));
        // Takes the intent this tap started off the queue, so each call checks only its own tap.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(objectId, intent.getStringExtra("objectId"));
        NavDetailsActivity details = AppFixtures.start(NavDetailsActivity.class, intent);
        Fragment shown = details.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The target fragment must be shown in the container and also resumed.
        assertTrue(target.isInstance(shown) && shown.isResumed());
        return details;
    }

    @Test
    public void pushesAreStoredCountedAndOpenTheirTargets() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        String guild = GuildFixtures.createGuild("knights", "Chess", 2, mMe);

        // What the cloud functions the app calls send.
        TestServer.rest("POST", "functions/notifyLeaderJoinRequest", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserLeftGuild", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserMembershipChanged", new JSONObject()
                .put("userId", mMe).put("guildId", guild).put("status", "coleader"));
        // Three functions send three pushes, which leave three unread rows, three system
        // notifications and a badge of 3.
        AppFixtures.deliverPushes(mMe, 3);

        assertEquals(3, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, shadowOf(system).size());
        AppFixtures.waitFor("the badge", () -> badge(3));

        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        // Opening the tab marks every row read, removes the badge and clears the system
        // notifications.
        AppFixtures.waitFor("all read", () -> unread(mMain) == 0 && !badge(3));
        assertEquals(0, shadowOf(system).size());

        final View list = mMain.findViewById(R.id.notificationsList);
        AppFixtures.waitFor("the list", () -> SocialFixtures.row(list, "Bob Tester has left Knights") != null);
        final NavDetailsActivity profile = open(list, "Bob Tester has left Knights", ProfileViewOtherFragment.class, bob);
        // The title check waits for Bob's profile to load: users_profile formatted with his first
        // name.
        AppFixtures.waitFor("the profile", () -> profile.getString(R.string.users_profile, "Bob")
                .equals(String.valueOf(profile.getSupportActionBar().getTitle())));
        open(list, "Bob Tester requested to join Knights", GuildAdminFragment.class, guild);
        open(list, "You were promoted to Coleader in Knights", GuildWallFragment.class, guild);
    }

    @Test
    public void othersPostActionsTellMeAndOpenThePost() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        // Both users are in a new guild, so Bob sees my post on the guild's wall.
        String guild = PostFixtures.guild("Push Guild " + System.nanoTime(), mMe, bob);
        String post = PostFixtures.post(mMe, guild, null, "Push me");
        PostFixtures.save("Comment", mMe, new JSONObject().put("post", TestServer.pointer("Post", post)).put("text", "Mine"));
        // Nobody is told of their own like.
        PostFixtures.save("Like", mMe, new JSONObject().put("post", TestServer.pointer("Post", post)));

        // Bob, on his phone, likes, shares (wall, Facebook) and comments on my post, likes my comment.
        NavDetailsActivity wall = PostFixtures.wall(bob, guild);
        TestServer.click(PostFixtures.shownRow(wall, "Push me").findViewById(R.id.post_btn_like));
        // Grants INTERNET to the whole application through its shadow before the share buttons are
        // used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Each share opens SharePostDialog again from the post's share button and then presses one
        // of its two buttons.
        for (int button : new int[] {R.id.share_btn_wall, R.id.share_btn_facebook}) {
            TestServer.click(PostFixtures.shownRow(wall, "Push me").findViewById(R.id.post_btn_share));
            TestServer.click(PostFixtures.dialog(wall, SharePostDialog.class).findViewById(button));
        }
        TestServer.click(PostFixtures.shownRow(wall, "Push me").findViewById(R.id.post_btn_comment));
        // The Facebook share's own screen, started once the post is fetched, may come first.
        Intent toComments;
        do {
            // Skips intents with no component or for another activity until it reaches the one for
            // PostDetailsActivity.
            toComments = shadowOf(wall).getNextStartedActivityForResult().intent;
        } while (toComments.getComponent() == null
                || !PostDetailsActivity.class.getName().equals(toComments.getComponent().getClassName()));
        PostDetailsActivity comments = AppFixtures.start(PostDetailsActivity.class, toComments);
        PostFixtures.write(comments, "Nice");
        // Waits until my comment's row shows an enabled like button before pressing it.
        PostFixtures.await("my comment's like button", () -> {
            View mine = PostFixtures.row(comments, R.id.comments_list, R.id.item_comment_text, "Mine");
            return mine != null && mine.findViewById(R.id.item_comment_btn_like).isEnabled();
        });
        TestServer.click(PostFixtures.row(comments, R.id.comments_list, R.id.item_comment_text, "Mine")
                .findViewById(R.id.item_comment_btn_like));
        // ... and writes on my wall.
        NavDetailsActivity profile = PostFixtures.open(ProfileViewOtherFragment.class.getName(), mMe);
        NewPostActivity newPost = PostFixtures.writeSomething(profile);
        ((EditText) newPost.findViewById(R.id.new_post_text)).setText("Hi");
        shadowOf(newPost).clickMenuItem(R.id.action_post);
        JSONObject hi = new JSONObject().put("author", TestServer.pointer("_User", bob))
                .put("userWall", TestServer.pointer("_User", mMe));
        // Bob's post is found by its author and its wall, and the wait ends once exactly one
        // exists.
        PostFixtures.await("Bob's post on my wall", () -> TestServer.find("Post", hi).length() == 1);

        // Switches the app back to my account before the pushes are delivered to me.
        PostFixtures.logIn(mMe);
        AppFixtures.deliverPushes(mMe, 6);
        // The six pushes are Bob's like, two shares, comment, comment like and wall post; my own
        // comment and like add none.
        assertEquals(6, TestServer.pushes(mMe).length());
        assertEquals(6, unread(mMain));
        AppFixtures.waitFor("the badge", () -> badge(6));
        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        final View list = mMain.findViewById(R.id.notificationsList);
        AppFixtures.waitFor("the list", () -> SocialFixtures.row(list, "Bob Tester posted on your wall") != null);
        // The wall post's notification opens that new post, found by its author and wall.
        open(list, "Bob Tester posted on your wall", PostCommentsFragment.class,
                TestServer.find("Post", hi).getJSONObject(0).getString("objectId"));
        // Each of the other four notifications opens my original post.
        for (String text : new String[] {"likes your post", "shared your post", "commented on your post", "likes your comment"}) {
            open(list, "Bob Tester " + text, PostCommentsFragment.class, post);
        }
    }

    @Test
    public void userChatAddedJoinsTheGuildChat() throws Exception {
        AppFixtures.waitFor("the chat log-in", () -> QBChatService.getInstance().isLoggedIn());
        // Reads my chat id after log-in so that the group below can include me.
        int myQbId = QBChatService.getInstance().getUserId();

        // The guild leader, on another device, makes a group chat with me in it.
        String chatId = new ChatFixtures.Peer("Lea").createGroup("knights[guild]", QBDialogType.GROUP, myQbId);
        // The room is not joined before the push, so the join below comes from the push.
        assertFalse(QBChatService.getInstance().getJoinedRooms().contains(chatId));

        TestServer.rest("POST", "functions/notifyUserAddedToChat", new JSONObject().put("userId", mMe).put("chatId", chatId));
        AppFixtures.deliverPushes(mMe, 1);
        AppFixtures.waitFor("the joined chat", () -> QBChatService.getInstance().getJoinedRooms().contains(chatId));
        // This push joins the chat but stores no notification.
        assertEquals(0, unread(mMain));
    }

    @Test
    public void malformedPushesAreDroppedAndSwitchedOffOnesOnlyStored() throws Exception {
        // An alert sent as plain text and an alert object with no type are both dropped.
        AppFixtures.deliverPush(new JSONObject().put("alert", "Plain text"));
        AppFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("userId", mMe)));
        assertEquals(0, unread(mMain));

        // With notifications switched off, a valid like push is still stored but raises no system
        // notification.
        PrefUtils.setNotificationsEnabled(mMain, false);
        AppFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("type", "like_post")
                .put("postId", "p1").put("userId", "u1").put("username", "Bob Tester")));
        assertEquals(1, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(system).size());
    }
}
