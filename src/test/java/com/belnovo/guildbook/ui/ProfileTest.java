/*
 * Robolectric tests that drive the profile screens against a test server and then check what the
 * server and the device kept. setUp gives each test a fresh user with a red avatar and the first
 * name "Old". The edit tests open the edit form through openEditProfile and fill its fields by id
 * name with type. The mute and report tests act on a second user, Bob, made inside the test. The
 * report test changes the ReportedUsers class permissions on the server and gives create access
 * back as its last step.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.DBManager;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Edit my profile, avatar and password; mute and report a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ProfileTest {

    /** Class-level permissions of a class that takes no new rows. */
    private static final String CLOSED_TO_NEW_ROWS = "{\"find\": {\"*\": true}, \"get\": {\"*\": true}, \"count\": {\"*\": true},"
            + " \"create\": {}, \"update\": {\"*\": true}, \"delete\": {\"*\": true}, \"addField\": {\"*\": true}}";

    /**
     * Login of the user setUp creates, taken from TestServer.uniqueEmail so that each test logs in
     * as its own account.
     */
    private String mEmail;
    /**
     * Server objectId of that user, used to read back users/<id> and to build pointers in server
     * queries.
     */
    private String mMe;
    /**
     * File record of the red avatar uploaded in setUp; its "name" is the file the edit test
     * expects the server to report as 404 once a new avatar is saved.
     */
    private JSONObject mOldAvatar;

    /**
     * Uploads the image before creating the user because newUser takes the uploaded file record as
     * the avatar; the first name "Old" is what the bad-input test checks is left unchanged.
     */
    @Before
    public void setUp() throws Exception {
        mEmail = TestServer.uniqueEmail("profile");
        mOldAvatar = TestServer.upload("image.png", AppFixtures.png(Color.RED));
        mMe = SocialFixtures.newUser(mEmail, "Old", mOldAvatar);
    }

    /** Profile tab -> Edit. */
    private NavDetailsActivity openEditProfile() throws Exception {
        // Logs in, opens the profile tab and presses Edit; follow returns the NavDetailsActivity
        // that this click started from main.
        MainActivity main = SocialFixtures.logIn(mEmail);
        TestServer.click(main.findViewById(R.id.tab_profile));
        TestServer.click(main.findViewById(R.id.profile_btn_edit));
        return AppFixtures.follow(main, NavDetailsActivity.class);
    }

    /**
     * Takes id names and texts in pairs, so the argument count must be even:
     * ("profile_et_firstname", "Anna") looks up R.id.profile_et_firstname through getIdentifier
     * and sets "Anna" in that EditText; each name must exist as an id on the screen.
     */
    private static void type(Activity a, String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            int id = a.getResources().getIdentifier(idsAndTexts[i], "id", a.getPackageName());
            ((EditText) a.findViewById(id)).setText(idsAndTexts[i + 1]);
        }
    }

    /**
     * Changes the names, the avatar and the password in one Save, then checks all three on the
     * server.
     */
    @Test
    public void editProfileSavesNamesNewAvatarAndPasswordAndDeletesOldAvatar() throws Exception {
        final NavDetailsActivity edit = openEditProfile();
        type(edit, "profile_et_firstname", "Anna", "profile_et_lastname", "Smith");

        // Change photo -> gallery -> a picked image -> the cropper -> Crop.
        AppFixtures.allowPhotos();
        TestServer.click(edit.findViewById(R.id.profile_btn_edit_image));
        // Runs the gallery and crop steps on the edit screen, so the form holds a new image before
        // Save.
        AppFixtures.pickAndCropPhoto(edit);

        // The current password matches the account, and the new password and its confirmation are
        // equal and eight characters long, so none of the refusals from the bad-input test apply.
        type(edit, "profile_et_current_pwd", "secret1", "profile_et_new_pwd", "newpass1", "profile_et_confirm_pwd", "newpass1");
        TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));
        // The old file name is read here because it is the file the app must delete after the
        // save.
        String old = mOldAvatar.getString("name");
        // Waits both for the screen to finish and for the old file to return 404, so the saved
        // user is read only after the save and the deletion are done.
        AppFixtures.waitFor("the old avatar deleted", () -> edit.isFinishing() && TestServer.fileStatus(old) == 404);
        JSONObject saved = TestServer.get("users/" + mMe);
        assertEquals("Anna Smith", saved.getString("firstName") + " " + saved.getString("lastName"));
        String avatar = saved.getJSONObject("avatar").getString("name");
        // A different name shows that a new file was uploaded instead of the old one being kept,
        // and the 200 below shows that the new file exists.
        assertNotEquals(old, avatar);
        assertEquals(200, TestServer.fileStatus(avatar));
        // Logging out and back in with the new password shows that the server changed the
        // password; the matching objectId shows it is the same account.
        ParseUser.logOut();
        assertEquals(mMe, ParseUser.logIn(mEmail, "newpass1").getObjectId());
        // No entry in the default shared preferences may hold the new password as its value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(edit).getAll().containsValue("newpass1"));
    }

    /**
     * Each case fills four fields and presses Save once, then expects an alert whose message is
     * the string resource named in the fifth column; the screen stays open, so all cases run in
     * turn on the same form.
     */
    @Test
    public void editProfileRefusesBadInput() throws Exception {
        NavDetailsActivity edit = openEditProfile();
        // The current password as an earlier version kept it, in plain, still checks.
        PreferenceManager.getDefaultSharedPreferences(edit).edit().putString("currentPassword", "secret1").commit();
        // From top to bottom: an empty form, a current password with no new one, a wrong current
        // password, two new passwords that differ, and a new password that is too short.
        String[][] cases = {
                // first name, current, new and confirmed password -> the popup's message
                {"", "", "", "", "err_fill_all_edit"},
                {"Anna", "secret1", "", "", "err_fill_all_signup"},
                {"Anna", "wrong11", "newpass1", "newpass1", "err_wrong_pwd"},
                {"Anna", "secret1", "newpass1", "newpass2", "err_diff_new_pwds"},
                {"Anna", "secret1", "short", "short", "err_bad_pwds"},
        };
        for (String[] c : cases) {
            type(edit, "profile_et_firstname", c[0], "profile_et_current_pwd", c[1],
                    "profile_et_new_pwd", c[2], "profile_et_confirm_pwd", c[3]);
            TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));
            // The latest dialog is the alert this click raised, and android.R.id.message is that
            // alert's message view.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The resource name is used as the assertion message, so a failure shows which case
            // broke.
            assertEquals(c[4], edit.getString(edit.getResources().getIdentifier(c[4], "string",
                    edit.getPackageName())), message.getText().toString());
        }
        // Sets a first name 25 characters long and clears the current password; here the refusal
        // is an error on the field, not a popup.
        type(edit, "profile_et_firstname", "A name longer than twenty", "profile_et_current_pwd", "");
        TestServer.click(edit.findViewById(R.id.profile_btn_save_changes));
        assertNotNull(((EditText) edit.findViewById(R.id.profile_et_firstname)).getError());
        // Nothing was saved: the screen is still open and the server still has "Old".
        assertFalse(edit.isFinishing());
        assertEquals("Old", TestServer.get("users/" + mMe).getString("firstName"));
    }

    @Test
    public void muteFromFriendMenuTakesTheirPostsOffMyWall() throws Exception {
        // Bob is made an approved friend, then posts on my wall, so his post appears next to my
        // own.
        String bob = SocialFixtures.newUser("Bob");
        SocialFixtures.relation(mMe, bob, "approved");
        PostFixtures.post(bob, null, mMe, "Spam from Bob");
        PostFixtures.post(mMe, null, null, "My own news");
        MainActivity main = SocialFixtures.logIn(mEmail);
        TestServer.click(main.findViewById(R.id.tab_profile));
        final View wall = main.findViewById(R.id.profile_list_posts);
        // Both rows must appear before the mute, so that Bob's row disappearing later comes from
        // the mute and not from a wall that is still loading.
        AppFixtures.waitFor("my wall", () -> SocialFixtures.row(wall, "Spam from Bob") != null
                && SocialFixtures.row(wall, "My own news") != null);

        // Bob's name on his post -> his profile -> "Friends" -> Mute -> OK.
        TestServer.click(SocialFixtures.row(wall, "Spam from Bob").findViewById(R.id.post_author_name));
        // Pressing the author name on Bob's post opens his profile in a NavDetailsActivity.
        NavDetailsActivity profile = AppFixtures.follow(main, NavDetailsActivity.class);
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        // Clicks the friends button only after it becomes enabled.
        AppFixtures.waitFor("the friend state", () -> friend.isEnabled());
        TestServer.click(friend);
        // The friend menu is a DialogFragment tagged with UnfriendUserDialog's full class name.
        DialogFragment menu = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(UnfriendUserDialog.class.getName());
        TestServer.click(menu.getView().findViewById(R.id.unfriend_options_btn_mute));
        // Confirms the mute by pressing the positive button of the alert that Mute raised.
        TestServer.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppFixtures.waitFor("the mute", () -> "User was muted".equals(ShadowToast.getTextOfLatestToast()));
        // A $relatedTo query for the users in my blockedUsers relation; Bob must be the first one
        // it returns.
        JSONObject blockedByMe = new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", TestServer.pointer("_User", mMe)).put("key", "blockedUsers"));
        assertEquals(bob, TestServer.find("_User", blockedByMe).getJSONObject(0).getString("objectId"));

        // Bob's post leaves my wall while my own post stays on it.
        AppFixtures.waitFor("Bob's post off my wall", () -> SocialFixtures.row(wall, "Spam from Bob") == null);
        assertNotNull(SocialFixtures.row(wall, "My own news"));
        // Opening Bob from a list again (his record refreshed here) keeps him muted.
        final DBManager db = DBManager.getInstance(profile);
        // The local DBManager record for Bob must carry the blocked flag.
        AppFixtures.waitFor("Bob muted here", () -> db.getUserByObjectId(bob) != null && db.getUserByObjectId(bob).isBlocked());
        // getUser with a ParseUser just fetched from the server must still return a blocked
        // record.
        assertTrue(db.getUser(ParseUser.createWithoutData(ParseUser.class, bob).fetch()).isBlocked());
    }

    @Test
    public void reportUserFromProfileMenuSavesReport() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        // Opens Bob's profile as me and waits until the friends button is enabled before using the
        // menu.
        NavDetailsActivity profile = SocialFixtures.openProfile(SocialFixtures.logIn(mEmail), bob);
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        AppFixtures.waitFor("Bob's profile", () -> friend.isEnabled());

        // Fires the report item of the options menu; idling the main looper lets the dialog
        // fragment be added before it is looked up.
        shadowOf(profile).clickMenuItem(R.id.action_report_user);
        ShadowLooper.idleMainLooper();
        // The report dialog is tagged with its simple class name, unlike the friend menu, which
        // uses the full name.
        View report = ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ReportUserDialog.class.getSimpleName())).getView();
        // Sending with no text gives the empty-text toast and sends nothing.
        TestServer.click(report.findViewById(R.id.btn_report_send));
        assertEquals(profile.getString(R.string.err_report_text_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) report.findViewById(R.id.et_report_text)).setText("Spams every guild");
        TestServer.click(report.findViewById(R.id.btn_report_send));
        // The send button is disabled as soon as a report with text is sent.
        assertFalse(report.findViewById(R.id.btn_report_send).isEnabled());
        final String sent = profile.getString(R.string.msg_report_was_sent);
        AppFixtures.waitFor("the report sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        final JSONObject aboutBob = new JSONObject().put("user", TestServer.pointer("_User", bob));
        // Exactly one report about Bob must exist, holding the text and my user as the reporter.
        AppFixtures.waitFor("the report", () -> TestServer.find("ReportedUsers", aboutBob).length() == 1);
        JSONObject saved = TestServer.find("ReportedUsers", aboutBob).getJSONObject(0);
        assertEquals("Spams every guild", saved.getString("review_text"));
        assertEquals(mMe, saved.getJSONObject("reporter").getString("objectId"));

        // A report the server refuses (reports closed to new rows) is not told as sent, and its dialog stays.
        TestServer.rest("PUT", "schemas/ReportedUsers", new JSONObject().put("classLevelPermissions",
                new JSONObject(CLOSED_TO_NEW_ROWS)));
        // Reset so that the wait below only sees a toast from this second send.
        ShadowToast.reset();
        shadowOf(profile).clickMenuItem(R.id.action_report_user);
        ShadowLooper.idleMainLooper();
        final DialogFragment again = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ReportUserDialog.class.getSimpleName());
        ((EditText) again.getView().findViewById(R.id.et_report_text)).setText("Still spamming");
        TestServer.click(again.getView().findViewById(R.id.btn_report_send));
        AppFixtures.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // Any toast other than the sent message counts as the refusal.
        assertNotEquals(sent, ShadowToast.getTextOfLatestToast());
        assertTrue(again.getDialog().isShowing());
        assertTrue(again.getView().findViewById(R.id.btn_report_send).isEnabled());
        // There is still only one report, so the refused one was not stored.
        assertEquals(1, TestServer.find("ReportedUsers", aboutBob).length());
        // Gives create access on ReportedUsers back to everyone, so later tests can store reports.
        TestServer.rest("PUT", "schemas/ReportedUsers", new JSONObject().put("classLevelPermissions",
                new JSONObject(CLOSED_TO_NEW_ROWS.replace("\"create\": {}", "\"create\": {\"*\": true}"))));
    }
}
