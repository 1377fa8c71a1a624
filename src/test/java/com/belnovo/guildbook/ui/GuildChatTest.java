package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.web.QBService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Issue 10, job 4: the guild chat from the guild wall: messages and a photo reach members; rename. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatFixtures.App.class)
public class GuildChatTest {

    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void guildChatFromWallReachesMembersAndIsRenamed() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, bob.parseId);
        String dialogId = bob.as(() -> {
            QBChatDialog d = new QBChatDialog();
            d.setName("Raiders[" + guildId + "]");
            d.setType(QBDialogType.GROUP);
            d.setOccupantsIds(Arrays.asList(ann.qbId));
            return QBRestChatService.createChatDialog(d).perform().getDialogId();
        });
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("qbId", dialogId));
        MainActivity main = chat.startApp(ann.email);
        bob.send(dialogId, "welcome", null);

        NavDetailsActivity details = openGuildChat(main, guildId);
        chat.waitFor("the guild chat", () -> ChatFixtures.fragment(details, GuildChatFragment.class) != null
                && ChatFixtures.fragment(details, GuildChatFragment.class).getView() != null);
        GuildChatFragment screen = ChatFixtures.fragment(details, GuildChatFragment.class);
        assertEquals("Raiders", details.getSupportActionBar().getTitle());
        RecyclerView history = screen.getView().findViewById(R.id.guild_chat_list);
        chat.waitFor("the history", () -> ChatFixtures.messages(history).contains("welcome"));

        chat.waitFor("the send button", () -> screen.getView().findViewById(R.id.btn_send).isEnabled());
        ((EditText) screen.getView().findViewById(R.id.et_new_message)).setText("hello guild");
        TestServer.click(screen.getView().findViewById(R.id.btn_send));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.click(screen.getView().findViewById(R.id.btn_attachment));
        TestServer.click(ChatFixtures.fragment(details, ChoosePhotoDialog.class).getView()
                .findViewById(R.id.choose_img_gallery));
        ChatFixtures.pickPhoto(details, new byte[]{7, 8});
        // The room hands every message to all who joined it, its sender too.
        chat.waitFor("Bob gets both", () -> bob.bodies().equals(Arrays.asList("welcome", "hello guild", "")));
        assertArrayEquals(new byte[]{7, 8}, bob.lastAttachment());
        // A message to the open chat shows at once, with no new notification.
        bob.send(dialogId, "see you", null);
        chat.waitFor("the live message", () -> ChatFixtures.messages(history)
                .equals(Arrays.asList("welcome", "hello guild", "<image>", "see you")));
        NotificationManager nm = (NotificationManager) details.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("welcome", shadowOf(shadowOf(nm).getNotification(QBService.MSG_NOTIFICATION_ID)).getContentText());

        shadowOf(details).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        ChatOptionsDialog rename = ChatFixtures.fragment(details, ChatOptionsDialog.class);
        ((EditText) rename.getView().findViewById(R.id.et_chat_name)).setText("night raiders");
        TestServer.click(rename.getView().findViewById(R.id.btn_save));
        chat.waitFor("the new name on the server", () -> bob.as(() -> QBRestChatService.getChatDialogById(dialogId)
                .perform()).getName().startsWith("Night Raiders["));
        assertEquals("Night Raiders", details.getSupportActionBar().getTitle());
    }

    @Test
    public void guildChatThatCannotBeOpenedIsExplained() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        String noChat = ChatFixtures.createGuild("raiders", bob.parseId, ann.parseId);
        String notInvited = ChatFixtures.createGuild("knights", bob.parseId, ann.parseId);
        String dialogId = bob.as(() -> {
            QBChatDialog d = new QBChatDialog();
            d.setName("Knights[" + notInvited + "]");
            d.setType(QBDialogType.GROUP);
            return QBRestChatService.createChatDialog(d).perform().getDialogId();
        });
        TestServer.rest("PUT", "classes/Guild/" + notInvited, new JSONObject().put("qbId", dialogId));
        MainActivity main = chat.startApp(ann.email);

        openGuildChat(main, noChat);
        chat.waitFor("the no-chat toast", () -> "Cannot find chat of this guild".equals(ShadowToast.getTextOfLatestToast()));
        openGuildChat(main, notInvited);
        chat.waitFor("the not-invited toast", () -> ("Cannot find chat of this guild. Please check you were invited"
                + " to the guild chat.").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the guild's wall as a tile does and taps its Guild chat button. */
    private NavDetailsActivity openGuildChat(MainActivity main, String guildId) throws Exception {
        Bundle args = new Bundle();
        args.putString("objectId", guildId);
        main.showFragment(GuildWallFragment.class.getName(), args, true);
        NavDetailsActivity details = (NavDetailsActivity) chat.follow(main);
        chat.waitFor("the member's guild wall", () -> details.findViewById(R.id.guild_wall_panel_member) != null
                && details.findViewById(R.id.guild_wall_panel_member).getVisibility() == View.VISIBLE);
        TestServer.click(details.findViewById(R.id.guild_wall_btn_guild_chat));
        return details;
    }
}
