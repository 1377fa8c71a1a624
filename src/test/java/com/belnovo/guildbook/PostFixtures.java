package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.NewPostActivity;
import com.belnovo.guildbook.util.PostNMAdapter;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support for posts: users, guilds and posts saved over REST in the shape the
 * app's own code saves them, and the walls that show them.
 */
public final class PostFixtures {

    private PostFixtures() {
    }

    /** A new user with a public profile, "name Tester"; returns its objectId. */
    public static String user(String name) throws Exception {
        return TestServer.createUser(TestServer.uniqueEmail(name.toLowerCase()), AppFixtures.PASSWORD,
                new JSONObject().put("firstName", name).put("lastName", "Tester").put("isPublic", true));
    }

    /** Logs in the user with this objectId, as LoginFragment does. */
    public static ParseUser logIn(String userId) throws Exception {
        return ParseUser.logIn(TestServer.get("users/" + userId).getString("username"), AppFixtures.PASSWORD);
    }

    /** An open guild whose users relation holds the members and whose leader is the first. */
    public static String guild(String name, String... memberIds) throws Exception {
        return GuildFixtures.createGuild(name, "Test Game", 2, memberIds[0],
                Arrays.copyOfRange(memberIds, 1, memberIds.length));
    }

    /** A post as ParseService.createNewPost (guildId) or UtilityTasksService (wallUserId) saves it. */
    public static String post(String authorId, String guildId, String wallUserId, String text) throws Exception {
        JSONObject body = new JSONObject().put("messageText", text);
        if (guildId != null) {
            body.put("guild", TestServer.pointer("Guild", guildId));
        }
        if (wallUserId != null) {
            body.put("userWall", TestServer.pointer("_User", wallUserId)).put("shareType", "wall");
        }
        return save("Post", authorId, body);
    }

    /**
     * Saves a row by this author: a Post, a Like ({"post": ...}, as ParseClient.setLike) or a
     * Comment ({"post": ..., "text": ...}, as ParseClient.leaveComment); returns its objectId.
     */
    public static String save(String className, String authorId, JSONObject fields) throws Exception {
        fields.put("author", TestServer.pointer("_User", authorId));
        return new JSONObject(TestServer.rest("POST", "classes/" + className, fields)).getString("objectId");
    }

    /** Opens a detail screen as the app's lists and notifications do: NavDetailsActivity with "fragmentName". */
    public static NavDetailsActivity open(String fragment, String objectId) {
        return AppFixtures.start(NavDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NavDetailsActivity.class).putExtra("fragmentName", fragment).putExtra("objectId", objectId));
    }

    /** Logs the user in and opens the guild's wall. */
    public static NavDetailsActivity wall(String userId, String guildId) throws Exception {
        logIn(userId);
        return open(GuildWallFragment.class.getName(), guildId);
    }

    /** Waits as TestServer.waitFor does, running the IntentServices the app starts meanwhile. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        AppFixtures.waitFor(what, condition, "QBService", "CallServiceNew");
    }

    /** The guild wall's row of the post with this text, once it is shown and bound. */
    public static View shownRow(Activity wall, String text) throws Exception {
        await("the row of '" + text + "'", () -> {
            View row = row(wall, R.id.guild_wall_posts_list, R.id.post_message, text);
            return row != null && row.findViewById(R.id.post_btn_like).isEnabled();
        });
        return row(wall, R.id.guild_wall_posts_list, R.id.post_message, text);
    }

    /** The view of the dialog of this type that the screen shows. */
    public static View dialog(FragmentActivity screen, Class<? extends DialogFragment> type) {
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(type.getName())).getView();
    }

    /** Opens NewPostActivity as the wall's "write something" panel does. */
    public static NewPostActivity writeSomething(Activity wall) throws Exception {
        await("the write-something panel", () ->
                wall.findViewById(R.id.guild_wall_panel_write_smth).getVisibility() == View.VISIBLE);
        TestServer.click(wall.findViewById(R.id.guild_wall_panel_write_smth));
        AppFixtures.allowPhotos();
        return AppFixtures.start(NewPostActivity.class, shadowOf(wall).getNextStartedActivityForResult().intent);
    }

    /** Writes a comment on the post's comments screen and sends it. */
    public static void write(PostDetailsActivity details, String text) {
        ((EditText) details.findViewById(R.id.comments_et_text)).setText(text);
        TestServer.click(details.findViewById(R.id.comments_btn_post));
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
}
