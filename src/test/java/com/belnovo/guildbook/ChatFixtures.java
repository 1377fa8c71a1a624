package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.web.QBService;
import com.parse.Parse;
import com.parse.ParseUser;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for chat and calls: a fresh QuickBlox stand-in backend, the app run from MainActivity
 * with its services run as Android runs them, and other users acting from devices of their own.
 */
public final class ChatFixtures {

    public static final String PASSWORD = "secret1";

    private final List<ActivityController<?>> mActivities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    /** The app under test: GBApplication, after Parse's state from an earlier test in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    public ChatFixtures() {
        Backend.reset();
        try {
            // The Parse server keeps earlier runs' users with their qbids, and the app looks users
            // up by qbid: this run's QuickBlox ids start above those.
            String where = URLEncoder.encode("{\"qbid\":{\"$exists\":true}}", "UTF-8");
            JSONArray top = new JSONObject(TestServer.rest("GET", "users?order=-qbid&limit=1&where=" + where, null))
                    .getJSONArray("results");
            Field lastId = Backend.class.getDeclaredField("lastId");
            lastId.setAccessible(true);
            lastId.setInt(null, Math.max(lastId.getInt(null), top.length() == 0 ? 0 : top.getJSONObject(0).getInt("qbid")));
            // Public folders (chat attachments, photos) lie in external storage, as on a device, and
            // FileProvider reads its roots again for this test's app.
            Path storage = Files.createTempDirectory("storage");
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Parse user with the installation the app links to its user; returns its objectId. */
    public static String createUser(String email, String firstName) throws Exception {
        String id = TestServer.createUser(email, PASSWORD, new JSONObject().put("firstName", firstName).put("lastName", "Tester"));
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userId", id));
        return id;
    }

    /** A guild led by the leader, with the leader and the members in its users; returns its id. */
    public static String createGuild(String name, String leaderId, String... memberIds) throws Exception {
        String[] users = Arrays.copyOf(memberIds, memberIds.length + 1);
        users[memberIds.length] = leaderId;
        return new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject().put("name", name)
                .put("leaders", addRelation(leaderId)).put("users", addRelation(users)))).getString("objectId");
    }

    public static JSONObject pointer(String userId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId);
    }

    public static JSONObject addRelation(String... userIds) throws Exception {
        JSONArray pointers = new JSONArray();
        for (String id : userIds) {
            pointers.put(pointer(id));
        }
        return new JSONObject().put("__op", "AddRelation").put("objects", pointers);
    }

    /** Logs the user in, starts MainActivity and runs what it starts until the app's chat is logged in. */
    public MainActivity startApp(String email) throws Exception {
        ParseUser.logIn(email, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        waitFor("the app's chat login", () -> QBChatService.getInstance().isLoggedIn());
        return main;
    }

    /** Starts an activity with the intent and sets it up; close() closes it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        mActivities.add(c);
        return c.setup().get();
    }

    /** Destroys the activities that have finished, as Android does. */
    public void destroyFinished() {
        for (Iterator<ActivityController<?>> i = mActivities.iterator(); i.hasNext(); ) {
            ActivityController<?> c = i.next();
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                i.remove();
            }
        }
    }

    /** Starts the activity that the given one started last. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Hands each service intent the app started to its service (one instance per class, as on a device). */
    public void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                String name = intent.getComponent().getClassName();
                if (!mServices.containsKey(name)) {
                    mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                mServices.get(name).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Runs the services and the main looper until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            runServices();
            return condition.call();
        });
    }

    /** Waits for the user's count-th push and delivers it to the app as Parse broadcasts it. */
    public void deliverPush(String userId, int count) throws Exception {
        JSONArray[] pushes = new JSONArray[1];
        waitFor("push " + count, () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", pushes[0].getJSONObject(count - 1).getJSONObject("data").toString()));
    }

    /** Closes the activities and services (none stays on the app-wide bus), logs out, drops Parse's state. */
    public void close() {
        for (ActivityController<?> c : mActivities) {
            c.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : mServices.values()) {
            c.destroy();
        }
        ParseUser.logOut();
        QBService.resetPendingMsgsNotifications();
        resetParse();
    }

    private static void resetParse() {
        try {
            // The offline command queue never got a connectivity notifier here: dropped, not closed.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        history.measure(0, 0);
        history.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            TextView text = history.getChildAt(i).findViewById(R.id.chat_item_message);
            rows.add(text != null ? text.getText().toString() : "<image>");
        }
        return rows;
    }

    /** Answers the gallery that the activity opened with a photo of these bytes on the device. */
    public static void pickPhoto(Activity activity, byte[] content) throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "photo" + System.nanoTime() + ".jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), content);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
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
            Backend.Device previous = Backend.device();
            Backend.use(device);
            try {
                return work.call();
            } finally {
                Backend.use(previous);
            }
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
