/*
 * Robolectric tests of guild chat. They cover the chat opened from a guild's wall, the toasts when
 * it cannot be opened, a leader adding a new member to it from a notification, joining a chat on a
 * push, and a guild announcement. Other users are ChatFixtures.Peer objects that act on the chat
 * service directly, and a guild's qbId field points to its chat dialog when it has one. The single
 * chat fixture starts the app, waits, and delivers pushes within each test; openWall and
 * renameChat are the shared UI steps.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.ChatFixtures.fragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.web.QBService;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The guild chat from the guild wall (messages and a photo reach members,
 * rename), adding a member to it from the notifications, and a guild announcement.
 */
@RunWith(RobolectricTestRunner.class)
public class GuildChatTest {

    /**
     * An instance field, so JUnit gives each test method a fresh ChatFixtures.
     */
    private final ChatFixtures chat = new ChatFixtures();

    @Test
    public void guildChatFromWallReachesMembersAndIsRenamed() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, bob.parseId);
        // The dialog name carries the guild id in brackets after the display name. Setting the
        // guild's qbId to this dialog lets the wall find its chat.
        String dialogId = bob.createGroup("Raiders[" + guildId + "]", QBDialogType.GROUP, ann.qbId);
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("qbId", dialogId));
        MainActivity main = chat.startApp(ann.email);
        // Sent before the chat is opened, so "welcome" must arrive through the history.
        bob.send(dialogId, "welcome", null);

        NavDetailsActivity details = openWall(main, guildId, R.id.guild_wall_panel_member);
        TestServer.click(details.findViewById(R.id.guild_wall_btn_guild_chat));
        chat.waitFor("the guild chat", () -> fragment(details, GuildChatFragment.class) != null);
        View screen = fragment(details, GuildChatFragment.class).getView();
        // The title drops the bracketed guild id from the dialog name.
        assertEquals("Raiders", details.getSupportActionBar().getTitle());
        RecyclerView history = screen.findViewById(R.id.guild_chat_list);
        chat.waitFor("the history", () -> ChatFixtures.messages(history).contains("welcome"));

        // Typing waits until sending is enabled.
        chat.waitFor("the send button", () -> screen.findViewById(R.id.btn_send).isEnabled());
        ((EditText) screen.findViewById(R.id.et_new_message)).setText("hello guild");
        TestServer.click(screen.findViewById(R.id.btn_send));
        AppFixtures.allowPhotos();
        TestServer.click(screen.findViewById(R.id.btn_attachment));
        TestServer.click(fragment(details, ChoosePhotoDialog.class).getView().findViewById(R.id.choose_img_gallery));
        // The photo goes out as a message with an empty body. That is why Bob's list ends with ""
        // and the chat shows it as "<image>".
        ChatFixtures.pickPhoto(details, new byte[]{7, 8});
        // The room hands every message to all who joined it, its sender too.
        chat.waitFor("Bob gets both", () -> bob.bodies().equals(Arrays.asList("welcome", "hello guild", "")));
        assertArrayEquals(new byte[]{7, 8}, bob.lastAttachment());
        // A message to the open chat shows at once, with no new notification.
        bob.send(dialogId, "see you", null);
        // Bob's "see you" arrives while the chat is open and is appended to the list live.
        chat.waitFor("the live message", () -> ChatFixtures.messages(history)
                .equals(Arrays.asList("welcome", "hello guild", "<image>", "see you")));
        NotificationManager nm = (NotificationManager) details.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message notification still holds "welcome", received before the chat opened. The
        // live message did not replace it.
        assertEquals("welcome", shadowOf(shadowOf(nm).getNotification(QBService.MSG_NOTIFICATION_ID)).getContentText());

        renameChat(details, "night raiders");
        // The typed name is stored with each word capitalized and the bracketed guild id after it.
        // The title shows it without the bracket.
        chat.waitFor("the new name on the server", () -> bob.dialog(dialogId).getName().startsWith("Night Raiders["));
        assertEquals("Night Raiders", details.getSupportActionBar().getTitle());

        // A name with a bracket of its own keeps it.
        renameChat(details, "[eu] raiders");
        // A leading "[eu]" stays as typed and only "raiders" is capitalized. The guild id bracket
        // still follows.
        chat.waitFor("the second name on the server", () -> bob.dialog(dialogId).getName().startsWith("[eu] Raiders["));
        assertEquals("[eu] Raiders", details.getSupportActionBar().getTitle());
    }

    /** Types the name into the open chat's options and saves it. */
    private static void renameChat(NavDetailsActivity details, String name) {
        // Idling the looper lets the options dialog attach before its fragment is looked up.
        shadowOf(details).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        View options = fragment(details, ChatOptionsDialog.class).getView();
        ((EditText) options.findViewById(R.id.et_chat_name)).setText(name);
        TestServer.click(options.findViewById(R.id.btn_save));
    }

    @Test
    public void guildChatThatCannotBeOpenedIsExplained() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        // noChat never gets a qbId, and notInvited gets a chat Bob created without Ann as an
        // occupant. Each case has its own toast.
        String noChat = ChatFixtures.createGuild("raiders", bob.parseId, ann.parseId);
        String notInvited = ChatFixtures.createGuild("knights", bob.parseId, ann.parseId);
        TestServer.rest("PUT", "classes/Guild/" + notInvited, new JSONObject()
                .put("qbId", bob.createGroup("Knights[" + notInvited + "]", QBDialogType.GROUP)));
        MainActivity main = chat.startApp(ann.email);

        TestServer.click(openWall(main, noChat, R.id.guild_wall_panel_member).findViewById(R.id.guild_wall_btn_guild_chat));
        chat.waitFor("the no-chat toast", () -> "Cannot find chat of this guild".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.click(openWall(main, notInvited, R.id.guild_wall_panel_member).findViewById(R.id.guild_wall_btn_guild_chat));
        chat.waitFor("the not-invited toast", () -> ("Cannot find chat of this guild. Please check you were invited"
                + " to the guild chat.").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leaderAddsNewMemberToGuildChatFromNotification() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, cara.parseId);
        MainActivity main = chat.startApp(ann.email);
        // A one-element array lets the lambda store the id it reads.
        String[] chatId = new String[1];
        // No qbId is set by the test. The chat is created once the leader's app starts, and its id
        // is captured from the guild record.
        chat.waitFor("the chat the leader's start creates", () ->
                (chatId[0] = GuildFixtures.guild(guildId).optString("qbId", null)) != null);

        // Cara's joining the guild asks its leaders to add her to the chat.
        TestServer.rest("POST", "functions/notifyLeaderUserJoined", new JSONObject()
                .put("userId", cara.parseId).put("guildId", guildId).put("userName", "Cara Tester"));
        // Ann receives the one push the function call above produces.
        chat.deliverPush(ann.parseId, 1);
        TestServer.click(main.findViewById(R.id.tab_notifications));
        RecyclerView list = fragment(main, NotificationsFragment.class).getView().findViewById(R.id.notificationsList);
        chat.waitFor("the request", () -> ChatFixtures.messages(list).size() == 1);
        // btnInvite on the only row adds Cara. The row stays, and only its text changes.
        TestServer.click(list.getChildAt(0).findViewById(R.id.btnInvite));
        chat.waitFor("the request done", () -> ChatFixtures.messages(list).size() == 1 && "Cara Tester has joined the guild chat"
                .equals(((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString()));

        // Seen from Cara's side, the dialog lists both Ann and Cara as occupants.
        assertTrue(cara.dialog(chatId[0]).getOccupants().containsAll(Arrays.asList(ann.qbId, cara.qbId)));
        chat.waitFor("Cara's push", () -> TestServer.pushes(cara.parseId).length() > 0);
        // Cara's first alert is user_chat_added and carries the chat id.
        JSONObject added = SocialFixtures.alert(cara.parseId, 0);
        assertEquals("user_chat_added", added.getString("type"));
        assertEquals(chatId[0], added.getString("chatId"));
        cara.send(chatId[0], "thanks", null);
        DBManager db = DBManager.getInstance(main);
        // Cara's reply reaching Ann's local database shows that Ann's app is receiving this chat's
        // messages.
        chat.waitFor("Ann gets Cara's message", () -> db.getLastMessageForDialog(db.getDialogById(chatId[0])) != null);
    }

    @Test
    public void addedMemberJoinsGuildChatOnPush() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        chat.startApp(ann.email);
        // Bob makes a group with Ann in it, and the function pushes Ann about it. The delivered
        // push alone must make the app join the room.
        String dialogId = bob.createGroup("Raiders[g1]", QBDialogType.GROUP, ann.qbId);
        TestServer.rest("POST", "functions/notifyUserAddedToChat", new JSONObject()
                .put("userId", ann.parseId).put("chatId", dialogId));
        chat.deliverPush(ann.parseId, 1);
        chat.waitFor("the chat joined", () -> QBChatService.getInstance().getJoinedRooms().contains(dialogId));
    }

    @Test
    public void announcementReachesEachMemberPrivately() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, bob.parseId, cara.parseId);
        MainActivity main = chat.startApp(ann.email);

        NavDetailsActivity details = openWall(main, guildId, R.id.guild_wall_btn_announce);
        TestServer.click(details.findViewById(R.id.guild_wall_button_announce));
        shadowOf(details).clickMenuItem(R.id.action_send_broadcast);
        // Sending with an empty text only shows a toast.
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.et_announce)).setText("Raid at 8");
        shadowOf(details).clickMenuItem(R.id.action_send_broadcast);
        // Bob and Cara each get exactly one message. Bob's copy is in a private dialog with Ann,
        // not a group.
        chat.waitFor("each member gets it", () -> bob.bodies().equals(Arrays.asList("Raid at 8"))
                && cara.bodies().equals(Arrays.asList("Raid at 8")));
        assertEquals(QBDialogType.PRIVATE, bob.dialog(bob.privateDialogWith(ann.qbId)).getType());
    }

    /** Opens the guild's wall as a guild tile does, once the given part of it shows. */
    private NavDetailsActivity openWall(MainActivity main, String guildId, int shown) throws Exception {
        NavDetailsActivity details = GuildFixtures.openWall(main, guildId);
        // The view is found twice in the same poll, so it must be both present and visible.
        chat.waitFor("the guild wall", () -> details.findViewById(shown) != null
                && details.findViewById(shown).getVisibility() == View.VISIBLE);
        return details;
    }
}
