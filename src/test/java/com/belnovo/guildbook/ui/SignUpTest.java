/*
 * Robolectric tests that walk through the SplashActivity sign-up screens against a test server.
 * startSignUp logs out and opens the first screen, and stepsOneAndTwo fills the first two screens
 * and waits for ChooseGuildFragment. From there each test joins a guild, skips the guild step, or
 * creates a guild. waitForMainActivity checks that sign-up ended by starting MainActivity. The ids
 * of guilds made here go into guilds so that dropGuilds deletes them after each test, and their
 * names carry System.nanoTime() so that searches find only this run's guild.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.TestServer;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Sign up with e-mail through the three sign-up screens, joining a guild, none, or a new one. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** Guilds this test made: dropped afterwards, as the app lists only the first 100 guilds the server returns. */
    private final List<String> guilds = new ArrayList<>();

    /**
     * Runs after each test, deleting each listed guild through the REST API by its objectId.
     */
    @After
    public void dropGuilds() throws Exception {
        for (String id : guilds) {
            TestServer.rest("DELETE", "classes/Guild/" + id, null);
        }
    }

    @Test
    public void signUpJoinsAnExistingGuildAndRefusesATakenEmail() throws Exception {
        String leaderEmail = TestServer.uniqueEmail("leader");
        // The leader gets an installation, so that the push sent to them about the join request
        // can be looked up at the end.
        String leaderId = TestServer.createUser(leaderEmail, "secret1", null);
        TestServer.installation(leaderId);
        // The nanoTime suffix makes the search word unique, so the search below expects exactly
        // one match.
        String word = "joinable" + System.nanoTime();
        String guildId = GuildFixtures.createGuild("Guild " + word, "Chess", 2, leaderId);
        guilds.add(guildId);

        SplashActivity splash = startSignUp();
        // The leader's e-mail is already registered, so Next must give the taken-e-mail popup and
        // the first screen must stay.
        fillStepOne(splash, leaderEmail);
        TestServer.waitFor("the taken e-mail popup", () ->
                splash.getString(R.string.err_email_already_registered).equals(AppFixtures.popupText()));
        assertTrue(shown(splash) instanceof SignUp1Fragment);

        String email = TestServer.uniqueEmail("joiner");
        // A second, unused e-mail goes through the first two screens to the guild search.
        stepsOneAndTwo(splash, email);
        ((EditText) splash.findViewById(R.id.choose_guild_et_search)).setText(word);
        TestServer.click(splash.findViewById(R.id.choose_guild_btn_search));
        AppFixtures.runServices("QBService", "UtilityTasksService", "CallServiceNew");
        ListView list = splash.findViewById(R.id.choose_guild_lv_guilds);
        TestServer.waitFor("the guild found", () -> list.getAdapter().getCount() == 1);
        // populateItems lays out the list rows, so that getChildAt(0) returns the found guild's
        // row to click.
        shadowOf(list).populateItems();
        TestServer.click(list.getChildAt(0));
        shadowOf(splash).clickMenuItem(R.id.action_submit);

        waitForMainActivity(splash);
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // The photo cropped on the second screen was stored as the new user's avatar.
        assertTrue(TestServer.get("users/" + userId).has("avatar"));
        // The new user ends up in the guild's users relation, and the leader gets a push whose
        // data carries the new user's id.
        TestServer.waitFor("membership", () -> GuildFixtures.relationIds(guildId, "users").contains(userId));
        TestServer.waitFor("the leader's chat_join_request push", () ->
                TestServer.pushes(leaderId).toString().contains("\"userId\":\"" + userId + "\""));
    }

    @Test
    public void signUpSkippingTheGuildStep() throws Exception {
        SplashActivity splash = startSignUp();
        stepsOneAndTwo(splash, TestServer.uniqueEmail("skipper"));
        shadowOf(splash).clickMenuItem(R.id.action_skip);
        // The skip action ends sign-up without a guild.
        waitForMainActivity(splash);
        JSONObject user = TestServer.get("users/" + ParseUser.getCurrentUser().getObjectId());
        // The first screen's values reach the server: the first name Ann and the age 29 that
        // spinner position 12 stands for; isPublic is true although none of these screens set it.
        assertEquals("Ann", user.getString("firstName"));
        assertEquals(29, user.getInt("age"));
        assertTrue(user.getBoolean("isPublic"));
    }

    @Test
    public void signUpCreatingAGuild() throws Exception {
        // A guild with this name is made first, so the create form can be refused for a name that
        // is already taken.
        String takenName = "Taken " + System.nanoTime();
        guilds.add(GuildFixtures.createGuild(takenName, "Chess", 2, TestServer.createUser(TestServer.uniqueEmail("owner"), "secret1", null)));
        SplashActivity splash = startSignUp();
        stepsOneAndTwo(splash, TestServer.uniqueEmail("founder"));
        TestServer.click(splash.findViewById(R.id.choose_guild_btn_create_guild));
        // The create button replaces the guild list with CreateGuildFragment inside the same
        // activity.
        assertTrue(shown(splash) instanceof CreateGuildFragment);

        TestServer.click(splash.findViewById(R.id.create_guild_fab_edit));
        AppFixtures.pickAndCropPhoto(splash);
        ((EditText) splash.findViewById(R.id.create_guild_et_name)).setText(takenName);
        ((EditText) splash.findViewById(R.id.create_guild_et_game_title)).setText("Chess");
        ((EditText) splash.findViewById(R.id.create_guild_et_platform)).setText("PC");
        ((Spinner) splash.findViewById(R.id.create_guild_access)).setSelection(3);
        shadowOf(splash).clickMenuItem(R.id.action_submit);
        // A taken name gets the popup whose text is err_wrong_game_title, and sign-up stays on
        // this form.
        TestServer.waitFor("the taken guild name popup", () ->
                splash.getString(R.string.err_wrong_game_title).equals(AppFixtures.popupText()));

        // A fresh name is accepted and sign-up finishes.
        String name = "Founded " + System.nanoTime();
        ((EditText) splash.findViewById(R.id.create_guild_et_name)).setText(name);
        shadowOf(splash).clickMenuItem(R.id.action_submit);
        waitForMainActivity(splash);
        String userId = ParseUser.getCurrentUser().getObjectId();
        // The guild is looked up by its name in lower case, and a match shows that the name is
        // stored in lower case.
        JSONObject guild = TestServer.find("Guild", new JSONObject().put("name", name.toLowerCase())).getJSONObject(0);
        guilds.add(guild.getString("objectId"));
        // Access 3 matches spinner position 3, and profile_image holds the cropped photo.
        assertEquals(3, guild.getInt("access"));
        assertTrue(guild.has("profile_image"));
        // The founder must appear in both the leaders and the users relations of the new guild.
        TestServer.waitFor("the founder as leader", () ->
                GuildFixtures.relationIds(guild.getString("objectId"), "leaders").contains(userId));
        assertTrue(GuildFixtures.relationIds(guild.getString("objectId"), "users").contains(userId));
    }

    private static SplashActivity startSignUp() throws Exception {
        // Logs out first so that no session from an earlier test carries over, and allows photos
        // before any photo step.
        ParseUser.logOut();
        AppFixtures.allowPhotos();
        SplashActivity splash = AppFixtures.start(SplashActivity.class, null);
        TestServer.click(splash.findViewById(R.id.login_btn_signup));
        return splash;
    }

    /** Fills the first screen (age 29, the first gender) and presses Next. */
    private static void fillStepOne(SplashActivity splash, String email) {
        ((EditText) splash.findViewById(R.id.signup_et_firstname)).setText("Ann");
        ((EditText) splash.findViewById(R.id.signup_et_lastname)).setText("Smith");
        ((EditText) splash.findViewById(R.id.signup_et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.signup_et_pwd1)).setText("secret1");
        ((EditText) splash.findViewById(R.id.signup_et_pwd2)).setText("secret1");
        ((Spinner) splash.findViewById(R.id.signup_age)).setSelection(12);
        ((Spinner) splash.findViewById(R.id.signup_gender)).setSelection(1);
        TestServer.click(splash.findViewById(R.id.signup_btn_next));
    }

    /** The first two sign-up screens, with a free e-mail and a cropped photo, up to ChooseGuildFragment. */
    static void stepsOneAndTwo(SplashActivity splash, String email) throws Exception {
        fillStepOne(splash, email);
        // The photo upload button is on the second screen, so the test waits for SignUp2Fragment
        // before clicking it.
        TestServer.waitFor("SignUp2Fragment", () -> shown(splash) instanceof SignUp2Fragment);
        TestServer.click(splash.findViewById(R.id.signup2_image_upload_btn));
        AppFixtures.pickAndCropPhoto(splash);
        TestServer.click(splash.findViewById(R.id.signup_btn_next));
        TestServer.waitFor("ChooseGuildFragment", () -> shown(splash) instanceof ChooseGuildFragment);
    }

    static Fragment shown(SplashActivity splash) {
        // Returns whichever fragment fills fragment_container, which is how the tests tell the
        // sign-up step.
        return splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void waitForMainActivity(SplashActivity splash) throws Exception {
        // Once the splash finishes, every intent it started is taken off the queue and joined into
        // one string, which also serves as the failure message listing what was started instead.
        TestServer.waitFor("MainActivity", splash::isFinishing);
        String started = "";
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            started += i.getComponent() + " ";
        }
        assertTrue(started, started.contains(MainActivity.class.getName()));
    }
}
