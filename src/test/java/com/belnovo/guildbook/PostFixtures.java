package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnovo.guildbook.util.PostNMAdapter;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support for the posts issue: users, guilds and posts saved over REST in the shape the
 * app's own code saves them, and the app's started IntentServices run as Android would.
 */
public final class PostFixtures {

    public static final String PASSWORD = "secret1";

    private PostFixtures() {
    }

    /** A new user (first name given, public profile unless told otherwise); returns its objectId. */
    public static String user(String name, boolean isPublic) throws Exception {
        return TestServer.createUser(TestServer.uniqueEmail(name.toLowerCase()), PASSWORD,
                new JSONObject().put("firstName", name).put("lastName", "Tester").put("isPublic", isPublic));
    }

    /** Logs in the user with this objectId, as LoginFragment does. */
    public static ParseUser logIn(String userId) throws Exception {
        String email = new JSONObject(TestServer.rest("GET", "users/" + userId, null)).getString("username");
        return ParseUser.logIn(email, PASSWORD);
    }

    /** An open guild (access 2) whose users relation holds the members and whose leader is the first. */
    public static String guild(String name, String... memberIds) throws Exception {
        JSONArray members = new JSONArray();
        for (String id : memberIds) {
            members.put(pointer("_User", id));
        }
        JSONObject body = new JSONObject().put("name", name.toLowerCase()).put("game_title", "Test Game")
                .put("access", 2).put("users", new JSONObject().put("__op", "AddRelation").put("objects", members))
                .put("leaders", new JSONObject().put("__op", "AddRelation")
                        .put("objects", new JSONArray().put(pointer("_User", memberIds[0]))));
        return new JSONObject(TestServer.rest("POST", "classes/Guild", body)).getString("objectId");
    }

    /** A post as ParseService.createNewPost (guildId) or UtilityTasksService (wallUserId) saves it. */
    public static String post(String authorId, String guildId, String wallUserId, String text) throws Exception {
        JSONObject body = new JSONObject().put("messageText", text);
        if (guildId != null) {
            body.put("guild", pointer("Guild", guildId));
        }
        if (wallUserId != null) {
            body.put("userWall", pointer("_User", wallUserId)).put("shareType", "wall");
        }
        return save("Post", authorId, body);
    }

    /**
     * Saves a row by this author: a Post, a Like ({"post": ...}, as ParseClient.setLike) or a
     * Comment ({"post": ..., "text": ...}, as ParseClient.leaveComment); returns its objectId.
     */
    public static String save(String className, String authorId, JSONObject fields) throws Exception {
        fields.put("author", pointer("_User", authorId));
        return new JSONObject(TestServer.rest("POST", "classes/" + className, fields)).getString("objectId");
    }

    /** Rows of a class matching a REST where clause. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        return new JSONObject(TestServer.rest("GET", "classes/" + className + "?where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results");
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Opens a detail screen as the app's lists and notifications do: NavDetailsActivity with "fragmentName". */
    public static NavDetailsActivity open(String fragment, String objectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavDetailsActivity.class)
                .putExtra("fragmentName", fragment).putExtra("objectId", objectId);
        return Robolectric.buildActivity(NavDetailsActivity.class, intent).setup().get();
    }

    /** Waits as TestServer.waitFor does, running the services the app starts meanwhile. */
    public static void await(String what, final Callable<Boolean> condition) throws Exception {
        TestServer.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return condition.call();
            }
        });
    }

    /** The texts of the posts a post list holds (PostNMAdapter and its subclasses), newest first. */
    public static List<String> posts(Activity activity, int listId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        PostNMAdapter adapter = (PostNMAdapter) list.getAdapter();
        for (int i = 0; adapter != null && adapter.getPostAt(i) != null; i++) {
            texts.add(adapter.getPostAt(i).getText());
        }
        return texts;
    }

    /**
     * The shown row of a list (post or comment) whose text view holds this text, or null. Rows
     * on their way out (a changed row is drawn anew by another holder) are left aside.
     */
    public static View row(Activity activity, int listId, int textId, String text) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())
                    && list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text of a TextView in this view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs every IntentService the app started since the last call, one intent after the other as
     * the service's worker would (on this thread).
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            if (cls != null && IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            }
        }
    }
}
