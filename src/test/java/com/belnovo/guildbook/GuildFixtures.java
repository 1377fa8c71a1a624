package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.parse.Parse;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Users and guilds on the local Parse server, in the shape the app saves them (ParseGuild:
 * lowercased name, game_title, platform, access, description, qbId; relations users, leaders,
 * coleaders, join_requests), and the steps that take a test to the app's screens.
 */
public final class GuildFixtures {

    public static final String PASSWORD = "secret1";
    /** A game of the bundled catalogue (assets/response0.txt). */
    public static final String GAME = "Chess";

    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private GuildFixtures() {
    }

    /** The app under test: GBApplication, after Parse's state from an earlier test in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    public static final class User {
        public final String id;
        public final String email;

        User(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /** "firstName Tester", with the installation the app links to its user on start. */
    public static User createUser(String firstName) throws Exception {
        String email = TestServer.uniqueEmail(firstName.toLowerCase());
        String id = TestServer.createUser(email, PASSWORD, new JSONObject()
                .put("firstName", firstName).put("lastName", "Tester").put("isPublic", true));
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userId", id));
        return new User(id, email);
    }

    /** A guild of GAME led by the leader; the leader and the members are its users. */
    public static String createGuild(String name, int access, User leader, User... members) throws Exception {
        String id = new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject()
                .put("name", name.toLowerCase()).put("game_title", GAME).put("platform", "PC")
                .put("access", access).put("description", "The guild " + name))).getString("objectId");
        addToRelation(id, "leaders", leader);
        addToRelation(id, "users", leader);
        addToRelation(id, "users", members);
        return id;
    }

    public static void addToRelation(String guildId, String relation, User... users) throws Exception {
        JSONArray objects = new JSONArray();
        for (User u : users) {
            objects.put(new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", u.id));
        }
        if (users.length > 0) {
            TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put(relation,
                    new JSONObject().put("__op", "AddRelation").put("objects", objects)));
        }
    }

    public static JSONObject guild(String guildId) throws Exception {
        return new JSONObject(TestServer.rest("GET", "classes/Guild/" + guildId, null));
    }

    /** The objectIds of the users in one of a guild's relations, space-separated. */
    public static String relationIds(String guildId, String relation) throws Exception {
        JSONObject where = new JSONObject().put("$relatedTo", new JSONObject().put("key", relation).put("object",
                new JSONObject().put("__type", "Pointer").put("className", "Guild").put("objectId", guildId)));
        JSONArray found = new JSONObject(TestServer.rest("GET", "users?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            ids.append(' ').append(found.getJSONObject(i).getString("objectId"));
        }
        return ids.toString().trim();
    }

    /** The guild's group chat (qbId) with those QuickBlox users, made on the leader's own device (returned). */
    public static Backend.Device createGuildChat(User leader, String guildId, Integer... occupants) throws Exception {
        Backend.Device device = Backend.newDevice();
        String chatId = as(device, () -> {
            QBUsers.signUp(new QBUser(leader.email, leader.email)).perform();
            QBUsers.signIn(leader.email, leader.email).perform();
            QBChatDialog dialog = new QBChatDialog();
            dialog.setName(guild(guildId).getString("name") + "[" + guildId + "]");
            dialog.setType(QBDialogType.GROUP);
            dialog.setOccupantsIds(Arrays.asList(occupants));
            return QBRestChatService.createChatDialog(dialog).perform().getDialogId();
        });
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("qbId", chatId));
        return device;
    }

    public static <T> T as(Backend.Device device, Callable<T> work) throws Exception {
        Backend.Device previous = Backend.device();
        Backend.use(device);
        try {
            return work.call();
        } finally {
            Backend.use(previous);
        }
    }

    /** Whether the push stand-in kept such a push (any status if null) for the user. */
    public static boolean pushed(User user, String type, String guildId, String status) throws Exception {
        JSONArray pushes = TestServer.pushes(user.id);
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject alert = pushes.getJSONObject(i).getJSONObject("data").optJSONObject("alert");
            if (alert != null && type.equals(alert.optString("type")) && guildId.equals(alert.optString("guildId"))
                    && (status == null || status.equals(alert.optString("status")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in and starts the app from its launcher. The main screen's ParseService refreshes are
     * left out (other issues' jobs; the catalogue one reads every guild on the shared server).
     * With chat, the app's QuickBlox bootstrap runs until its chat is logged in.
     */
    public static MainActivity logInAndStart(User user, boolean chat) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(user.email, PASSWORD);
        MainActivity main = follow(start(SplashActivity.class, null), MainActivity.class);
        TestServer.waitFor("the app's chat login", () -> {
            runServices("ParseService");
            return !chat || QBChatService.getInstance().isLoggedIn();
        });
        return main;
    }

    /** Opens a guild's wall as a push or a tile does: MainActivity hands it to NavDetailsActivity. */
    public static NavDetailsActivity openWall(MainActivity main, String guildId) {
        Bundle args = new Bundle();
        args.putString("objectId", guildId);
        main.showFragment(GuildWallFragment.class.getName(), args, true);
        return follow(main, NavDetailsActivity.class);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ACTIVITIES.add(controller);
        return controller.setup().get();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    /** Runs the services the app started, one instance per class; those of the classes named are dropped. */
    public static void runServices(String... dropped) throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (name != null && !Arrays.asList(dropped).contains(name.replaceAll(".*\\.", ""))) {
                if (!SERVICES.containsKey(name)) {
                    SERVICES.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                }
                SERVICES.get(name).withIntent(i).startCommand(0, SERVICES.size());
            }
        }
    }

    /** Waits for the condition while running the services the app starts. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            runServices();
            return condition.call();
        });
    }

    /** In the app's ChoosePhotoDialog: gallery, a picture, "Crop" in the cropper stand-in. */
    public static void pickAndCropPhoto(Activity host) throws Exception {
        TestServer.click(ShadowDialog.getLatestDialog().findViewById(R.id.choose_img_gallery));
        File picture = new File(host.getCacheDir(), "picked_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(host);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.get().findViewById(android.R.id.content)).getChildAt(0);
        TestServer.click(((ViewGroup) root.getChildAt(1)).getChildAt(1)); // "Crop"
        shadow.receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        cropper.destroy();
    }

    /** The message of the latest popup (Utils.showPopup), or null. */
    public static String popupText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Closes activities and services (off the app-wide bus), logs out, drops static state for the next test. */
    public static void close() throws Exception {
        for (ActivityController<?> c : ACTIVITIES) {
            c.pause().stop().destroy();
        }
        ACTIVITIES.clear();
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            c.destroy();
        }
        SERVICES.clear();
        ParseUser.logOut();
        resetParse();
        Backend.reset();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static void resetParse() {
        try {
            // destroy() would close the command cache, which has no connectivity notifier here.
            field(Parse.class, "eventuallyQueue").set(null, null);
            java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
