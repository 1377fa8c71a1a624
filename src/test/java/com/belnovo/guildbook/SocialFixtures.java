package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.parse.ParseUser;

import org.json.JSONObject;

/**
 * Test support for the profile, friends and notifications jobs: logging in through the app, and
 * other users' data through REST in the shape the app saves.
 */
public final class SocialFixtures {

    private SocialFixtures() {
    }

    /** Logs in on the launcher's log-in screen; returns the MainActivity it opens. */
    public static MainActivity logIn(String email) throws Exception {
        ParseUser.logOut();
        SplashActivity splash = AppFixtures.start(SplashActivity.class, null);
        ((EditText) splash.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.login_et_password)).setText(AppFixtures.PASSWORD);
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        Intent[] next = new Intent[1];
        TestServer.waitFor("MainActivity", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return AppFixtures.start(MainActivity.class, next[0]);
    }

    /** A user's profile as notifications and lists open it: NavDetailsActivity with the user's id. */
    public static NavDetailsActivity openProfile(Activity from, String userId) {
        return AppFixtures.start(NavDetailsActivity.class, new Intent(from, NavDetailsActivity.class)
                .putExtra("fragmentName", ProfileViewOtherFragment.class.getName()).putExtra("objectId", userId));
    }

    /** The alert of the user's n-th push. */
    public static JSONObject alert(String userId, int n) throws Exception {
        return TestServer.pushes(userId).getJSONObject(n).getJSONObject("data").getJSONObject("alert");
    }

    /** Creates a user as sign-up saves one (password "secret1"); returns its objectId. */
    public static String newUser(String email, String name, JSONObject avatar) throws Exception {
        JSONObject fields = new JSONObject().put("firstName", name).put("lastName", "Tester").put("age", 25)
                .put("gender", 1).put("timezone", "Europe/Berlin").put("location", "Berlin").put("isPublic", true);
        return TestServer.createUser(email, AppFixtures.PASSWORD, avatar == null ? fields : fields.put("avatar", avatar));
    }

    /** Another user, e.g. "Bob" (shown as "Bob Tester"). */
    public static String newUser(String name) throws Exception {
        return newUser(TestServer.uniqueEmail(name.toLowerCase()), name, null);
    }

    /** Waits until this device's installation is linked to the user (MainScreenFragment does it). */
    public static void awaitInstallation(String userId) throws Exception {
        JSONObject where = new JSONObject().put("userId", userId);
        AppFixtures.waitFor("the installation", () -> TestServer.find("_Installation", where).length() > 0);
    }

    /** A friend relation from user1 to user2, as ParseClient.makeFriend saves one. */
    public static void relation(String user1, String user2, String status) throws Exception {
        TestServer.rest("POST", "classes/Relations", new JSONObject().put("user1", TestServer.pointer("_User", user1))
                .put("user2", TestServer.pointer("_User", user2)).put("type", "friend").put("status", status));
    }

    /** The list row that shows this text, or null. */
    public static View row(View list, CharSequence text) {
        View view = AppFixtures.find(list, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
