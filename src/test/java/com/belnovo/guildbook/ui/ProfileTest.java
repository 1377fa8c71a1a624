package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.parse.ParseUser;
import com.quickblox.core.server.Backend;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 9, job 1: edit my profile, avatar and password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SocialFixtures.App.class, qualifiers = "w400dp-h2000dp")
public class ProfileTest {

    private String mEmail;
    private String mUserId;
    private JSONObject mOldAvatar;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        mEmail = TestServer.uniqueEmail("profile");
        mOldAvatar = SocialFixtures.uploadFile("old.png", SocialFixtures.png(Color.RED));
        mUserId = SocialFixtures.newUser(mEmail, "Old", mOldAvatar);
    }

    @After
    public void tearDown() {
        SocialFixtures.tearDown();
    }

    /** Profile tab -> Edit, as the user gets there. */
    private NavDetailsActivity openEditProfile() throws Exception {
        MainActivity main = SocialFixtures.logIn(mEmail, "secret1");
        TestServer.click(main.findViewById(R.id.tab_profile));
        TestServer.click(main.findViewById(R.id.profile_btn_edit));
        return SocialFixtures.follow(main, NavDetailsActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void editProfileSavesNamesNewAvatarAndPasswordAndDeletesOldAvatar() throws Exception {
        final NavDetailsActivity edit = openEditProfile();
        ShadowActivity shadow = shadowOf(edit);
        type(edit, R.id.profile_et_firstname, "Anna");
        type(edit, R.id.profile_et_lastname, "Smith");

        // Change photo -> gallery -> a picked image -> the cropper -> Crop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.click(edit.findViewById(R.id.profile_btn_edit_image));
        DialogFragment choose = (DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag(ChoosePhotoDialog.class.getSimpleName());
        TestServer.click(choose.getView().findViewById(R.id.choose_img_gallery));
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        File picked = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(SocialFixtures.png(Color.BLUE));
        }
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity crop = SocialFixtures.start(CropImageActivity.class, cropIntent);
        TestServer.click(SocialFixtures.find(crop.getWindow().getDecorView(), "Crop"));
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        type(edit, R.id.profile_et_current_pwd, "secret1");
        type(edit, R.id.profile_et_new_pwd, "newpass1");
        type(edit, R.id.profile_et_confirm_pwd, "newpass1");
        TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));

        final String oldUrl = mOldAvatar.getString("url");
        TestServer.waitFor("the old avatar deleted", () -> edit.isFinishing() && SocialFixtures.status(oldUrl) == 404);
        JSONObject saved = new JSONObject(TestServer.rest("GET", "users/" + mUserId, null));
        assertEquals("Anna", saved.getString("firstName"));
        assertEquals("Smith", saved.getString("lastName"));
        String newAvatar = saved.getJSONObject("avatar").getString("url");
        assertNotEquals(oldUrl, newAvatar);
        assertEquals(200, SocialFixtures.status(newAvatar));
        ParseUser.logOut();
        assertEquals(mUserId, ParseUser.logIn(mEmail, "newpass1").getObjectId());
    }

    @Test
    public void editProfileRefusesBadInput() throws Exception {
        NavDetailsActivity edit = openEditProfile();
        String[][] cases = {
                // first name, current, new, confirm -> the popup
                {"", "", "", "", "err_fill_all_edit"},
                {"Anna", "secret1", "", "", "err_fill_all_signup"},
                {"Anna", "wrong11", "newpass1", "newpass1", "err_wrong_pwd"},
                {"Anna", "secret1", "newpass1", "newpass2", "err_diff_new_pwds"},
                {"Anna", "secret1", "short", "short", "err_bad_pwds"},
                {"Anna", "secret1", "with space", "with space", "err_bad_pwds"},
        };
        for (String[] c : cases) {
            type(edit, R.id.profile_et_firstname, c[0]);
            type(edit, R.id.profile_et_current_pwd, c[1]);
            type(edit, R.id.profile_et_new_pwd, c[2]);
            type(edit, R.id.profile_et_confirm_pwd, c[3]);
            TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));
            int message = edit.getResources().getIdentifier(c[4], "string", edit.getPackageName());
            assertEquals(c[4], edit.getString(message), SocialFixtures.popupMessage());
        }
        type(edit, R.id.profile_et_firstname, "A name longer than twenty");
        TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));
        assertTrue(((EditText) edit.findViewById(R.id.profile_et_firstname)).getError() != null);
        assertEquals("Old", new JSONObject(TestServer.rest("GET", "users/" + mUserId, null)).getString("firstName"));
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void muteFromFriendMenuTakesTheirPostsOffMyWall() throws Exception {
        String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        SocialFixtures.relation(mUserId, bob, "approved");
        TestServer.rest("POST", "classes/Post", new JSONObject().put("author", SocialFixtures.pointer("_User", bob))
                .put("userWall", SocialFixtures.pointer("_User", mUserId)).put("shareType", "wall").put("messageText", "Spam from Bob"));
        TestServer.rest("POST", "classes/Post", new JSONObject().put("author", SocialFixtures.pointer("_User", mUserId))
                .put("messageText", "My own news"));
        MainActivity main = SocialFixtures.logIn(mEmail, "secret1");
        TestServer.click(main.findViewById(R.id.tab_profile));
        final View wall = main.findViewById(R.id.profile_list_posts);
        SocialFixtures.await("my wall", () -> SocialFixtures.row(wall, "Spam from Bob") != null
                && SocialFixtures.row(wall, "My own news") != null);

        // Bob's name on his post -> his profile -> "Friends" -> Mute -> OK.
        TestServer.click(SocialFixtures.row(wall, "Spam from Bob").findViewById(R.id.post_author_name));
        final NavDetailsActivity profile = SocialFixtures.follow(main, NavDetailsActivity.class);
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("the friend state", () -> friend.isEnabled());
        TestServer.click(friend);
        DialogFragment menu = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(UnfriendUserDialog.class.getName());
        TestServer.click(menu.getView().findViewById(R.id.unfriend_options_btn_mute));
        TestServer.click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
        SocialFixtures.await("the mute", () -> "User was muted".equals(ShadowToast.getTextOfLatestToast()));
        String where = new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", SocialFixtures.pointer("_User", mUserId)).put("key", "blockedUsers")).toString();
        JSONArray blocked = new JSONObject(TestServer.rest("GET", "users?where="
                + java.net.URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
        assertEquals(bob, blocked.getJSONObject(0).getString("objectId"));

        SocialFixtures.await("Bob's post off my wall", () -> SocialFixtures.row(wall, "Spam from Bob") == null);
        assertTrue(SocialFixtures.row(wall, "My own news") != null);
    }

    @Test
    public void reportUserFromProfileMenuSavesReport() throws Exception {
        final String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        MainActivity main = SocialFixtures.logIn(mEmail, "secret1");
        NavDetailsActivity profile = SocialFixtures.start(NavDetailsActivity.class, new Intent(main, NavDetailsActivity.class)
                .putExtra("fragmentName", ProfileViewOtherFragment.class.getName()).putExtra("objectId", bob));
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("Bob's profile", () -> friend.isEnabled());

        shadowOf(profile).clickMenuItem(R.id.action_report_user);
        ShadowLooper.idleMainLooper();
        DialogFragment report = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ReportUserDialog.class.getSimpleName());
        TestServer.click(report.getView().findViewById(R.id.btn_report_send));
        assertEquals(profile.getString(R.string.err_report_text_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) report.getView().findViewById(R.id.et_report_text)).setText("Spams every guild");
        TestServer.click(report.getView().findViewById(R.id.btn_report_send));
        assertEquals(profile.getString(R.string.msg_report_was_sent), ShadowToast.getTextOfLatestToast());
        final String where = "classes/ReportedUsers?where=" + java.net.URLEncoder.encode(
                new JSONObject().put("user", SocialFixtures.pointer("_User", bob)).toString(), "UTF-8");
        // Until the first report is saved the class does not exist, and the query fails.
        SocialFixtures.await("the report", () -> {
            try {
                return new JSONObject(TestServer.rest("GET", where, null)).getJSONArray("results").length() == 1;
            } catch (IllegalStateException e) {
                return false;
            }
        });
        JSONObject saved = new JSONObject(TestServer.rest("GET", where, null)).getJSONArray("results").getJSONObject(0);
        assertEquals("Spams every guild", saved.getString("review_text"));
        assertEquals(mUserId, saved.getJSONObject("reporter").getString("objectId"));
    }
}
