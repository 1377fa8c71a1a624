/*
 * Seeds a guild over the server's REST interface (two users, three posts with two uploaded files,
 * likes and a comment), logs the member in and drives the guild wall's media screens by clicks.
 * Each test then checks both what the screen shows and which rows the server now holds. Each test
 * calls openMedia first, since it fills the fields that post, the assertions and tearDown all
 * read. The download test also depends on post uploading each file with the body {"media": text},
 * which is what the saved file must contain.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

/** A guild's media, its comments and likes, sharing and downloading one. */
@RunWith(RobolectricTestRunner.class)
public class GuildMediaTest {

    /**
     * Set by openMedia and read after it returns; photoFile is rewritten on every upload, so after
     * the video and then the photo it holds the server's name for the photo's file.
     */
    private User leader;
    private User member;
    private String guildId;
    private String photoId;
    private String photoFile;

    /**
     * Runs after each test: closes what GuildFixtures opened, then deletes the guild row that
     * openMedia created.
     */
    @After
    public void tearDown() throws Exception {
        GuildFixtures.close();
        TestServer.rest("DELETE", "classes/Guild/" + guildId, null);
    }

    /**
     * A REST pointer such as {"__type":"Pointer","className":"_User","objectId":id}, which links
     * one row to another.
     */
    private static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /**
     * POSTs the row to classes/<className> and returns the objectId from the server's JSON reply.
     */
    private static String create(String className, JSONObject row) throws Exception {
        return new JSONObject(TestServer.rest("POST", "classes/" + className, row)).getString("objectId");
    }

    /**
     * The where object goes into the query string URL-encoded as UTF-8; the server answers
     * {"results":[...]} and only that array is returned.
     */
    private static JSONArray find(String className, JSONObject where) throws Exception {
        return new JSONObject(TestServer.rest("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results");
    }

    /** A guild post by the leader, with a new file of that name as its attach_image if given. */
    private String post(String text, String file) throws Exception {
        // Every post is written by the leader on this guild's wall, whatever the caller passes.
        JSONObject row = new JSONObject().put("messageText", text)
                .put("author", pointer("_User", leader.id)).put("guild", pointer("Guild", guildId));
        if (file != null) {
            // Uploads the JSON {"media": text} under the given file name; the reply carries the
            // stored name, which can differ from the name asked for.
            JSONObject saved = new JSONObject(TestServer.rest("POST", "files/" + file, new JSONObject().put("media", text)));
            photoFile = saved.getString("name");
            // Adding __type File turns the upload reply into a file reference the Post row can
            // hold.
            row.put("attach_image", saved.put("__type", "File"));
        }
        return create("Post", row);
    }

    /** The media of a guild with a video, a text post and a photo (liked by both, commented by the member). */
    private NavDetailsActivity openMedia() throws Exception {
        leader = GuildFixtures.createUser("Lea");
        member = GuildFixtures.createUser("Mem");
        // nanoTime keeps guild names apart between runs; both users are passed in, so the member
        // can open the wall straight away.
        guildId = GuildFixtures.createGuild("Media " + System.nanoTime(), 2, leader, member);
        // Posting order matters: the photo goes last, so it is newest (grid item 0) and photoFile
        // ends as its name; the text-only post has no file and stays out of the grid, leaving two
        // items.
        post("Video", "clip.mp4");
        post("Just text", null);
        photoId = post("Photo", "shot.png");
        // Two likes and one comment on the photo; these give "1 Comment", "... Tester and 1 other
        // like this" and the two likers checked later.
        create("Like", new JSONObject().put("post", pointer("Post", photoId)).put("author", pointer("_User", leader.id)));
        create("Like", new JSONObject().put("post", pointer("Post", photoId)).put("author", pointer("_User", member.id)));
        create("Comment", new JSONObject().put("post", pointer("Post", photoId))
                .put("author", pointer("_User", member.id)).put("text", "Nice shot"));

        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(member, false), guildId);
        View media = wall.findViewById(R.id.guild_wall_btn_media);
        // The media button only works once the member panel is shown, so the test waits for it
        // before clicking.
        waitFor("the member panel", () -> media.isShown());
        click(media);
        return wall;
    }

    /** Opens an item of the media grid (newest first: 0 the photo, 1 the video). */
    private static void open(NavDetailsActivity screen, int item) throws Exception {
        // The list can be missing before the media screen is up, so it is checked for null first;
        // two children means both attached posts are bound.
        waitFor("the guild's media", () -> list(screen, R.id.media_list) != null
                && list(screen, R.id.media_list).getChildCount() == 2);
        click(list(screen, R.id.media_list).getChildAt(item));
    }

