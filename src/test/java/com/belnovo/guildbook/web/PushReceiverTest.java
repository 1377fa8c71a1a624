package com.belnovo.guildbook.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.ui.GuildAdminFragment;
import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.util.PrefUtils;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 9, jobs 6 and 7: pushes the server sends (cloud functions, the friend-request trigger, and
 * the code's post types) reach PushReceiver, are stored with the unread badge, and the
 * notifications tab opens each kind's target and marks them read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PushReceiverTest {

    private String mEmail;
    private String mMe;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mEmail = TestServer.uniqueEmail("pushed");
        mMe = SocialFixtures.newUser(mEmail, "Me", null);
        mMain = SocialFixtures.logIn(mEmail);
        SocialFixtures.awaitInstallation(mMe);
    }

    private static int unread(Context context) {
        try (Cursor c = context.getContentResolver().query(GuildBook.Notifications.CONTENT_URI,
                GuildBook.Notifications.DEFAULT_PROJECTION, "status=1", null, null)) {
            return c.getCount();
        }
    }

    /** Whether the notifications tab shows this badge count. */
    private boolean badge(int count) {
        return AppFixtures.find(mMain.findViewById(R.id.tab_notifications), String.valueOf(count)) != null;
    }

    /** Taps the row showing text: NavDetailsActivity opens the target screen for objectId. */
    private NavDetailsActivity open(View list, String text, Class<? extends Fragment> target, String objectId) {
        TestServer.click(SocialFixtures.row(list, text));
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(objectId, intent.getStringExtra("objectId"));
        NavDetailsActivity details = AppFixtures.start(NavDetailsActivity.class, intent);
        Fragment shown = details.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(target.isInstance(shown) && shown.isResumed());
        return details;
    }

    @Test
    public void pushesAreStoredCountedAndOpenTheirTargets() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        String guild = GuildFixtures.createGuild("knights", "Chess", 2, mMe);
        String post = PostFixtures.post(mMe, null, null, null);

        // What the cloud functions the app calls send.
        TestServer.rest("POST", "functions/notifyLeaderJoinRequest", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserLeftGuild", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserMembershipChanged", new JSONObject()
                .put("userId", mMe).put("guildId", guild).put("status", "coleader"));
        AppFixtures.deliverPushes(mMe, 3);
        // A comment push in the shape the code's post types read (no client call sends these).
        AppFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("type", "new_comment")
                .put("postId", post).put("userId", bob).put("username", "Bob Tester")));

        assertEquals(4, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4, shadowOf(system).size());
        AppFixtures.waitFor("the badge", () -> badge(4));

        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        AppFixtures.waitFor("all read", () -> unread(mMain) == 0 && !badge(4));
        assertEquals(0, shadowOf(system).size());

        final View list = mMain.findViewById(R.id.notificationsList);
        AppFixtures.waitFor("the list", () -> SocialFixtures.row(list, "Bob Tester commented on your post") != null);
        open(list, "Bob Tester commented on your post", PostCommentsFragment.class, post);
        final NavDetailsActivity profile = open(list, "Bob Tester has left Knights", ProfileViewOtherFragment.class, bob);
        AppFixtures.waitFor("the profile", () -> profile.getString(R.string.users_profile, "Bob")
                .equals(String.valueOf(profile.getSupportActionBar().getTitle())));
        open(list, "Bob Tester requested to join Knights", GuildAdminFragment.class, guild);
        open(list, "You were promoted to Coleader in Knights", GuildWallFragment.class, guild);
    }

    @Test
    public void userChatAddedJoinsTheGuildChat() throws Exception {
        AppFixtures.waitFor("the chat log-in", () -> QBChatService.getInstance().isLoggedIn());
        int myQbId = QBChatService.getInstance().getUserId();

        // The guild leader, on another device, makes a group chat with me in it.
        String chatId = new ChatFixtures.Peer("Lea").createGroup("knights[guild]", QBDialogType.GROUP, myQbId);
        assertFalse(QBChatService.getInstance().getJoinedRooms().contains(chatId));

        TestServer.rest("POST", "functions/notifyUserAddedToChat", new JSONObject().put("userId", mMe).put("chatId", chatId));
        AppFixtures.deliverPushes(mMe, 1);
        AppFixtures.waitFor("the joined chat", () -> QBChatService.getInstance().getJoinedRooms().contains(chatId));
        assertEquals(0, unread(mMain));
    }

    @Test
    public void malformedPushesAreDroppedAndSwitchedOffOnesOnlyStored() throws Exception {
        AppFixtures.deliverPush(new JSONObject().put("alert", "Plain text"));
        AppFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("userId", mMe)));
        assertEquals(0, unread(mMain));

        PrefUtils.setNotificationsEnabled(mMain, false);
        AppFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("type", "like_post")
                .put("postId", "p1").put("userId", "u1").put("username", "Bob Tester")));
        assertEquals(1, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(system).size());
    }
}
