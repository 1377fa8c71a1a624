/*
 * Robolectric tests of chat against QuickBlox and the test server: the conversations tab listing,
 * searching and deleting dialogs; private messages and photos going both ways, with notifications;
 * and messages from a blocked user being dropped. Each test creates ChatFixtures.Peer users,
 * starts the app as one of them through the shared ChatFixtures instance, and has the other peers
 * send or receive through their own sessions. The chat field's waitFor polls until the app's
 * DBManager store, the views or a peer's received messages reach the expected state. notification
 * and names are helpers for the tests.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.ChatFixtures.fragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.web.QBService;
import com.quickblox.chat.model.QBDialogType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The conversations tab, and private messages with photos both ways. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own
     * ChatFixtures.
     */
    private final ChatFixtures chat = new ChatFixtures();

    @Test
    public void chatTabListsSearchesAndDeletesConversationsOnThisDevice() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        MainActivity main = chat.startApp(ann.email);
        // Bob creates the private dialog and sends into it, so the message reaches Ann's running
        // app.
        String privateId = bob.privateDialogWith(ann.qbId);
        bob.send(privateId, "hi Ann", null);
        DBManager db = DBManager.getInstance(main);
        // Waits for the dialog to be stored locally before the groups are created.
        chat.waitFor("the message stored", () -> db.getDialogById(privateId) != null);
        // A GROUP dialog with Ann as occupant; the list is expected to show it as "Raiders",
        // without the bracketed suffix.
        bob.createGroup("Raiders[g1]", QBDialogType.GROUP, ann.qbId);
        // A PUBLIC_GROUP with no occupants given is still expected in Ann's list.
        bob.createGroup("Lobby", QBDialogType.PUBLIC_GROUP);

        TestServer.click(main.findViewById(R.id.tab_chat));
        MessagingFragment messaging = fragment(main, MessagingFragment.class);
        ListView list = messaging.getView().findViewById(R.id.list_messages);
        // containsAll leaves the order of the list open.
        chat.waitFor("the three conversations", () -> names(list).containsAll(Arrays.asList("Bob Tester", "Raiders", "Lobby")));
        EditText search = messaging.getView().findViewById(R.id.et_search);
        // "rai" must match only "Raiders", so matching ignores case.
        search.setText("rai");
        TestServer.click(messaging.getView().findViewById(R.id.btn_search));
        chat.waitFor("the search result", () -> names(list).equals(Arrays.asList("Raiders")));
        // Clearing the text brings back all three conversations without another tap on search.
        search.setText("");
        chat.waitFor("all conversations again", () -> names(list).size() == 3);

        // Edit mode is switched on, and the looper is idled so it takes effect before a row's
        // checkbox is tapped.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        TestServer.click(list.getChildAt(names(list).indexOf("Bob Tester")).findViewById(R.id.checkbox_dialog));
        // The delete action is looked up from the window's decor view, because it is not inside
        // the fragment's view.
        TestServer.click(main.getWindow().getDecorView().findViewById(R.id.action_delete));
        chat.waitFor("the deleted conversation gone", () -> names(list).size() == 2 && !names(list).contains("Bob Tester"));
        // Deletion is local to this device: the stored dialog has no last message, while Bob's
        // side still reports "hi Ann".
        assertNull(db.getLastMessageForDialog(db.getDialogById(privateId)));
        assertEquals("hi Ann", bob.dialog(privateId).getLastMessage());

        // performItemClick with a null view opens the Raiders group, which must show
        // GuildChatFragment in a NavDetailsActivity.
        list.performItemClick(null, names(list).indexOf("Raiders"), 0);
        assertNotNull(fragment((NavDetailsActivity) chat.follow(main), GuildChatFragment.class));
    }

    @Test
    public void privateMessagesAndPhotosGoBothWays() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        // An approved relation makes Bob Ann's friend, so he can be picked as a recipient.
        SocialFixtures.relation(ann.parseId, bob.parseId, "approved");
        MainActivity main = chat.startApp(ann.email);

        // A new message from the chat tab's button to a friend picked by name.
        TestServer.click(main.findViewById(R.id.tab_chat));
        MessagingFragment messaging = fragment(main, MessagingFragment.class);
        TestServer.click(messaging.getView().findViewById(R.id.fab_new_message));
        NewChatMessageActivity compose = (NewChatMessageActivity) chat.follow(main);
        TestServer.click(compose.findViewById(R.id.btn_send));
        // Sending with no recipient is refused with a toast.
        assertEquals("User is not set", ShadowToast.getTextOfLatestToast());
        AutoCompleteTextView to = compose.findViewById(R.id.auto_username);
        // The text is set again on each poll so filtering runs again once friends have loaded;
        // "Bo" must match only Bob.
        chat.waitFor("Bob among the friends", () -> {
            to.setText("Bo");
            return to.getAdapter().getCount() == 1;
        });
        // Calls the item listener for position 0 directly, picking Bob without any dropdown view.
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestServer.click(compose.findViewById(R.id.btn_send));
        // With a recipient but no text, sending is refused.
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.et_message)).setText("hello Bob");
        TestServer.click(compose.findViewById(R.id.btn_send));
        chat.waitFor("Bob gets it", () -> bob.bodies().contains("hello Bob"));

        // Bob answers with a photo while Ann is elsewhere: stored with its file, and notified.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        bob.send(bob.privateDialogWith(ann.qbId), "hi Ann", photo);
        // Ann is on the chat tab, not in the conversation, so a notification with the sender's
        // name and the text is expected.
        Notification n = notification(main);
        assertEquals("New message from Bob Tester", shadowOf(n).getContentTitle());
        assertEquals("hi Ann", shadowOf(n).getContentText());

        // The conversation shows the history; Ann writes and sends a photo from it.
        ListView list = messaging.getView().findViewById(R.id.list_messages);
        // Exactly one conversation, the private one with Bob, is listed.
        chat.waitFor("the conversation", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        NavDetailsActivity details = (NavDetailsActivity) chat.follow(main);
        PrivateChatFragment screen = fragment(details, PrivateChatFragment.class);
        RecyclerView history = screen.getView().findViewById(R.id.private_chat_list);
        // ChatFixtures.messages shows a photo message as "<image>".
        chat.waitFor("the history", () -> ChatFixtures.messages(history).containsAll(Arrays.asList("hello Bob", "<image>")));
        // The test waits until the send button is enabled, so the click is not made on a disabled
        // button.
        chat.waitFor("the send button", () -> screen.getView().findViewById(R.id.btn_send).isEnabled());
        ((EditText) screen.getView().findViewById(R.id.et_new_message)).setText("how are you?");
        TestServer.click(screen.getView().findViewById(R.id.btn_send));
        chat.waitFor("Bob gets the text", () -> bob.bodies().contains("how are you?"));

        AppFixtures.allowPhotos();
        TestServer.click(screen.getView().findViewById(R.id.btn_attachment));
        TestServer.click(fragment(details, ChoosePhotoVideoCameraGalleryDialog.class).getView()
                .findViewById(R.id.choose_img_gallery));
        ChatFixtures.pickPhoto(details, new byte[]{4, 5, 6});
        // Bob has received three messages: the first text, the question and the photo.
        chat.waitFor("Bob gets the photo", () -> bob.received.size() == 3);
        // The attachment Bob receives holds exactly the picked bytes.
        assertArrayEquals(new byte[]{4, 5, 6}, bob.lastAttachment());
        List<String> rows = ChatFixtures.messages(history);
        // The last two rows are Ann's text and photo; the first two come from the earlier
        // exchange.
        assertEquals(Arrays.asList("how are you?", "<image>"), rows.subList(2, rows.size()));
    }

    @Test
    public void messagesFromBlockedUserAreIgnored() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        // Bob is put into Ann's blockedUsers relation with a REST PUT before the app starts.
        TestServer.rest("PUT", "users/" + ann.parseId, new JSONObject()
                .put("blockedUsers", ChatFixtures.addRelation(bob.parseId)));
        MainActivity main = chat.startApp(ann.email);
        String fromBob = bob.privateDialogWith(ann.qbId);
        bob.send(fromBob, "let me in", null);
        // Cara's message gives a notification to wait for; its text must be the one shown, and
        // Bob's dialog must not be stored.
        cara.send(cara.privateDialogWith(ann.qbId), "hi Ann", null);

        assertEquals("hi Ann", shadowOf(notification(main)).getContentText());
        assertNull(DBManager.getInstance(main).getDialogById(fromBob));
    }

    private Notification notification(Context context) throws Exception {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for the notification posted under QBService.MSG_NOTIFICATION_ID; a later message
        // under the same id replaces the earlier one.
        chat.waitFor("the chat notification", () -> shadowOf(nm).getNotification(QBService.MSG_NOTIFICATION_ID) != null);
        return shadowOf(nm).getNotification(QBService.MSG_NOTIFICATION_ID);
    }

    private static List<String> names(ListView list) {
        // The list is laid out first so its children are the rows shown now; rows outside the
        // layout are not read.
        AppFixtures.laidOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is read through tv_group_name, which holds the peer's name for private
            // dialogs as well.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_group_name)).getText().toString());
        }
        return names;
    }
}
