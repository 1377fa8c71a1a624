/*
 * Robolectric tests of the build screens, each hosted in a VideoActivity: listing one's own
 * builds, creating and editing a build, the form's checks, adding videos through a YouTube upload
 * with AppAuth sign-in, an upload refused because the token was revoked, viewing, playing and
 * deleting builds, and browsing another user's builds and guilds. Builds are created on the server
 * through BuildFixtures, and the screens are opened as the app would open them, either by
 * following the intent the last activity started or by building that intent here. Results are
 * checked both on screen and in the rows the server holds. Waits poll until the asynchronous work
 * settles, because loads and saves do not finish within a click.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.AppFixtures.pick;
import static com.belnovo.guildbook.AppFixtures.text;
import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.BuildFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.YTVideoPlayerActivity;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.util.PrefUtils;
import com.roughike.bottombar.BottomBar;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The build screens (VideoActivity), from the profile to YouTube and back. */
@RunWith(RobolectricTestRunner.class)
public class BuildsTest {

    /**
     * Forty-one characters: four runs of "1234567890" and one more digit, one over the
     * 40-character limit the form enforces.
     */
    private static final String LONG = "12345678901234567890123456789012345678901";

    /** Starts the app logged in and opens My builds from the profile tab. */
    private static ActivityController<NavDetailsActivity> openMyBuilds() {
        // Follows the splash to MainActivity, which needs the user that logInNewUser has already
        // logged in.
        Activity main = AppFixtures.follow(AppFixtures.start(SplashActivity.class, null), MainActivity.class);
        click(((BottomBar) main.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_profile));
        click(main.findViewById(R.id.profile_btn_builds));
        // Builds the NavDetailsActivity from the intent the builds button started; setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(NavDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The create screen as MyBuildsFragment opens it, for the build with that id if one is given. */
    private static VideoActivity openBuildForm(String objectId) {
        // The fragmentName extra selects the create form; without an objectId the form starts
        // empty for a new build.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("fragmentName", CreateBuildFragmentNew.class.getName());
        if (objectId != null) {
            intent.putExtra("objectId", objectId);
        }
        return AppFixtures.start(VideoActivity.class, intent);
    }

    /** The edit screen of a build, once the build has loaded. */
    private static VideoActivity openLoadedForm(String objectId, final String name) throws Exception {
        final VideoActivity form = openBuildForm(objectId);
        // The name field showing the expected name is the sign that the build's data has arrived.
        waitFor("the build loaded", () -> name.equals(text(form.findViewById(android.R.id.content), R.id.build_et_name)));
        return form;
    }

    /** Builds the VideoActivity that an activity started last. */
    private static VideoActivity next(Activity from) {
        return AppFixtures.follow(from, VideoActivity.class);
    }

    /** Long-presses the only build row of My builds and taps its edit button. */
    private static void editTheBuild(RecyclerView list) throws Exception {
        // A long press shows the row's edit buttons, but not at once, so the test waits for the
        // edit button before clicking it.
        list.getChildAt(0).performLongClick();
        waitFor("the row's edit buttons", () -> list.getChildAt(0).findViewById(R.id.build_btn_edit) != null);
        click(list.getChildAt(0).findViewById(R.id.build_btn_edit));
    }

    private static void waitForGames() throws Exception {
        // Tests that use the form call this first, so the catalogue already knows "Go" before a
        // game title is entered.
        waitFor("the games catalogue", () -> AppFixtures.gameKnown("Go"));
    }

    /** The row of the list whose title starts with the build's name. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // startsWith is used because titles add the game in parentheses, so "Opening" matches
            // "Opening (Chess)"; null is returned when no row matches.
            if (text(list.getChildAt(i), R.id.build_title).startsWith(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** What the player stand-in in the container shows. */
    private static String playing(Activity screen, int container) {
        ViewGroup box = screen.findViewById(container);
        // An empty container gives ""; otherwise its first child is read as a TextView.
        return box.getChildCount() == 0 ? "" : ((TextView) box.getChildAt(0)).getText().toString();
    }

    /**
     * The row index counts the container's children; et1 takes the key and et2 the value.
     */
    private static void typeRow(ViewGroup container, int row, String key, String value) {
        ((TextView) container.getChildAt(row).findViewById(R.id.item_build_et1)).setText(key);
        ((TextView) container.getChildAt(row).findViewById(R.id.item_build_et2)).setText(value);
    }

    @Test
    public void listMyBuildsFromProfile() throws Exception {
        String me = BuildFixtures.logInNewUser("Lister");
        BuildFixtures.createBuild(me, "Chess", "Opening", null);
        BuildFixtures.createBuild(me, "Go", "Corner", null);
        final RecyclerView list = openMyBuilds().get().findViewById(R.id.my_builds_list);
        waitFor("two builds", () -> list.getChildCount() == 2);
        // A row title is the build name followed by its game in parentheses.
        assertEquals("Opening (Chess)", text(row(list, "Opening"), R.id.build_title));
        assertEquals("Corner (Go)", text(row(list, "Corner"), R.id.build_title));
    }

    @Test
    public void createBuildAndEditIt() throws Exception {
        String me = BuildFixtures.logInNewUser("Creator");
        ActivityController<NavDetailsActivity> myBuilds = openMyBuilds();
        waitForGames();
        click(myBuilds.get().findViewById(R.id.builds_create_new_build));
        // The create form is built from the intent the create button started.
        final VideoActivity create = next(myBuilds.get());
        ((TextView) create.findViewById(R.id.build_et_name)).setText("Tank");
        ((TextView) create.findViewById(R.id.build_et_game_title)).setText("Go");
        typeRow(create.findViewById(R.id.build_gear_container), 0, "Helm", "Iron");
        typeRow(create.findViewById(R.id.build_stats_container), 1, "Str", "10");
        click(create.findViewById(R.id.build_btn_save));
        waitFor("the build saved", create::isFinishing);
        // The first saved row is the new build; its content is a JSON string, and each filled row
        // appears as a one-key object, for example Helm and Iron as {"Helm":"Iron"}.
        JSONObject saved = BuildFixtures.builds(me).getJSONObject(0);
        assertEquals("Go", saved.getString("game"));
        assertEquals("{\"name\":\"Tank\",\"gear\":[{\"Helm\":\"Iron\"}],\"skills\":[],\"stats\":[{\"Str\":\"10\"}]}",
                saved.getString("content"));

        // Pausing and resuming My builds makes the list load again, so the new build shows up.
        myBuilds.pause().resume();
        final RecyclerView list = myBuilds.get().findViewById(R.id.my_builds_list);
        waitFor("the new build listed", () -> list.getChildCount() == 1);
        editTheBuild(list);
        final VideoActivity edit = next(myBuilds.get());
        waitFor("the build loaded", () -> "Tank".equals(text(edit.findViewById(android.R.id.content), R.id.build_et_name)));
        ((TextView) edit.findViewById(R.id.build_et_name)).setText("Heavy tank");
        typeRow(edit.findViewById(R.id.build_gear_container), 0, "Helm", "Steel");
        click(edit.findViewById(R.id.build_btn_save));
        waitFor("the edit saved", edit::isFinishing);
        JSONArray rows = BuildFixtures.builds(me);
        assertEquals(1, rows.length());
        // The same objectId with one row in total means the edit updated the build in place
        // instead of adding a copy.
        assertEquals(saved.getString("objectId"), rows.getJSONObject(0).getString("objectId"));
        assertEquals("{\"name\":\"Heavy tank\",\"gear\":[{\"Helm\":\"Steel\"}],\"skills\":[],\"stats\":[{\"Str\":\"10\"}]}",
                rows.getJSONObject(0).getString("content"));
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
        // With nothing filled in, the first check to fail is the fill-everything toast.
        assertEquals(form.getString(R.string.err_fill_all_edit), ShadowToast.getTextOfLatestToast());
        name.setText(LONG);
        click(save);
        // With LONG in the name, the error is set on the name field itself, not shown as a toast.
        assertEquals("Cannot be more than 40 characters", name.getError());
        name.setText("Tank");
        ((TextView) form.findViewById(R.id.build_et_game_title)).setText("Chesss");
        click(save);
        // A misspelt game title is refused; showedToast looks through every toast shown, not only
        // the latest.
        assertTrue(ShadowToast.showedToast(form.getString(R.string.err_no_correct_game_title)));
        ((TextView) form.findViewById(R.id.build_et_game_title)).setText("chess");
        click(save);
        // "chess" in lower case gets past the title check, since the next refusal is about the
        // empty blocks.
        assertEquals(form.getString(R.string.err_fill_one_block), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts, so the next showedToast sees only what follows.
        ShadowToast.reset();
        // A gear row with a key and no value counts as half filled.
        typeRow(gear, 1, "Helm", "");
        typeRow(form.findViewById(R.id.build_stats_container), 1, "Str", "10");
        click(save);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.err_fill_all_edit)));
        // No ProgressDialog shows that the save never started.
        assertFalse("a half-filled row stops the save", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        typeRow(gear, 1, "Helm", LONG);
        click(save);
        assertEquals("Cannot be more than 40 characters",
                ((TextView) gear.getChildAt(1).findViewById(R.id.item_build_et2)).getError());
        // None of the refused attempts reached the server.
        assertEquals(0, BuildFixtures.builds(me).length());

        // A build that already holds five videos; the video button then refuses a sixth.
        VideoActivity full = openLoadedForm(BuildFixtures.createBuild(me, "Chess", "Full", null, "a1", "a2", "a3", "a4", "a5"), "Full");
        click(full.findViewById(R.id.create_build_fab_video));
        assertEquals("You cannot add more than 5 videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addVideosThroughYouTubeFromMyBuilds() throws Exception {
        String me = BuildFixtures.logInNewUser("Uploader");
        BuildFixtures.createBuild(me, "Chess", "Rush", null);
        BuildFixtures.startYouTube();
        BuildFixtures.installBrowser();
        ActivityController<NavDetailsActivity> myBuilds = openMyBuilds();
        final RecyclerView list = myBuilds.get().findViewById(R.id.my_builds_list);
        waitFor("the build listed", () -> list.getChildCount() == 1);
        editTheBuild(list);
        // Kept as a controller so the form can be paused, stopped and given a new intent during
        // sign-in.
        ActivityController<VideoActivity> edit = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(myBuilds.get()).getNextStartedActivity()).setup();
        final VideoActivity form = edit.get();
        waitFor("the build loaded", () -> "Rush".equals(text(form.findViewById(android.R.id.content), R.id.build_et_name)));

        // The video button asks for storage; once the user allows it, the explanation follows.
        click(form.findViewById(R.id.create_build_fab_video));
        // Robolectric does not answer a permission request by itself, so the test grants it and
        // calls onRequestPermissionsResult by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Confirming the explanation dialog starts the AppAuth sign-in.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // AppAuth opens Google's sign-in page in the browser; Google's answer is the redirect.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        // The management activity starts the browser; the page URL carries the redirect_uri and
        // state used below.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        assertEquals("accounts.google.com", page.getHost());
        auth.pause();
        // The form is paused and stopped, as it would be while the browser is in front.
        edit.pause().stop();
        // The redirect sends back the page's own state, which AppAuth matches to its request,
        // together with an authorization code.
        Activity redirect = Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(page.getQueryParameter("redirect_uri") + "?code=4/granted&state=" + page.getQueryParameter("state"))))
                .create().get();
        // RedirectUriReceiverActivity passes the answer on to the management activity as a new
        // intent.
        auth.newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
        // The answer goes back to the form that asked, closing the pages above it: one form is left.
        Intent answer = shadowOf(auth.get()).getNextStartedActivity();
        // Masking the flags with top checks that both CLEAR_TOP and SINGLE_TOP are set and ignores
        // any others.
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(VideoActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(top, answer.getFlags() & top);
        while (shadowOf(form).getNextStartedActivityForResult() != null) {
            // Robolectric lists every screen started so far; the picker is to come after them.
        }
        // The answer reaches the existing form through onNewIntent, and restarting it lets the
        // sign-in finish and the picker open.
        edit.newIntent(answer).restart().resume();
        waitFor("the video picker", () -> shadowOf(form).peekNextStartedActivityForResult() != null);
        // After the answer is handled, the form reports itself authorized.
        assertTrue(form.isAuthorized());

        final ViewGroup videos = form.findViewById(R.id.build_video_panel);
        File[] files = {new File("target/build-video1.mp4"), new File("target/build-video2.mp4")};
        for (int n = 0; n < files.length; n++) {
            // The first picker was opened by the sign-in; each later video needs another press of
            // the video button.
            if (n > 0) {
                click(form.findViewById(R.id.create_build_fab_video));
            }
            try (FileOutputStream out = new FileOutputStream(files[n])) {
                // Writes zero-filled files of (n+1)*300*1024 bytes: 307200 for the first and
                // 614400 for the second.
                out.write(new byte[(n + 1) * 300 * 1024]);
            }
            pick(form, files[n]);
            // count is copied into an effectively final local so the lambda can use it.
            final int count = n + 1;
            waitFor("uploaded video " + count, () -> videos.getChildCount() == count);
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The upload's progress dialog ends at 100 and is dismissed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        click(form.findViewById(R.id.build_btn_save));
        waitFor("the build saved", form::isFinishing);

        // The videos field holds a JSON string whose videos array lists each uploaded video_id.
        JSONArray saved = new JSONObject(BuildFixtures.builds(me).getJSONObject(0).getString("videos")).getJSONArray("videos");
        assertEquals(2, saved.length());
        for (int n = 0; n < files.length; n++) {
            // Each video stored on the YouTube side has the same byte length as the file picked
            // for it.
            assertEquals(files[n].length(), BuildFixtures.youTubeVideo(saved.getJSONObject(n).getString("video_id")).length());
        }
    }

    @Test
    public void uploadWithARevokedSignInShowsTheRefusal() throws Exception {
        String me = BuildFixtures.logInNewUser("Revoked");
        BuildFixtures.startYouTube();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marks the first-time YouTube step as done, so the video button leads straight to picking
        // a file.
        PrefUtils.setYTFirstTime(app, false);
        // Signed in on an earlier run; the token has since been revoked, so YouTube refuses it.
        AuthorizationResponse signIn = new AuthorizationResponse.Builder(new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse(BuildFixtures.YOUTUBE), Uri.parse(BuildFixtures.YOUTUBE)),
                "client", "code", Uri.parse("com.belnovo.guildbook:/oauth2callback")).build()).setAuthorizationCode("c").build();
        // The access token is "revoked" and lasts 3600 seconds, so it is still valid by its expiry
        // and is sent as it is.
        TokenResponse token = new TokenResponse.Builder(signIn.createTokenExchangeRequest()).setTokenType("Bearer")
                .setAccessToken("revoked").setAccessTokenExpiresIn(3600L).build();
        // commit writes synchronously, so the stored auth state is in place before the form opens.
        app.getSharedPreferences("AuthStatePreference", 0).edit()
                .putString("AUTH_STATE", new AuthState(signIn, token, null).jsonSerializeString()).commit();
        VideoActivity form = openLoadedForm(BuildFixtures.createBuild(me, "Chess", "Rush", null), "Rush");
        click(form.findViewById(R.id.create_build_fab_video));
        File video = new File("target/empty-video.mp4");
        // Creates an empty file for the picker.
        new FileOutputStream(video).close();
        pick(form, video);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // String.valueOf turns a null latest toast into "null", so the polling does not throw
        // before any toast appears.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot upload video: HTTP 401"));
        assertFalse(progress.isShowing());
        // After the refusal the dialog is gone and no video is added.
        assertEquals(0, ((ViewGroup) form.findViewById(R.id.build_video_panel)).getChildCount());
    }

    @Test
    public void viewMyBuildPlayItsVideosAndDeleteIt() throws Exception {
        String me = BuildFixtures.logInNewUser("Viewer");
        // Both clips are uploaded to the server, and the names it returns link them to the builds
        // below.
        String clip = TestServer.upload("clip.mp4", new byte[] {1}).getString("name");
        String clip2 = TestServer.upload("clip2.mp4", new byte[] {2}).getString("name");
        // Rush holds clip and two video ids; the view screen cues the first of them.
        BuildFixtures.createBuild(me, "Chess", "Rush", clip, "vid1", "vid2");
        BuildFixtures.createBuild(me, "Go", "Corner", clip2);
        ActivityController<NavDetailsActivity> myBuilds = openMyBuilds();
        final RecyclerView list = myBuilds.get().findViewById(R.id.my_builds_list);
        waitFor("the builds", () -> list.getChildCount() == 2);
        click(row(list, "Rush"));
        final VideoActivity view = next(myBuilds.get());
        waitFor("the first video cued", () -> "YouTube video vid1".equals(playing(view, R.id.fragment_player_container)));
        assertEquals("Rush", text(view.findViewById(android.R.id.content), R.id.build_tv_name));
        // The gear block shows each key followed by a colon.
        assertEquals("Helm:", text(view.findViewById(R.id.build_gear_container), R.id.build_value_name));
        ViewGroup thumbs = view.findViewById(R.id.video_panel);
        // Tapping the second thumbnail cues that video in the same player container.
        click(thumbs.getChildAt(1).findViewById(R.id.yt_thumbnail));
        waitFor("the second video cued", () -> "YouTube video vid2".equals(playing(view, R.id.fragment_player_container)));

        // Its edit screen plays a video full screen, and drops one.
        click(view.findViewById(R.id.build_btn_edit));
        final ViewGroup videos = view.findViewById(R.id.build_video_panel);
        waitFor("the edit screen's videos", () -> videos != null && videos.getChildCount() == 2);
        click(videos.getChildAt(0).findViewById(R.id.yt_thumbnail));
        // A thumbnail on the edit screen opens YTVideoPlayerActivity, which plays full screen.
        final YTVideoPlayerActivity player = AppFixtures.follow(view, YTVideoPlayerActivity.class);
        waitFor("the player", () -> "YouTube video vid1".equals(playing(player, android.R.id.content)));
        // The first video is dropped before saving, leaving only vid2.
        click(videos.getChildAt(0).findViewById(R.id.build_btn_delete_video));
        click(view.findViewById(R.id.build_btn_save));
        waitFor("the edit saved", view::isFinishing);
        JSONArray rows = BuildFixtures.builds(me);
        // The rows come back in no fixed order, so both rows' videos text is joined; Corner has no
        // videos, so optString gives "" for it and the join equals Rush's value.
        assertEquals("{ \"videos\" : [ { \"video_id\" : \"vid2\" } ] }",
                rows.getJSONObject(0).optString("videos") + rows.getJSONObject(1).optString("videos"));
        myBuilds.pause().resume();
        final View loader = myBuilds.get().findViewById(R.id.empty_view_loader);
        // The loader going away together with two rows marks the end of the reload.
        waitFor("the list reloaded", () -> loader.getVisibility() == View.GONE && list.getChildCount() == 2);

        // The first row deleted from the list, with its file; then the other from its own screen.
        boolean rushFirst = text(list.getChildAt(0), R.id.build_title).startsWith("Rush");
        list.getChildAt(0).performLongClick();
        waitFor("the row's edit buttons", () -> list.getChildAt(0).findViewById(R.id.build_btn_delete) != null);
        click(list.getChildAt(0).findViewById(R.id.build_btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the build deleted", () -> BuildFixtures.builds(me).length() == 1);
        // A status other than 200 for the clip shows that the file was deleted along with its
        // build.
        assertNotEquals(200, TestServer.fileStatus(rushFirst ? clip : clip2));
        waitFor("one row left", () -> list.getChildCount() == 1);
        click(list.getChildAt(0));
        final VideoActivity other = next(myBuilds.get());
        final String otherName = rushFirst ? "Corner" : "Rush";
        waitFor("the other build", () -> otherName.equals(text(other.findViewById(android.R.id.content), R.id.build_tv_name)));
        // The second build is deleted from its own view screen, which then closes.
        click(other.findViewById(R.id.build_btn_delete));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the screen closed", other::isFinishing);
        assertEquals(0, BuildFixtures.builds(me).length());
        assertNotEquals(200, TestServer.fileStatus(clip));
        // Both clips are gone once both builds are deleted.
        assertNotEquals(200, TestServer.fileStatus(clip2));
    }

    @Test
    public void browseAnotherUsersBuildsAndOpenTheirGuilds() throws Exception {
        BuildFixtures.logInNewUser("Visitor");
        String email = TestServer.uniqueEmail("owner");
        // The owner gets a first and last name, shown later as "Olga Owner".
        String owner = TestServer.createUser(email, "secret1", new JSONObject().put("firstName", "Olga").put("lastName", "Owner"));
        BuildFixtures.createBuild(owner, "Chess", "Rush", null, "vid7");
        BuildFixtures.createBuild(owner, "Go", "Corner", null);
        GuildFixtures.createGuild("Knights", "Chess", 2, owner);
        waitForGames();
        // Her profile, as her name in my friends list opens it.
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), NavDetailsActivity.class)
                .putExtra("extraUser", new DBUser(0, 0, 30, 1, owner, "Olga", "Owner", email, null, null, "Riga"))
                .putExtra("fragmentName", ProfileViewOtherFragment.class.getName());
        final NavDetailsActivity screen = AppFixtures.start(NavDetailsActivity.class, profile);
        click(screen.findViewById(R.id.profile_btn_builds));
        final RecyclerView games = screen.findViewById(R.id.profile_list_games);
        // One entry for each of her games, Chess first.
        waitFor("her games", () -> games != null && games.getChildCount() == 2);
        assertEquals("Chess", text(games.getChildAt(0), R.id.item_main_gv_game_title));
        click(games.getChildAt(0));

        final RecyclerView list = screen.findViewById(R.id.my_builds_list);
        waitFor("her Chess build", () -> list != null && list.getChildCount() == 1);
        assertEquals("Rush (Chess)", text(list.getChildAt(0), R.id.build_title));
        // Another user's list hides the panel for making a new build.
        assertEquals(View.GONE, screen.findViewById(R.id.builds_new_build_panel).getVisibility());
        // Her build offers no edit or delete on a long press.
        list.getChildAt(0).performLongClick();
        // Runs 100 ms of main-thread time so that edit buttons, if the long press gave any, would
        // be laid out before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(AppFixtures.laidOut(list).getChildAt(0).findViewById(R.id.build_btn_edit));
        click(list.getChildAt(0));
        final VideoActivity build = next(screen);
        waitFor("her build", () -> "Rush".equals(text(build.findViewById(android.R.id.content), R.id.build_tv_name)));
        assertEquals("Olga Owner", text(build.findViewById(android.R.id.content), R.id.profile_name));
        waitFor("her video cued", () -> "YouTube video vid7".equals(playing(build, R.id.fragment_player_container)));

        click(build.findViewById(R.id.profile_btn_guilds));
        // The guilds button finishes the build screen while it opens her guild list.
        assertTrue(build.isFinishing());
        NavDetailsActivity guilds = AppFixtures.follow(build, NavDetailsActivity.class);
        final RecyclerView guildList = guilds.findViewById(R.id.user_guilds_list);
        waitFor("her guild", () -> guildList.getChildCount() == 1);
        assertEquals("Knights", text(guildList.getChildAt(0), R.id.user_guilds_guild_title));
    }
}
