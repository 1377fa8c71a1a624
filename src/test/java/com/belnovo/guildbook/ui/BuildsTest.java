package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.database.Cursor;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovo.guildbook.BuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.data.GuildBook;
import com.parse.ParseUser;
import com.roughike.bottombar.BottomBar;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 13: the build screens, from the profile to YouTube and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BuildFixtures.App.class)
public class BuildsTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /** Starts the app logged in and opens My builds from the profile tab. */
    private static ActivityController<NavDetailsActivity> openMyBuilds() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        BottomBar bar = main.findViewById(R.id.bottomBar);
        click(bar.getTabWithId(R.id.tab_profile));
        click(main.findViewById(R.id.profile_btn_builds));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NavDetailsActivity.class, intent).setup();
    }

    /** Builds the activity that the given one started last. */
    private static VideoActivity next(Activity from) {
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void waitForGames() throws Exception {
        waitFor("the games catalogue", () -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    GuildBook.GamesTwitch.CONTENT_URI, null, "name = ?", new String[] {"Go"}, null);
            boolean found = c != null && c.moveToFirst();
            if (c != null) c.close();
            return found;
        });
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void typeRow(ViewGroup container, int row, String key, String value) {
        ((TextView) container.getChildAt(row).findViewById(R.id.item_build_et1)).setText(key);
        ((TextView) container.getChildAt(row).findViewById(R.id.item_build_et2)).setText(value);
    }

    @Test
    public void listMyBuildsFromProfile() throws Exception {
        String me = BuildFixtures.logInNewUser("Lister");
        BuildFixtures.createBuild(me, "Chess", "Opening");
        BuildFixtures.createBuild(me, "Go", "Corner");
        final NavDetailsActivity screen = openMyBuilds().get();
        final RecyclerView list = screen.findViewById(R.id.my_builds_list);
        waitFor("two builds", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        String titles = ((TextView) list.getChildAt(0).findViewById(R.id.build_title)).getText() + "|"
                + ((TextView) list.getChildAt(1).findViewById(R.id.build_title)).getText();
        assertTrue(titles, titles.contains("Opening (Chess)") && titles.contains("Corner (Go)"));
    }

    @Test
    public void createBuildAndEditIt() throws Exception {
        String me = BuildFixtures.logInNewUser("Creator");
        ActivityController<NavDetailsActivity> myBuilds = openMyBuilds();
        waitForGames();
        click(myBuilds.get().findViewById(R.id.builds_create_new_build));
        final VideoActivity create = next(myBuilds.get());
        type(create, R.id.build_et_name, "Tank");
        type(create, R.id.build_et_game_title, "Go");
        typeRow(create.findViewById(R.id.build_gear_container), 0, "Helm", "Iron");
        typeRow(create.findViewById(R.id.build_stats_container), 1, "Str", "10");
        click(create.findViewById(R.id.build_btn_save));
        waitFor("the build saved", create::isFinishing);
        JSONObject saved = BuildFixtures.builds(me).getJSONObject(0);
        assertEquals("Go", saved.getString("game"));
        assertEquals("{\"name\":\"Tank\",\"gear\":[{\"Helm\":\"Iron\"}],\"skills\":[],\"stats\":[{\"Str\":\"10\"}]}",
                saved.getString("content"));

        myBuilds.pause().resume();
        final RecyclerView list = myBuilds.get().findViewById(R.id.my_builds_list);
        waitFor("the new build listed", () -> list.getChildCount() == 1);
        list.getChildAt(0).performLongClick();
        waitFor("the row's edit buttons", () -> list.getChildAt(0).findViewById(R.id.build_btn_edit) != null);
        click(list.getChildAt(0).findViewById(R.id.build_btn_edit));
        final VideoActivity edit = next(myBuilds.get());
        final TextView name = edit.findViewById(R.id.build_et_name);
        waitFor("the build loaded", () -> "Tank".equals(name.getText().toString()));
        name.setText("Heavy tank");
        typeRow(edit.findViewById(R.id.build_gear_container), 0, "Helm", "Steel");
        click(edit.findViewById(R.id.build_btn_save));
        waitFor("the edit saved", edit::isFinishing);
        JSONArray rows = BuildFixtures.builds(me);
        assertEquals(1, rows.length());
        assertEquals(saved.getString("objectId"), rows.getJSONObject(0).getString("objectId"));
        assertEquals("{\"name\":\"Heavy tank\",\"gear\":[{\"Helm\":\"Steel\"}],\"skills\":[],\"stats\":[{\"Str\":\"10\"}]}",
                rows.getJSONObject(0).getString("content"));
    }

    /** The create screen as MyBuildsFragment opens it, for the build with that id if one is given. */
    private static VideoActivity openBuildForm(String objectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("fragmentName", CreateBuildFragmentNew.class.getName());
        if (objectId != null) {
            intent.putExtra("objectId", objectId);
        }
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    @Test
    public void buildFormKeepsItsLimitsAndFiveVideoCap() throws Exception {
        String me = BuildFixtures.logInNewUser("Checker");
        waitForGames();
        VideoActivity form = openBuildForm(null);
        View save = form.findViewById(R.id.build_btn_save);
        TextView name = form.findViewById(R.id.build_et_name);
        ViewGroup gear = form.findViewById(R.id.build_gear_container);
        click(save);
        assertEquals(form.getString(R.string.err_fill_all_edit), ShadowToast.getTextOfLatestToast());
        name.setText("12345678901234567890123456789012345678901");
        click(save);
        assertEquals("Cannot be more than 40 characters", name.getError());
        name.setText("Tank");
        type(form, R.id.build_et_game_title, "Chesss");
        click(save);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.err_no_correct_game_title)));
        type(form, R.id.build_et_game_title, "chess");
        click(save);
        assertEquals(form.getString(R.string.err_fill_one_block), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        typeRow(gear, 1, "Helm", "");
        click(save);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.err_fill_all_edit)));
        typeRow(gear, 1, "Helm", "12345678901234567890123456789012345678901");
        click(save);
        assertEquals("Cannot be more than 40 characters",
                ((TextView) gear.getChildAt(1).findViewById(R.id.item_build_et2)).getError());
        assertEquals(0, BuildFixtures.builds(me).length());

        VideoActivity full = openBuildForm(BuildFixtures.createBuild(me, "Chess", "Full", "a1", "a2", "a3", "a4", "a5"));
        final ViewGroup videos = full.findViewById(R.id.build_video_panel);
        waitFor("five videos", () -> videos.getChildCount() == 5);
        click(full.findViewById(R.id.create_build_fab_video));
        assertEquals("You cannot add more than 5 videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addVideoThroughYouTube() throws Exception {
        String me = BuildFixtures.logInNewUser("Uploader");
        String build = BuildFixtures.createBuild(me, "Chess", "Rush");
        BuildFixtures.startYouTube();
        BuildFixtures.installBrowser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoActivity form = openBuildForm(build);
        final TextView name = form.findViewById(R.id.build_et_name);
        waitFor("the build loaded", () -> "Rush".equals(name.getText().toString()));
        click(form.findViewById(R.id.create_build_fab_video));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // AppAuth opens Google's sign-in page in the browser; Google's answer is the redirect.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        assertEquals("accounts.google.com", page.getHost());
        auth.pause();
        Activity redirect = Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(page.getQueryParameter("redirect_uri") + "?code=4/granted&state=" + page.getQueryParameter("state"))))
                .create().get();
        auth.newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
        Intent response = shadowOf(auth.get()).getNextStartedActivity();
        if (response == null) response = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final VideoActivity signedIn = Robolectric.buildActivity(VideoActivity.class, response).setup().get();
        waitFor("the video picker", () -> shadowOf(signedIn).peekNextStartedActivityForResult() != null);
        assertTrue(signedIn.isAuthorized());

        File video = new File("target/build-video.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[300 * 1024]);
        }
        shadowOf(signedIn).receiveResult(shadowOf(signedIn).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        final ViewGroup videos = signedIn.findViewById(R.id.build_video_panel);
        waitFor("the uploaded video", () -> videos.getChildCount() == 1);
        assertEquals(100, progress.getProgress());
        assertTrue(!progress.isShowing());
        click(signedIn.findViewById(R.id.build_btn_save));
        waitFor("the build saved", signedIn::isFinishing);

        String id = new JSONObject(BuildFixtures.builds(me).getJSONObject(0).getString("videos"))
                .getJSONArray("videos").getJSONObject(0).getString("video_id");
        JSONObject kept = BuildFixtures.youTubeVideo(id);
        assertEquals("build-video.mp4", kept.getString("title"));
        assertEquals(video.length(), kept.getLong("size"));
    }
}
