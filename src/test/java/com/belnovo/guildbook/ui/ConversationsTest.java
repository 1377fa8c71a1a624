package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.DBManager;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 10, job 2: the conversations tab lists, searches and deletes (on this device) dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatFixtures.App.class)
public class ConversationsTest {

    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void chatTabListsSearchesAndDeletesConversations() throws Exception {
        String email = TestServer.uniqueEmail("ann");
        ChatFixtures.createUser(email, "Ann");
        MainActivity main = chat.startApp(email);
        int annQb = Backend.findUser(email).getId();

        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        String privateId = bob.privateDialogWith(annQb);
        bob.send(privateId, "hi Ann", null);
        chat.waitFor("the message stored", () -> DBManager.getInstance(main).getDialogById(privateId) != null);
        bob.as(() -> {
            QBChatDialog group = new QBChatDialog();
            group.setName("Raiders[g1]");
            group.setType(QBDialogType.GROUP);
            group.setOccupantsIds(Arrays.asList(annQb));
            QBRestChatService.createChatDialog(group).perform();
            QBChatDialog lobby = new QBChatDialog();
            lobby.setName("Lobby");
            lobby.setType(QBDialogType.PUBLIC_GROUP);
            return QBRestChatService.createChatDialog(lobby).perform();
        });

        TestServer.click(main.findViewById(R.id.tab_chat));
        MessagingFragment messaging = ChatFixtures.fragment(main, MessagingFragment.class);
        ListView list = messaging.getView().findViewById(R.id.list_messages);
        chat.waitFor("the three conversations", () -> names(list).containsAll(Arrays.asList("Bob Tester", "Raiders", "Lobby")));

        EditText search = messaging.getView().findViewById(R.id.et_search);
        search.setText("rai");
        TestServer.click(messaging.getView().findViewById(R.id.btn_search));
        chat.waitFor("the search result", () -> names(list).equals(Arrays.asList("Raiders")));
        search.setText("");
        chat.waitFor("all conversations again", () -> names(list).size() == 3);

        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        int bobRow = names(list).indexOf("Bob Tester");
        TestServer.click(list.getChildAt(bobRow).findViewById(R.id.checkbox_dialog));
        TestServer.click(main.getWindow().getDecorView().findViewById(R.id.action_delete));
        chat.waitFor("the deleted conversation gone", () -> names(list).size() == 2 && !names(list).contains("Bob Tester"));
        DBManager db = DBManager.getInstance(main);
        assertNull(db.getLastMessageForDialog(db.getDialogById(privateId)));
        // Only this device forgets it: the server keeps the dialog and its history.
        assertEquals("hi Ann", bob.as(() -> QBRestChatService.getChatDialogById(privateId).perform()).getLastMessage());

        list.performItemClick(null, names(list).indexOf("Raiders"), 0);
        NavDetailsActivity details = (NavDetailsActivity) chat.follow(main);
        assertNotNull(ChatFixtures.fragment(details, GuildChatFragment.class));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_group_name)).getText().toString());
        }
        return names;
    }
}
