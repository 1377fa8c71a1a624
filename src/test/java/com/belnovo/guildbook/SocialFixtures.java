package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.web.ParseClient;

import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support for the profile, friends and notifications jobs: logging in through the app,
 * running the services it starts (Robolectric only records them), other users' actions through
 * REST, and delivering a push as Parse broadcasts it.
 */
public final class SocialFixtures {

    /** The app under test: GBApplication, after Parse's state from an earlier test in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    private static final List<ActivityController<?>> sActivities = new ArrayList<>();
    private static Application sApp;
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    private SocialFixtures() {
    }

    /** Logs in on the launcher's log-in screen and returns the MainActivity it opens, set up. */
    public static MainActivity logIn(String email, String password) throws Exception {
        ParseUser.logOut();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.login_et_password)).setText(password);
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        final Intent[] next = new Intent[1];
        TestServer.waitFor("MainActivity", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return start(MainActivity.class, next[0]);
    }

    /** Starts an activity with an intent and sets it up; tearDown closes it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sActivities.add(controller);
        return controller.setup().get();
    }

    /**
     * Closes the activities and services the test started (so nothing stays on the app-wide bus),
     * logs out and drops Parse's state, leaving the JVM clean for the next test.
     */
    public static void tearDown() {
        for (ActivityController<?> controller : sActivities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("Cannot close " + controller.get() + ": " + e);
            }
        }
        sActivities.clear();
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
        ParseUser.logOut();
        resetParse();
    }

    private static void resetParse() {
        try {
            // The offline command queue cannot be destroyed under Robolectric (it never got a
            // connectivity notifier); it is simply dropped.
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

    /** Starts the activity that from started last, set up. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(type, next);
    }

    /** Waits as TestServer.waitFor does, running each service the app starts meanwhile. */
    public static void await(String what, final Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            runStartedServices();
            return condition.call();
        });
    }

    /** Runs the app's services started so far, one instance per service class, as the system does. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            sApp = app;
            sServices.clear();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("Not run: " + intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, 1);
        }
    }

    /**
     * Waits until the push stand-in kept at least count pushes for the user's installations, then
     * delivers those from index from on to the app, oldest first.
     */
    public static void deliverPushes(final String userId, int from, final int count) throws Exception {
        final JSONArray[] pushes = new JSONArray[1];
        await(count + " pushes", () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        for (int i = from; i < pushes[0].length(); i++) {
            deliverPush(pushes[0].getJSONObject(i).getJSONObject("data"));
        }
    }

    /** Waits until this device's installation is linked to the user (MainScreenFragment does it). */
    public static void awaitInstallation(final String userId) throws Exception {
        final String where = "installations?where=" + java.net.URLEncoder.encode(
                new JSONObject().put("userId", userId).toString(), "UTF-8");
        await("the installation", () -> new JSONObject(TestServer.rest("GET", where, null))
                .getJSONArray("results").length() > 0);
    }

    /** The list row (a RecyclerView child) that shows this text, or null. */
    public static View row(View list, CharSequence text) {
        View view = find(list, text);
        while (view != null && !(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Delivers a push's data as Parse broadcasts it to the app's push receiver. */
    public static void deliverPush(JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Creates a user with the profile that sign-up saves (password "secret1"); returns its objectId. */
    public static String newUser(String email, String firstName, JSONObject avatar) throws Exception {
        JSONObject fields = new JSONObject().put("firstName", firstName).put("lastName", "Tester")
                .put("age", 25).put("gender", 1).put("timezone", "Europe/Berlin").put("location", "Berlin")
                .put("isPublic", true);
        if (avatar != null) {
            fields.put("avatar", avatar);
        }
        return TestServer.createUser(email, "secret1", fields);
    }

    /** Saves a friend relation from user1 to user2 as ParseClient.makeFriend does; returns its objectId. */
    public static String relation(String user1, String user2, String status) throws Exception {
        JSONObject body = new JSONObject().put("user1", pointer("_User", user1)).put("user2", pointer("_User", user2))
                .put("type", "friend").put("status", status);
        return new JSONObject(TestServer.rest("POST", "classes/Relations", body)).getString("objectId");
    }

    /** Uploads a file with the app's keys; returns the Parse file JSON ({__type, name, url}). */
    public static JSONObject uploadFile(String name, byte[] content) throws Exception {
        HttpURLConnection con = open("POST", TestServer.HOST + "parse/files/" + name);
        con.setRequestProperty("Content-Type", "image/png");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(content);
        }
        JSONObject file = new JSONObject(new java.util.Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        return file.put("__type", "File");
    }

    /** The HTTP status of a GET on a URL (200 for a file the server has, 404 for a deleted one). */
    public static int status(String url) throws Exception {
        return open("GET", url).getResponseCode();
    }

    private static HttpURLConnection open(String method, String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("X-Parse-Application-Id", ParseClient.APP_ID);
        con.setRequestProperty("X-Parse-Master-Key", ParseClient.APP_MASTER_KEY);
        return con;
    }

    /** A small PNG image of a solid colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The message of the popup (AlertDialog) shown last, or null. */
    public static String popupMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A pointer to a user, as the app stores one. */
    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** The first shown TextView (or Button) under root with exactly this text, or null. */
    public static TextView find(View root, CharSequence text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
