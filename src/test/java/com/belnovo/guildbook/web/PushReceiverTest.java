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

import com.belnovo.guildbook.NavDetailsActivity;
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
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Issue 9, jobs 6 and 7: pushes the server sends (cloud functions, the friend-request trigger, and
 * the code's post types) reach PushReceiver, are stored with the unread badge, and the
 * notifications tab opens each kind's target and marks them read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SocialFixtures.App.class, qualifiers = "w400dp-h2000dp")
public class PushReceiverTest {

    private String mEmail;
    private String mMe;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        mEmail = TestServer.uniqueEmail("pushed");
        mMe = SocialFixtures.newUser(mEmail, "Me", null);
        mMain = SocialFixtures.logIn(mEmail);
        SocialFixtures.awaitInstallation(mMe);
    }

    @After
    public void tearDown() {
        SocialFixtures.tearDown();
    }

    private static int unread(Context context) {
        try (Cursor c = context.getContentResolver().query(GuildBook.Notifications.CONTENT_URI,
                GuildBook.Notifications.DEFAULT_PROJECTION, "status=1", null, null)) {
            return c.getCount();
        }
    }

    /** Whether the notifications tab shows this badge count. */
    private boolean badge(int count) {
        return SocialFixtures.find(mMain.findViewById(R.id.tab_notifications), String.valueOf(count)) != null;
    }

    /** Taps the row showing text: NavDetailsActivity opens the target screen for objectId. */
    private void open(View list, String text, Class<? extends Fragment> target, String objectId) {
        TestServer.click(SocialFixtures.row(list, text));
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(objectId, intent.getStringExtra("objectId"));
        Fragment shown = SocialFixtures.start(NavDetailsActivity.class, intent).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(target.isInstance(shown) && shown.isResumed());
    }

    @Test
    public void pushesAreStoredCountedAndOpenTheirTargets() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        JSONObject me = SocialFixtures.user(mMe);
        String guild = new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject().put("name", "knights")
                .put("game_title", "Chess").put("platform", "PC").put("access", 2)
                .put("leaders", new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray().put(me)))
                .put("users", new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray().put(me)))))
                .getString("objectId");
        String post = new JSONObject(TestServer.rest("POST", "classes/Post", new JSONObject().put("author", me)))
                .getString("objectId");

        // What the cloud functions the app calls send.
        TestServer.rest("POST", "functions/notifyLeaderJoinRequest", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserLeftGuild", new JSONObject()
                .put("userId", bob).put("userName", "Bob Tester").put("guildId", guild));
        TestServer.rest("POST", "functions/notifyUserMembershipChanged", new JSONObject()
                .put("userId", mMe).put("guildId", guild).put("status", "coleader"));
        SocialFixtures.deliverPushes(mMe, 3);
        // A comment push in the shape the code's post types read (no client call sends these).
        SocialFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("type", "new_comment")
                .put("postId", post).put("userId", bob).put("username", "Bob Tester")));

        assertEquals(4, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4, shadowOf(system).size());
        SocialFixtures.await("the badge", () -> badge(4));

        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        SocialFixtures.await("all read", () -> unread(mMain) == 0 && !badge(4));
        assertEquals(0, shadowOf(system).size());

        final View list = mMain.findViewById(R.id.notificationsList);
        SocialFixtures.await("the list", () -> SocialFixtures.row(list, "Bob Tester commented on your post") != null);
        open(list, "Bob Tester commented on your post", PostCommentsFragment.class, post);
        open(list, "Bob Tester has left Knights", ProfileViewOtherFragment.class, bob);
        open(list, "Bob Tester requested to join Knights", GuildAdminFragment.class, guild);
        open(list, "You were promoted to Coleader in Knights", GuildWallFragment.class, guild);
    }

    @Test
    public void userChatAddedJoinsTheGuildChat() throws Exception {
        SocialFixtures.await("the chat log-in", () -> QBChatService.getInstance().isLoggedIn());
        int myQbId = QBChatService.getInstance().getUserId();

        // The guild leader, on another device, makes a group chat with me in it.
        Backend.Device mine = Backend.device();
        Backend.use(Backend.newDevice());
        QBUsers.signUp(new QBUser("leader@test.local", "leaderpwd")).perform();
        QBUsers.signIn("leader@test.local", "leaderpwd").perform();
        QBChatDialog request = new QBChatDialog();
        request.setType(QBDialogType.GROUP);
        request.setName("knights[guild]");
        request.setOccupantsIds(Collections.singletonList(myQbId));
        final String chatId = QBRestChatService.createChatDialog(request).perform().getDialogId();
        Backend.use(mine);
        assertFalse(QBChatService.getInstance().getJoinedRooms().contains(chatId));

        TestServer.rest("POST", "functions/notifyUserAddedToChat", new JSONObject().put("userId", mMe).put("chatId", chatId));
        SocialFixtures.deliverPushes(mMe, 1);
        SocialFixtures.await("the joined chat", () -> QBChatService.getInstance().getJoinedRooms().contains(chatId));
        assertEquals(0, unread(mMain));
    }

    @Test
    public void malformedPushesAreDroppedAndSwitchedOffOnesOnlyStored() throws Exception {
        SocialFixtures.deliverPush(new JSONObject().put("alert", "Plain text"));
        SocialFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("userId", mMe)));
        assertEquals(0, unread(mMain));

        PrefUtils.setNotificationsEnabled(mMain, false);
        SocialFixtures.deliverPush(new JSONObject().put("alert", new JSONObject().put("type", "like_post")
                .put("postId", "p1").put("userId", "u1").put("username", "Bob Tester")));
        assertEquals(1, unread(mMain));
        NotificationManager system = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(system).size());
    }
}
