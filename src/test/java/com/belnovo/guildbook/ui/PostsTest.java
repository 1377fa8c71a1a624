/*
 * Robolectric tests of writing posts: to a guild wall with a cropped photo; the new-post screen's
 * checks on empty text, long text, video size and GIFs; posting on another user's wall; and the
 * profile tab showing the signed-in user's wall. Tests open a NewPostActivity through
 * writeSomething, add files with attach and submit with post. They then await the post on the wall
 * list and read the stored record with TestServer.find. post also checks that submitting closes
 * the screen and shows the upload toast, so callers wait for the stored record only afterwards.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.PostFixtures.await;
import static com.belnovo.guildbook.PostFixtures.posts;
import static com.belnovo.guildbook.PostFixtures.writeSomething;
import static com.belnovo.guildbook.AppFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.web.ParseService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** New posts on guild walls and user walls, and my own profile wall. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /** Taps an attachment button (and the Image or Video choice, if any); the picker answers with the file. */
    private static void attach(NewPostActivity newPost, int button, int choice, File file) {
        // Some attachment buttons open a chooser dialog first; a choice of 0 means the button goes
        // straight to the picker.
        TestServer.click(newPost.findViewById(button));
        if (choice != 0) {
            // The chooser is the DialogFragment tagged with its class name; the click above must
            // have shown it, or getView is null.
            TestServer.click(((DialogFragment) newPost.getSupportFragmentManager()
                    .findFragmentByTag(ChoosePhotoVideoDialog.class.getName())).getView().findViewById(choice));
        }
        // AppFixtures.pick answers the picker with the given file.
        AppFixtures.pick(newPost, file);
    }

    private static void post(NewPostActivity newPost, String text) {
        ((EditText) newPost.findViewById(R.id.new_post_text)).setText(text);
        // Submitting must close the screen at once and show the upload toast; callers await the
        // saved post separately.
        shadowOf(newPost).clickMenuItem(R.id.action_post);
        assertTrue(newPost.isFinishing());
        assertEquals("Your post is being uploaded...", ShadowToast.getTextOfLatestToast());
    }

    private static JSONArray guildPosts(String guild) throws Exception {
        // A guild's posts are the Post records whose guild field is a pointer to that guild.
        return TestServer.find("Post", new JSONObject().put("guild", TestServer.pointer("Guild", guild)));
    }

    @Test
    public void postWithCroppedPhotoToGuildWall() throws Exception {
        String me = PostFixtures.user("Ann");
        String guild = PostFixtures.guild("Wall Guild " + System.nanoTime(), me);
        NavDetailsActivity wall = PostFixtures.wall(me, guild);
        NewPostActivity newPost = writeSomething(wall);

        // An empty post brings up EmptyPostDialog and keeps the screen open. The main looper is
        // idled so the fragment transaction is committed before the lookup.
        shadowOf(newPost).clickMenuItem(R.id.action_post);
        ShadowLooper.idleMainLooper();
        assertNotNull(newPost.getSupportFragmentManager().findFragmentByTag("EmptyPostDialog"));
        assertTrue(!newPost.isFinishing());

        // A gallery image goes through the Image choice and then cropping; the image view is
        // visible once cropping is done.
        attach(newPost, R.id.new_post_gallery, R.id.choose_image,
                AppFixtures.file(Environment.getExternalStorageDirectory(), "picked.png", AppFixtures.png(0xffcc3333)));
        AppFixtures.crop(newPost);
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.new_post_image).getVisibility());

        post(newPost, "Hello guild");
        await("the post on the wall", () -> posts(wall, R.id.guild_wall_posts_list).contains("Hello guild"));
        JSONObject saved = guildPosts(guild).getJSONObject(0);
        assertEquals(me, saved.getJSONObject("author").getString("objectId"));
        // The picked file is a .png, but the stored attachment's name ends in .jpg after cropping.
        assertTrue(saved.getJSONObject("attach_image").getString("name").endsWith(".jpg"));
    }

    @Test
    public void newPostRefusesLongTextAndLargeVideoShowsVideoAndPostsGifUncropped() throws Exception {
        String me = PostFixtures.user("Ann");
        String guild = PostFixtures.guild("Gif Guild " + System.nanoTime(), me);
        NewPostActivity newPost = writeSomething(PostFixtures.wall(me, guild));

        EditText text = newPost.findViewById(R.id.new_post_text);
        // 301 characters, one over the limit: each '\0' of new char[301] is replaced by 'a'.
        text.setText(new String(new char[301]).replace('\0', 'a'));
        shadowOf(newPost).clickMenuItem(R.id.action_post);
        // Text over the limit is refused with an error on the field, and the screen stays open.
        assertEquals("Cannot be more than 300 characters", text.getError().toString());
        assertTrue(!newPost.isFinishing());

        File video = new File(Environment.getExternalStorageDirectory(), "big.mp4");
        try (RandomAccessFile out = new RandomAccessFile(video, "rw")) {
            // setLength sizes the file to 20 × 1024 × 1024 = 20971520 bytes without writing any
            // data.
            out.setLength(20L * 1024 * 1024);
        }
        attach(newPost, R.id.new_post_gallery, R.id.choose_video, video);
        // The video is refused with a toast whose message is filled in with 20.
        assertEquals(newPost.getString(R.string.err_video_too_large, 20), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, newPost.findViewById(R.id.attachment_panel).getVisibility());
        // Shrinking the same file to 1024 bytes lets the second attempt succeed and show the video
        // panel.
        try (RandomAccessFile out = new RandomAccessFile(video, "rw")) {
            out.setLength(1024);
        }
        attach(newPost, R.id.new_post_gallery, R.id.choose_video, video);
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.video_panel).getVisibility());

        // The GIF button has no chooser, hence choice 0; the file holds only the GIF89a header
        // bytes.
        attach(newPost, R.id.new_post_gif, 0, AppFixtures.file(Environment.getExternalStorageDirectory(),
                "anim.gif", "GIF89a".getBytes("US-ASCII")));
        // No activity is started for cropping, so the GIF goes up uncropped.
        assertEquals(null, shadowOf(newPost).getNextStartedActivityForResult());
        post(newPost, "A gif");
        await("the gif post", () -> guildPosts(guild).length() == 1);
        // The stored attachment keeps the picked file's name, anim.gif.
        assertTrue(guildPosts(guild).getJSONObject(0).getJSONObject("attach_image").getString("name").endsWith("anim.gif"));
    }

    @Test
    public void postOnAnotherUsersWall() throws Exception {
        String me = PostFixtures.user("Ann");
        String bob = PostFixtures.user("Bob");
        PostFixtures.logIn(me);
        // me is logged in, and bob's profile is opened directly.
        NavDetailsActivity profile = PostFixtures.open(ProfileViewOtherFragment.class.getName(), bob);

        post(writeSomething(profile), "Hi Bob");
        await("the post on Bob's wall", () -> posts(profile, R.id.profile_list_posts).contains("Hi Bob"));
        // The post is stored with bob as userWall, me as author, and shareType wall.
        JSONObject saved = TestServer.find("Post", new JSONObject()
                .put("userWall", TestServer.pointer("_User", bob))).getJSONObject(0);
        assertEquals(me, saved.getJSONObject("author").getString("objectId"));
        assertEquals("wall", saved.getString("shareType"));
    }

    @Test
    public void profileTabShowsMyProfileAndWall() throws Exception {
        // The user is created directly so the profile can show the given first name, last name and
        // location.
        String me = TestServer.createUser(TestServer.uniqueEmail("ann"), AppFixtures.PASSWORD, new JSONObject()
                .put("firstName", "Ann").put("lastName", "Self").put("location", "Minsk"));
        String bob = PostFixtures.user("Bob");
        String guild = PostFixtures.guild("Self Guild " + System.nanoTime(), me, bob);
        // Of these three posts, only the first two belong on my profile wall: my guild post and
        // Bob's post on my wall.
        PostFixtures.post(me, guild, null, "My guild post");
        PostFixtures.post(bob, null, me, "Bob wrote on my wall");
        PostFixtures.post(bob, guild, null, "Not about me");
        PostFixtures.logIn(me);

        MainActivity main = AppFixtures.start(MainActivity.class, null);
        TestServer.click(main.findViewById(R.id.tab_profile));
        // The root view of the post list is used to reach the profile header views.
        View page = main.findViewById(R.id.profile_list_posts).getRootView();
        await("my profile and wall", () -> posts(main, R.id.profile_list_posts).size() == 2
                && "Minsk".equals(text(page, R.id.profile_location)));
        // Newest first: Bob's wall post was created after my guild post.
        assertEquals(Arrays.asList("Bob wrote on my wall", "My guild post"), posts(main, R.id.profile_list_posts));
        assertEquals("Ann Self", text(page, R.id.profile_name));

        // A newer post fetched while the wall is shown goes on top, and each row shows its own post.
        PostFixtures.post(bob, null, me, "Bob again");
        // Starts ParseService with ACTION_UPDATE for the posts URI and me as extraUser, so posts
        // are fetched again while the wall is shown.
        main.startService(new Intent(main, ParseService.class).setAction(ParseService.ACTION_UPDATE)
                .putExtra(ParseService.EXTRA_UPDATE_URI, GuildBook.Posts.CONTENT_URI.toString()).putExtra("extraUser", me));
        await("the newer post", () -> posts(main, R.id.profile_list_posts).size() == 3);
        // Reads the rows actually bound in the list, not only the data, to check that each row
        // shows its own post.
        RecyclerView wall = AppFixtures.laidOut((RecyclerView) main.findViewById(R.id.profile_list_posts));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < wall.getChildCount(); i++) {
            TextView message = wall.getChildAt(i).findViewById(R.id.post_message);
            // Children without a post_message view are skipped.
            if (message != null) {
                shown.add(message.getText().toString());
            }
        }
        // The newer post comes first, and each row holds a different message.
        assertEquals(Arrays.asList("Bob again", "Bob wrote on my wall", "My guild post"), shown);
    }
}
