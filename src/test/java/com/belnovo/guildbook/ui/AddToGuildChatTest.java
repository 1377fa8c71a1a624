package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.DBManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Issue 10, job 5: a leader adds a new member to the guild chat from the notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatFixtures.App.class)
public class AddToGuildChatTest {

    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void leaderAddsNewMemberToGuildChatFromNotification() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, cara.parseId);
        MainActivity main = chat.startApp(ann.email);
        String[] dialogId = new String[1];
        chat.waitFor("the guild chat the leader's start creates", () -> (dialogId[0] = new JSONObject(
                TestServer.rest("GET", "classes/Guild/" + guildId, null)).optString("qbId", null)) != null);

        // Cara's joining the guild asks its leaders to add her to the chat.
        TestServer.rest("POST", "functions/notifyLeaderUserJoined", new JSONObject()
                .put("userId", cara.parseId).put("guildId", guildId).put("userName", "Cara Tester"));
        chat.deliverPush(ann.parseId, 1);
        TestServer.click(main.findViewById(R.id.tab_notifications));
        RecyclerView list = ChatFixtures.fragment(main, NotificationsFragment.class).getView()
                .findViewById(R.id.notificationsList);
        chat.waitFor("the request row", () -> layout(list).getChildCount() == 1);
        TestServer.click(list.getChildAt(0).findViewById(R.id.btnInvite));

        chat.waitFor("the row done", () -> text(layout(list)).equals("Cara Tester has joined the guild chat"));
        QBChatDialog dialog = cara.as(() -> QBRestChatService.getChatDialogById(dialogId[0]).perform());
        assertTrue(dialog.getOccupants().containsAll(Arrays.asList(ann.qbId, cara.qbId)));
        JSONObject added = TestServer.pushes(cara.parseId).getJSONObject(0).getJSONObject("data").getJSONObject("alert");
        assertEquals("user_chat_added", added.getString("type"));
        assertEquals(dialogId[0], added.getString("chatId"));
        cara.send(dialogId[0], "thanks", null);
        chat.waitFor("Ann gets Cara's message", () -> DBManager.getInstance(main)
                .getLastMessageForDialog(DBManager.getInstance(main).getDialogById(dialogId[0])) != null);
    }

    @Test
    public void addedMemberJoinsGuildChatOnPush() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        chat.startApp(ann.email);
        String dialogId = bob.as(() -> {
            QBChatDialog d = new QBChatDialog();
            d.setName("Raiders[g1]");
            d.setType(QBDialogType.GROUP);
            d.setOccupantsIds(Arrays.asList(ann.qbId));
            return QBRestChatService.createChatDialog(d).perform().getDialogId();
        });
        TestServer.rest("POST", "functions/notifyUserAddedToChat", new JSONObject()
                .put("userId", ann.parseId).put("chatId", dialogId));
        chat.deliverPush(ann.parseId, 1);
        chat.waitFor("the chat joined", () -> QBChatService.getInstance().getJoinedRooms().contains(dialogId));
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static String text(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString();
    }
}
