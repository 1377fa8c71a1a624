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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for chat and calls: a fresh QuickBlox stand-in backend, the app's services run as
 * Android runs them (one instance per class, each started intent handed to onStartCommand), and
 * other users acting from devices of their own through the SDK stand-in.
 */
public final class ChatFixtures {

    public static final String PASSWORD = "secret1";

    private final List<ActivityController<?>> mActivities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private int mStartId;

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
            // The Parse server keeps earlier runs' users and their qbids, and the app looks users up
            // by qbid: this run's QuickBlox ids start above theirs.
            String where = URLEncoder.encode(new JSONObject().put("qbid", new JSONObject().put("$exists", true)).toString(), "UTF-8");
            JSONArray top = new JSONObject(TestServer.rest("GET", "users?order=-qbid&limit=1&where=" + where, null))
                    .getJSONArray("results");
            Field lastId = Backend.class.getDeclaredField("lastId");
            lastId.setAccessible(true);
            lastId.setInt(null, Math.max(lastId.getInt(null), top.length() == 0 ? 0 : top.getJSONObject(0).getInt("qbid")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Public folders (chat attachments, photos) lie inside external storage, as on a device,
        // and FileProvider reads its roots again for this test's app.
        try {
            Path storage = Files.createTempDirectory("storage");
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Parse user with the installation the app links to its user; returns its objectId. */
    public static String createUser(String email, String firstName) throws Exception {
        String id = TestServer.createUser(email, PASSWORD, new JSONObject()
                .put("firstName", firstName).put("lastName", "Tester"));
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", java.util.UUID.randomUUID().toString()).put("userId", id));
        return id;
    }

    /** A guild with the leader and members in its relations (leader also in users); returns its id. */
    public static String createGuild(String name, String leaderId, String... memberIds) throws Exception {
        String id = new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject()
                .put("name", name).put("access", 1))).getString("objectId");
        addRelation(id, "leaders", leaderId);
        addRelation(id, "users", leaderId);
        if (memberIds.length > 0) {
            addRelation(id, "users", memberIds);
        }
        return id;
    }

    public static void addRelation(String guildId, String relation, String... userIds) throws Exception {
        JSONArray objects = new JSONArray();
        for (String u : userIds) {
            objects.put(new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", u));
        }
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put(relation,
                new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    /**
     * Logs the user in to Parse, starts MainActivity and runs the services it starts until the
     * app's chat connection is logged in.
     */
    public MainActivity startApp(String email) throws Exception {
        ParseUser.logIn(email, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        TestServer.waitFor("the app's chat login", () -> {
            runServices();
            return QBChatService.getInstance().isLoggedIn();
        });
        return main;
    }

    /** Starts an activity with the intent and sets it up; close() closes it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        mActivities.add(c);
        return c.setup().get();
    }

    /** Starts the activity that the given one started last. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The fragment of that type the activity shows. */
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

    /** Waits for the user's count-th push and delivers it to the app as Parse broadcasts it. */
    public void deliverPush(String userId, int count) throws Exception {
        JSONArray[] pushes = new JSONArray[1];
        waitFor("push " + count, () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        String data = pushes[0].getJSONObject(count - 1).getJSONObject("data").toString();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("com.parse.Data", data));
    }

    /** Hands every service intent the app started since the last call to its service. */
    public void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("IMPLICIT " + intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            System.out.println("SERVICE " + intent);
            ServiceController<? extends Service> c = mServices.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Runs the services while waiting for the condition. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            runServices();
            return condition.call();
        });
    }

    /**
     * Closes the activities and services (so none stays on the app-wide bus), logs out and drops
     * Parse's state: the next test's application sets Parse up again in this JVM.
     */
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

    /**
     * Another user, on a device of their own: a Parse user whose "qbid" is their QuickBlox
     * account (login and password = the Parse username, as the app makes them), logged in to
     * chat, keeping the messages that reach them.
     */
    public static final class Peer implements QBChatDialogMessageListener {
        public final Backend.Device device = Backend.newDevice();
        public final String email;
        public final String parseId;
        public final int qbId;
        /** The messages that reached this user, in order. */
        public final List<QBChatMessage> received = new CopyOnWriteArrayList<>();

        public Peer(String firstName) throws Exception {
            email = TestServer.uniqueEmail(firstName.toLowerCase());
            parseId = createUser(email, firstName);
            qbId = as(() -> {
                QBUsers.signUp(new QBUser(email, email)).perform();
                QBUser u = QBUsers.signIn(email, email).perform();
                QBChatService.getInstance().login(new QBUser(email, email), new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser user, Bundle bundle) {
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        throw new IllegalStateException(e);
                    }
                });
                QBChatService.getInstance().getIncomingMessagesManager().addDialogMessageListener(this);
                return u.getId();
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

        /** The private dialog with that QuickBlox user (found or created). */
        public String privateDialogWith(int otherQbId) throws Exception {
            return as(() -> QBRestChatService.createChatDialog(DialogUtils.buildPrivateDialog(otherQbId))
                    .perform().getDialogId());
        }

        /** Sends a message (with a file when given) to the dialog, joining a group's room first. */
        public void send(String dialogId, String text, File attachment) throws Exception {
            as(() -> {
                QBChatDialog d = QBRestChatService.getChatDialogById(dialogId).perform();
                if (d.getType() != QBDialogType.PRIVATE && !d.isJoined()) {
                    d.join(null);
                }
                QBChatMessage m = new QBChatMessage();
                m.setBody(text);
                m.setSaveToHistory(true);
                m.setRecipientId(d.getRecipientId());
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
            QBAttachment a = received.get(received.size() - 1).getAttachments().iterator().next();
            return as(() -> {
                InputStream in = QBContent.downloadFile(QBContent.getFile(Integer.parseInt(a.getId())).perform().getUid(),
                        new Bundle()).perform();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    out.write(b);
                }
                return out.toByteArray();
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
