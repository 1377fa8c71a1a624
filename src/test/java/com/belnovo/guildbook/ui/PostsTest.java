package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.RuntimeEnvironment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: posts on guild walls and user walls. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static NavDetailsActivity open(String fragment, String objectId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NavDetailsActivity.class)
                .putExtra("fragmentName", fragment).putExtra("objectId", objectId);
        return Robolectric.buildActivity(NavDetailsActivity.class, intent).setup().get();
    }

    private static String shownText(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @Test
    public void postTextToGuildWall() throws Exception {
        String me = PostFixtures.user("Ann", true);
        String guild = PostFixtures.guild("Wall Guild " + System.nanoTime(), me);
        PostFixtures.logIn(me);

        NavDetailsActivity wall = open(GuildWallFragment.class.getName(), guild);
        TestServer.waitFor("the member panel", () -> {
            PostFixtures.runStartedServices();
            return wall.findViewById(R.id.guild_wall_panel_write_smth).getVisibility() == View.VISIBLE;
        });
        TestServer.click(wall.findViewById(R.id.guild_wall_panel_write_smth));
        Intent next = shadowOf(wall).getNextStartedActivityForResult().intent;
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, next).setup().get();

        shadowOf(newPost).clickMenuItem(R.id.action_post);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotNull(newPost.getSupportFragmentManager().findFragmentByTag("EmptyPostDialog"));

        ((EditText) newPost.findViewById(R.id.new_post_text)).setText("Hello guild");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.click(newPost.findViewById(R.id.new_post_gallery));
        ChoosePhotoVideoDialog choose = (ChoosePhotoVideoDialog) newPost.getSupportFragmentManager()
                .findFragmentByTag(ChoosePhotoVideoDialog.class.getName());
        TestServer.click(choose.getView().findViewById(R.id.choose_image));
        Intent picker = shadowOf(newPost).getNextStartedActivityForResult().intent;
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(newPost).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(newPost).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        View cropButton = ((ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(1);
        TestServer.click(cropButton);
        shadowOf(newPost).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.new_post_image).getVisibility());
        shadowOf(newPost).clickMenuItem(R.id.action_post);
        assertTrue(newPost.isFinishing());
        assertEquals("Your post is being uploaded...", ShadowToast.getTextOfLatestToast());

        RecyclerView list = wall.findViewById(R.id.guild_wall_posts_list);
        TestServer.waitFor("the post on the wall", () -> {
            PostFixtures.runStartedServices();
            return shownText(list).contains("Hello guild");
        });
        JSONArray posts = PostFixtures.find("Post", new JSONObject().put("guild", PostFixtures.pointer("Guild", guild)));
        assertEquals(1, posts.length());
        assertEquals(me, posts.getJSONObject(0).getJSONObject("author").getString("objectId"));
        assertTrue(posts.getJSONObject(0).getJSONObject("attach_image").getString("name").endsWith(".jpg"));
    }
}
