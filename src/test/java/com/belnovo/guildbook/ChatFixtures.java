package com.belnovo.guildbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belnovo.guildbook.ui.MainActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for chat and calls: the app run from its launcher until its chat is logged in
 * (AppFixtures), and other users acting from devices of their own.
 */
public final class ChatFixtures {

    public static final String PASSWORD = AppFixtures.PASSWORD;

    public ChatFixtures() {
        try {
            // A database that kept earlier runs' users keeps their qbids (the test command starts on
            // an empty one; a shared development server does not), and the app looks users up by
            // qbid: this run's QuickBlox ids go above those.
            JSONArray top = TestServer.get("users?order=-qbid&limit=1&where="
                    + URLEncoder.encode("{\"qbid\":{\"$exists\":true}}", "UTF-8")).getJSONArray("results");
            int last = top.length() == 0 ? 0 : top.getJSONObject(0).getInt("qbid");
            while (Backend.nextId() < last) {
                // the ids up to last are taken
            }
            // Public folders (chat attachments, photos) lie in external storage, as on a device.
            Path storage = Files.createTempDirectory("storage");
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Parse user with the installation the app links to its user; returns its objectId. */
    public static String createUser(String email, String firstName) throws Exception {
        String id = TestServer.createUser(email, PASSWORD, new JSONObject().put("firstName", firstName).put("lastName", "Tester"));
        TestServer.installation(id);
        return id;
    }

    /** A guild led by the leader, with the leader and the members in its users; returns its id. */
    public static String createGuild(String name, String leaderId, String... memberIds) throws Exception {
        return GuildFixtures.createGuild(name, GuildFixtures.GAME, 2, leaderId, memberIds);
    }

    public static JSONObject pointer(String userId) throws Exception {
        return TestServer.pointer("_User", userId);
    }

    public static JSONObject addRelation(String... userIds) throws Exception {
        return TestServer.addUsers(userIds);
    }

    /** Logs the user in, starts the app and runs what it starts until the app's chat is logged in. */
    public MainActivity startApp(String email) throws Exception {
        MainActivity main = AppFixtures.startApp(email);
        waitFor("the app's chat login", () -> QBChatService.getInstance().isLoggedIn());
        return main;
    }

    /** Starts an activity with the intent and sets it up; close() closes it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        return AppFixtures.start(type, intent);
    }

    /** Destroys the activities that have finished, as Android does. */
    public void destroyFinished() {
        AppFixtures.destroyFinished();
    }

    /** Starts the activity that the given one started last. */
    public Activity follow(Activity from) throws Exception {
        Intent next = org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity();
        return AppFixtures.follow(from, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
    }

    /** Hands each service intent the app started to its service (one instance per class, as on a device). */
    public void runServices() throws Exception {
        AppFixtures.runServices();
    }

    /** Runs the services and the main looper until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppFixtures.waitFor(what, condition);
    }

    /** Waits for the user's count-th push and delivers it to the app as Parse broadcasts it. */
    public void deliverPush(String userId, int count) throws Exception {
        JSONArray[] pushes = new JSONArray[1];
        waitFor("push " + count, () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        AppFixtures.deliverPush(pushes[0].getJSONObject(count - 1).getJSONObject("data"));
    }

    /** Closes the activities and services (none stays on the app-wide bus) and logs out. */
    public void close() {
        AppFixtures.close();
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The rows of a chat history: each message's text, or "<image>" for an attachment. */
    public static List<String> messages(RecyclerView history) {
        AppFixtures.laidOut(history);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            TextView text = history.getChildAt(i).findViewById(R.id.chat_item_message);
            rows.add(text != null ? text.getText().toString() : "<image>");
        }
        return rows;
    }

    /** Answers the gallery that the activity opened with a photo of these bytes on the device. */
    public static void pickPhoto(Activity activity, byte[] content) throws Exception {
        AppFixtures.pick(activity, AppFixtures.file(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "photo" + System.nanoTime() + ".jpg", content));
    }

    /**
     * Another user, on a device of their own: a Parse user whose "qbid" is their QuickBlox account
     * (login and password = the Parse username, as the app makes them), logged in to chat and
     * keeping the messages that reach them.
     */
    public static final class Peer implements QBChatDialogMessageListener {
        public final Backend.Device device = Backend.newDevice();
        public final String email;
        public final String parseId;
        public final int qbId;
        public final List<QBChatMessage> received = new CopyOnWriteArrayList<>();

        public Peer(String firstName) throws Exception {
            email = TestServer.uniqueEmail(firstName.toLowerCase());
            parseId = createUser(email, firstName);
            qbId = as(() -> {
                int id = QBUsers.signUp(new QBUser(email, email)).perform().getId();
                QBUsers.signIn(email, email).perform();
                QBChatService.getInstance().login(new QBUser(email, email), new QBEntityCallback<QBUser>() {
                    public void onSuccess(QBUser user, Bundle bundle) {
                    }

                    public void onError(QBResponseException e) {
                    }
                });
                QBChatService.getInstance().getIncomingMessagesManager().addDialogMessageListener(this);
                return id;
            });
            TestServer.rest("PUT", "users/" + parseId, new JSONObject().put("qbid", qbId));
        }

        /** Runs the work with this user's device current. */
        public <T> T as(Callable<T> work) throws Exception {
            return GuildFixtures.as(device, work);
        }

        public QBChatDialog dialog(String dialogId) throws Exception {
            return as(() -> QBRestChatService.getChatDialogById(dialogId).perform());
        }

        /** The private dialog with that QuickBlox user (found or created). */
        public String privateDialogWith(int otherQbId) throws Exception {
            return as(() -> QBRestChatService.createChatDialog(DialogUtils.buildPrivateDialog(otherQbId))
                    .perform().getDialogId());
        }

        /** Creates a group dialog of this user and the others, as a guild chat is named. */
        public String createGroup(String name, QBDialogType type, Integer... others) throws Exception {
            QBChatDialog d = new QBChatDialog();
            d.setName(name);
            d.setType(type);
            d.setOccupantsIds(Arrays.asList(others));
            return as(() -> QBRestChatService.createChatDialog(d).perform().getDialogId());
        }

        /** Sends a message (with a file when given) to the dialog, joining a group's room first. */
        public void send(String dialogId, String text, File attachment) throws Exception {
            QBChatDialog d = dialog(dialogId);
            QBChatMessage m = new QBChatMessage();
            m.setBody(text);
            m.setSaveToHistory(true);
            m.setRecipientId(d.getRecipientId());
            as(() -> {
                if (d.getType() != QBDialogType.PRIVATE && !d.isJoined()) {
                    d.join(null);
                }
                if (attachment != null) {
                    QBAttachment a = new QBAttachment("file");
                    a.setId(QBContent.uploadFileTask(attachment, false, null, null).perform().getId().toString());
                    m.addAttachment(a);
                }
                d.sendMessage(m);
                return null;
            });
        }

        public List<String> bodies() {
            List<String> bodies = new ArrayList<>();
            for (QBChatMessage m : received) {
                bodies.add(m.getBody());
            }
            return bodies;
        }

        /** The content of the file attached to the last message received. */
        public byte[] lastAttachment() throws Exception {
            String fileId = received.get(received.size() - 1).getAttachments().iterator().next().getId();
            return as(() -> {
                String uid = QBContent.getFile(Integer.parseInt(fileId)).perform().getUid();
                InputStream in = QBContent.downloadFile(uid, new Bundle()).perform();
                byte[] content = new byte[in.available()];
                in.read(content);
                return content;
            });
        }

        @Override
        public void processMessage(String dialogId, QBChatMessage message, Integer senderId) {
            received.add(message);
        }

        @Override
        public void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
        }
    }
}
