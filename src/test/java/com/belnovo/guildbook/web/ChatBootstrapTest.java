package com.belnovo.guildbook.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.TestServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Issue 10, job 1: the chat account bootstrap when MainActivity starts QBService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatFixtures.App.class)
public class ChatBootstrapTest {

    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void firstStartSignsUpChatAccountAndCreatesLedGuildsChat() throws Exception {
        String email = TestServer.uniqueEmail("ann");
        String annId = ChatFixtures.createUser(email, "Ann");
        String guildId = ChatFixtures.createGuild("Raiders", annId);

        chat.startApp(email);
        int qbId = Backend.findUser(email).getId();
        chat.waitFor("qbid saved", () -> new JSONObject(TestServer.rest("GET", "users/" + annId, null))
                .optInt("qbid") == qbId);
        chat.waitFor("the guild chat", () -> new JSONObject(TestServer.rest("GET", "classes/Guild/" + guildId, null))
                .has("qbId"));
        String dialogId = new JSONObject(TestServer.rest("GET", "classes/Guild/" + guildId, null)).getString("qbId");
        assertTrue(QBChatService.getInstance().getJoinedRooms().contains(dialogId));
    }

    @Test
    public void laterStartLogsInToFoundAccountAndJoinsGuildChats() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        String dialogId = bob.as(() -> {
            QBChatDialog group = new QBChatDialog();
            group.setName("Raiders[g1]");
            group.setType(QBDialogType.GROUP);
            group.setOccupantsIds(Arrays.asList(ann.qbId));
            return QBRestChatService.createChatDialog(group).perform().getDialogId();
        });

        chat.startApp(ann.email);
        assertEquals(ann.qbId, QBChatService.getInstance().getUserId().intValue());
        chat.waitFor("the guild chat joined", () -> QBChatService.getInstance().getJoinedRooms().contains(dialogId));
    }
}
