package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.support.v4.content.FileProvider;
import android.widget.AbsSpinner;
import android.widget.TextView;

import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.parse.Parse;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Guild fixtures on the local Parse server, in the shape the app itself saves them (ParseGuild:
 * lowercased name, game_title, platform, access, description; relations users, leaders,
 * coleaders, join_requests), and the steps that bring a test to the app's screens.
 */
public final class GuildFixtures {

    public static final String PASSWORD = "secret1";
    /** A game of the bundled catalogue (assets/response0.txt). */
    public static final String GAME = "Chess";

    /** The app under test: GBApplication, after Parse's state from an earlier test in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static int sStartId;

    private GuildFixtures() {
    }

    /** A user on the server, with the installation the app links to its user on start. */
    public static final class User {
        public final String id;
        public final String email;
        public final String firstName;

        User(String id, String email, String firstName) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
        }
    }

    public static User createUser(String firstName) throws Exception {
        String email = TestServer.uniqueEmail(firstName.toLowerCase());
        String id = TestServer.createUser(email, PASSWORD, new JSONObject()
                .put("firstName", firstName).put("lastName", "Tester").put("isPublic", true));
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userId", id));
        return new User(id, email, firstName);
    }

    /** Creates a guild of GAME with the given leader; every member is also in its users. */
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
        if (users.length == 0) {
            return;
        }
        JSONArray objects = new JSONArray();
        for (User u : users) {
            objects.put(new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", u.id));
        }
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put(relation,
                new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    /** The objectIds of the users in one of a guild's relations. */
    public static String relationIds(String guildId, String relation) throws Exception {
        JSONObject where = new JSONObject().put("$relatedTo", new JSONObject().put("key", relation)
                .put("object", new JSONObject().put("__type", "Pointer").put("className", "Guild").put("objectId", guildId)));
        JSONArray found = new JSONObject(TestServer.rest("GET", "users?where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            ids.append(found.getJSONObject(i).getString("objectId")).append(' ');
        }
        return ids.toString().trim();
    }

    public static JSONObject guild(String guildId) throws Exception {
        return new JSONObject(TestServer.rest("GET", "classes/Guild/" + guildId, null));
    }

    /** Logs the user in and starts the app from its launcher: the main screen. */
    /**
     * Logs the user in and starts the app from its launcher: the main screen. The refreshes that
     * the main screen's tabs ask ParseService for are left out (they are other issues' jobs, and
     * on the shared server the catalogue refresh reads every guild). With chat, the app's
     * QuickBlox bootstrap (QBService) runs until its chat connection is logged in.
     */
    public static MainActivity logInAndStart(User user, boolean chat) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(user.email, PASSWORD);
        MainActivity main = follow(start(SplashActivity.class, null), MainActivity.class);
        if (chat) {
            TestServer.waitFor("the app's chat login", () -> {
                runServices("ParseService");
                return QBChatService.getInstance().isLoggedIn();
            });
        }
        runServices("ParseService");
        return main;
    }

    /** Starts the activity that an intent the app sent names, as the system would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ACTIVITIES.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity that from started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(type, next);
    }

    /**
     * Runs the services the app started since the last call, as Android would (one instance per
     * class, each intent handed to onStartCommand); intents for services outside the app, or of
     * the classes named (simple names), are dropped.
     */
    public static void runServices(String... dropped) throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || Arrays.asList(dropped).contains(intent.getComponent().getShortClassName().replaceAll(".*\\.", ""))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = SERVICES.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                SERVICES.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++sStartId);
        }
    }

    /** Waits for the condition while running the services the app starts. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            runServices();
            return condition.call();
        });
    }

    /**
     * Closes the activities and services the test started (so nothing stays on the app-wide bus),
     * logs out and drops Parse's state, leaving the JVM clean for the next test.
     */
    public static void close() {
        for (ActivityController<?> c : ACTIVITIES) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("Cannot close " + c.get() + ": " + e);
            }
        }
        ACTIVITIES.clear();
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            c.destroy();
        }
        SERVICES.clear();
        ParseUser.logOut();
        resetParse();
        Backend.reset();
        try {
            // FileProvider keeps the folders of the first test's app in a static cache.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Spinners as on a device: Robolectric's own AbsSpinner shadow also calls the item-selected
     * listener from setSelection; here it is called only from layout, once per change.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAdapterView {
    }

    private static void resetParse() {
        try {
            // The command cache that destroy() would close has no connectivity notifier under
            // Robolectric; it is dropped with the rest.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a guild's wall as a push or a tile does: MainActivity hands it to NavDetailsActivity. */
    public static NavDetailsActivity openWall(MainActivity main, String guildId) {
        Bundle args = new Bundle();
        args.putString("objectId", guildId);
        main.showFragment(GuildWallFragment.class.getName(), args, true);
        return follow(main, NavDetailsActivity.class);
    }

    /**
     * With the photo permissions granted and the app's ChoosePhotoDialog open: the user picks
     * "Photo from gallery", the gallery returns a picture, and the user crops it in the crop
     * screen (the cropper stand-in) the app starts.
     */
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

    /** Whether the push stand-in recorded a push of that type about the guild (and status, unless null) for the user. */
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
}