    private static RecyclerView list(NavDetailsActivity screen, int id) {
        // Measuring and laying it out in a 1000 by 2000 box makes the RecyclerView create and bind
        // its rows; without this layout pass getChildCount can stay 0 here. Returns null if the
        // screen has no view with that id.
        RecyclerView list = screen.findViewById(id);
        if (list != null) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
        }
        return list;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void browseGuildMediaWithItsCommentsAndLikes() throws Exception {
        NavDetailsActivity screen = openMedia();
        // Item 1 is the video: its player shows and the image view stays hidden.
        open(screen, 1);
        assertTrue(screen.findViewById(R.id.media_video).isShown());
        assertFalse(screen.findViewById(R.id.media_image).isShown());
        // Back returns to the grid so open can wait for its two items again.
        screen.onBackPressed();
        open(screen, 0);
        assertTrue(screen.findViewById(R.id.media_image).isShown());
        waitFor("the counts", () -> text(screen.getWindow().getDecorView(), R.id.num_comments).equals("1 Comment")
                && text(screen.getWindow().getDecorView(), R.id.num_likes).endsWith(" Tester and 1 other like this"));

        click(screen.findViewById(R.id.num_comments));
        // The like button is only checked once enabled, which shows that the member's earlier
        // likes have been loaded; the author name is first name plus " Tester".
        waitFor("the comment, and whether I liked it", () -> list(screen, R.id.listComments).getChildCount() == 1
                && list(screen, R.id.listComments).getChildAt(0).findViewById(R.id.item_comment_btn_like).isEnabled()
                && text(list(screen, R.id.listComments).getChildAt(0), R.id.item_comment_author_name).equals("Mem Tester"));
        View comment = list(screen, R.id.listComments).getChildAt(0);
        assertEquals("Nice shot", text(comment, R.id.item_comment_text));
        assertEquals("0", text(comment, R.id.item_comment_likes_count));
        click(comment.findViewById(R.id.item_comment_btn_like));
        waitFor("my like on the comment", () -> text(list(screen, R.id.listComments).getChildAt(0),
                R.id.item_comment_likes_count).equals("1"));
        // Only the new like has a comment field; the member's like on the photo has post but no
        // comment, so exactly one row matches.
        assertEquals(1, find("Like", new JSONObject().put("author", pointer("_User", member.id))
                .put("comment", new JSONObject().put("$exists", true))).length());

        screen.onBackPressed();
        // Runs the back navigation's pending main-thread work so that num_likes is on screen again
        // before it is clicked.
        ShadowLooper.idleMainLooper();
        click(screen.findViewById(R.id.num_likes));
        waitFor("the two likers", () -> list(screen, R.id.likes_list).getChildCount() == 2);
        assertFalse(screen.findViewById(R.id.likes_empty_view).isShown());
    }

    @Test
    public void shareGuildMediaToMyWallAndDownloadIt() throws Exception {
        NavDetailsActivity screen = openMedia();
        open(screen, 0);

        // A long click on the opened media brings up a dialog holding the share and download
        // buttons.
        screen.findViewById(R.id.media).performLongClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_share));
        waitFor("the share", () -> "Shared on your wall".equals(ShadowToast.getTextOfLatestToast()));
        // The shared copy is a Post on the member's own wall: it reuses the photo's file name,
        // points at the original post, keeps the leader as author and records the member as the
        // sharer.
        JSONArray shared = find("Post", new JSONObject().put("userWall", pointer("_User", member.id)));
        assertEquals(1, shared.length());
        assertEquals(photoFile, shared.getJSONObject(0).getJSONObject("attach_image").getString("name"));
        assertEquals(photoId, shared.getJSONObject(0).getJSONObject("originalPost").getString("objectId"));
        assertEquals(leader.id, shared.getJSONObject(0).getJSONObject("author").getString("objectId"));
        assertEquals(member.id, shared.getJSONObject(0).getJSONObject("userShared").getString("objectId"));

        // As on a device, public Downloads lie in external storage (FileProvider's external-path).
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photoFile);
        // Two parent steps go from the file up to Downloads and then to the storage root, so the
        // app's own Downloads path resolves to the same directory as saved.
        ShadowEnvironment.setExternalStorageDirectory(saved.getParentFile().getParentFile().toPath());
        screen.findViewById(R.id.media).performLongClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_download));
        waitFor("the download", () -> ("File was saved to " + saved.getPath()).equals(ShadowToast.getTextOfLatestToast()));
        // The bytes on disk are the upload body that post sent for the photo.
        assertEquals("{\"media\":\"Photo\"}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Index 0 is taken as the scan request for the new file; no other broadcast is expected
        // before it.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }
}
