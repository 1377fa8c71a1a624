/*
 * Tests what starting the app does to the chat account. On a first start a chat account is made,
 * its id is saved on the server user, and a chat is made for the guild the user leads. On a later
 * start the app logs in to the existing account and joins the group chats it belongs to.
 */
package com.belnovo.guildbook.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.TestServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat account bootstrap when MainActivity starts QBService. */
@RunWith(RobolectricTestRunner.class)
public class ChatBootstrapTest {

    private final ChatFixtures chat = new ChatFixtures();

    @Test
    public void firstStartSignsUpChatAccountAndCreatesLedGuildsChat() throws Exception {
        String email = TestServer.uniqueEmail("ann");
        String annId = ChatFixtures.createUser(email, "Ann");
        String guildId = ChatFixtures.createGuild("raiders", annId);

        chat.startApp(email);
        // The chat account is found by e-mail, and its id must be the one saved as qbid on the
        // server user.
        int qbId = Backend.findUser(email).getId();
        chat.waitFor("the qbid saved", () -> TestServer.get("users/" + annId).optInt("qbid") == qbId);
        // The guild Ann leads gets a chat whose id is saved as qbId, and the app joins that room.
        chat.waitFor("the guild's chat", () -> GuildFixtures.guild(guildId).has("qbId"));
        assertTrue(QBChatService.getInstance().getJoinedRooms().contains(GuildFixtures.guild(guildId).getString("qbId")));
    }

    @Test
    public void laterStartLogsInToFoundAccountAndJoinsGuildChats() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        // Bob makes a group chat that includes Ann, so Ann's account already exists and belongs to
        // it before the app starts.
        String dialogId = bob.createGroup("Raiders[g1]", QBDialogType.GROUP, ann.qbId);

        chat.startApp(ann.email);
        // The app is logged in as Ann's existing chat account and did not make a new one.
        assertEquals(ann.qbId, QBChatService.getInstance().getUserId().intValue());
        chat.waitFor("the guild chat joined", () -> QBChatService.getInstance().getJoinedRooms().contains(dialogId));
    }
}
