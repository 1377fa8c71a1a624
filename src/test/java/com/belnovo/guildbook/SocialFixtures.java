package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test support for the profile, friends and notifications jobs: logging in through the app,
 * running the services it starts (Robolectric only records them), other users' data through REST
 * in the shape the app saves, and pushes delivered as Parse broadcasts them.
 */
public final class SocialFixtures {

    /** GBApplication, after the Parse state an earlier test left in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    private static final List<ActivityController<?>> sActivities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    private SocialFixtures() {
    }

    /** Logs in on the launcher's log-in screen; returns the MainActivity it opens. */
    public static MainActivity logIn(String email) throws Exception {
        ParseUser.logOut();
        final SplashActivity splash = start(SplashActivity.class, null);
        ((EditText) splash.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.login_et_password)).setText("secret1");
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        final Intent[] next = new Intent[1];
        TestServer.waitFor("MainActivity", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return start(MainActivity.class, next[0]);
    }

    /** Starts and sets up an activity; tearDown closes it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sActivities.add(controller);
        return controller.setup().get();
    }

    /** Sets up the activity that from started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    /** A user's profile as notifications and lists open it: NavDetailsActivity with the user's id. */
    public static NavDetailsActivity openProfile(Activity from, String userId) {
        return start(NavDetailsActivity.class, new Intent(from, NavDetailsActivity.class)
                .putExtra("fragmentName", ProfileViewOtherFragment.class.getName()).putExtra("objectId", userId));
    }

    /** Closes what the test started (nothing stays on the app-wide bus), logs out, drops Parse's state. */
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
            // The offline queue never got a connectivity notifier here and cannot be destroyed.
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

    /**
     * Waits as TestServer.waitFor does, meanwhile running the app's services as the system would:
     * one instance per service class.
     */
    @SuppressWarnings("unchecked")
    public static void await(String what, final Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() == null) {
                    continue; // another app's service
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = sServices.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    sServices.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
            return condition.call();
        });
    }

    /** Delivers a push's data as Parse broadcasts it to the app. */
    public static void deliverPush(JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the push stand-in kept count pushes for the user's devices and delivers them. */
    public static void deliverPushes(final String userId, final int count) throws Exception {
        final JSONArray[] pushes = new JSONArray[1];
        await(count + " pushes", () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        for (int i = 0; i < pushes[0].length(); i++) {
            deliverPush(pushes[0].getJSONObject(i).getJSONObject("data"));
        }
    }

    /** The alert of the user's n-th push. */
    public static JSONObject alert(String userId, int n) throws Exception {
        return TestServer.pushes(userId).getJSONObject(n).getJSONObject("data").getJSONObject("alert");
    }

    /** Creates a user as sign-up saves one (password "secret1"); returns its objectId. */
    public static String newUser(String email, String name, JSONObject avatar) throws Exception {
        JSONObject fields = new JSONObject().put("firstName", name).put("lastName", "Tester").put("age", 25)
                .put("gender", 1).put("timezone", "Europe/Berlin").put("location", "Berlin").put("isPublic", true);
        return TestServer.createUser(email, "secret1", avatar == null ? fields : fields.put("avatar", avatar));
    }

    /** Another user, e.g. "Bob" (shown as "Bob Tester"). */
    public static String newUser(String name) throws Exception {
        return newUser(TestServer.uniqueEmail(name.toLowerCase()), name, null);
    }

    /** Another user's device, linked to the user as ParseClient.linkUserToCurrentInstallation does. */
    public static void installation(String userId) throws Exception {
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userId", userId));
    }

    /** Waits until this device's installation is linked to the user (MainScreenFragment does it). */
    public static void awaitInstallation(final String userId) throws Exception {
        final JSONObject where = new JSONObject().put("userId", userId);
        await("the installation", () -> query("_Installation", where).length() > 0);
    }

    /** A friend relation from user1 to user2, as ParseClient.makeFriend saves one. */
    public static void relation(String user1, String user2, String status) throws Exception {
        TestServer.rest("POST", "classes/Relations", new JSONObject().put("user1", user(user1))
                .put("user2", user(user2)).put("type", "friend").put("status", status));
    }

    /** The objects of a class that match where; none while the class does not exist yet. */
    public static JSONArray query(String className, JSONObject where) throws Exception {
        String path = (className.startsWith("_") ? className.substring(1).toLowerCase() + "s" : "classes/" + className)
                + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        try {
            return new JSONObject(TestServer.rest("GET", path, null)).getJSONArray("results");
        } catch (IllegalStateException e) {
            return new JSONArray();
        }
    }

    public static JSONObject user(String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", objectId);
    }

    /** Uploads a small PNG of one colour as the app's files are stored; returns the Parse file JSON. */
    public static JSONObject uploadPng(int color) throws Exception {
        HttpURLConnection con = open("POST", TestServer.HOST + "parse/files/image.png");
        con.setRequestProperty("Content-Type", "image/png");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(png(color));
        }
        return new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next()).put("__type", "File");
    }

    /** The HTTP status of a GET (200 for a file the server has, 404 for a deleted one). */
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

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The first shown TextView under root with exactly this text, or null. */
    public static TextView find(View root, CharSequence text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows this text, or null. */
    public static View row(View list, CharSequence text) {
        View view = find(list, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
