/*
 * Robolectric tests that drive the app's account screens against a test server, with TestServer
 * and AppFixtures as helpers. One test checks the forgotten-password dialog's empty-field check
 * and the mail it sends. Another logs out from the drawer and checks the Parse user, the QuickBlox
 * client and chat, the server installation record and the local notifications table. A third bans
 * a signed-in user over REST, delivers the pushed notice and checks that login is refused. Two
 * shared helpers do the sign-in and the log-out checks: startSignedIn returns only after chat is
 * logged in and the installation is linked, and assertBackAtSplash confirms the log-out.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBNotification;
import com.belnovo.guildbook.web.QBClient;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Password reset, log-out from the drawer, and the forced log-out of a banned user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void forgottenPasswordMailsAResetLink() throws Exception {
        String email = TestServer.uniqueEmail("forgot");
        TestServer.createUser(email, "secret1", null);
        // Clears any current Parse user before the splash starts, so the test begins signed out.
        ParseUser.logOut();
        SplashActivity splash = AppFixtures.start(SplashActivity.class, null);
        TestServer.click(splash.findViewById(R.id.login_btn_forgot));
        // The dialog is looked up by the tag it was shown under; if the tag changed this would be
        // null and the next line would fail on getView.
        ForgotPasswordDialog dialog = (ForgotPasswordDialog) splash.getSupportFragmentManager()
                .findFragmentByTag("ForgotPasswordDialog");
        // With the email field still empty, the validation toast appears at once, so no wait is
        // needed before the assertion.
        TestServer.click(dialog.getView().findViewById(R.id.btn_reset));
        assertEquals("Email cannot be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.getView().findViewById(R.id.et_email)).setText(email);
        TestServer.click(dialog.getView().findViewById(R.id.btn_reset));
        // Sending is asynchronous, so the test polls until the latest toast reads "Email was
        // sent".
        TestServer.waitFor("the sent toast", () -> "Email was sent".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one mail must reach the address, and its text must contain the reset request
        // path.
        JSONArray mails = TestServer.mails(email);
        assertEquals(1, mails.length());
        assertTrue(mails.getJSONObject(0).getString("text").contains("request_password_reset"));
    }

    @Test
    public void logOutFromTheDrawerSignsOutEverywhere() throws Exception {
        MainActivity main = startSignedIn(TestServer.uniqueEmail("leaver"));
        // The installation id is read before log-out so the server record can still be found once
        // it is unlinked from the user.
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // One row is put into the local notifications table so the test can show that log-out
        // empties it.
        main.getContentResolver().insert(GuildBook.Notifications.CONTENT_URI,
                new DBNotification(System.currentTimeMillis(), 1, "post_wall", "{}").getDBValues());

        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertBackAtSplash(main);
        assertFalse(QBClient.getInstance().isSignIn());
        assertFalse(QBChatService.getInstance().isLoggedIn());
        JSONObject installation = TestServer.find("_Installation",
                new JSONObject().put("installationId", installationId)).getJSONObject(0);
        // An empty userId on the installation means the device is no longer linked to the account.
        assertEquals("", installation.getString("userId"));
        try (Cursor c = main.getContentResolver().query(GuildBook.Notifications.CONTENT_URI, null, null, null, null)) {
            // Zero rows means log-out cleared the local notifications; try-with-resources closes
            // the cursor either way.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void bannedUserIsForcedOutByPushAndCannotLogInAgain() throws Exception {
        String email = TestServer.uniqueEmail("banned");
        MainActivity main = startSignedIn(email);
        String userId = ParseUser.getCurrentUser().getObjectId();

        // The administrator bans the user and pushes the notice to the user's devices.
        TestServer.rest("PUT", "users/" + userId, new JSONObject().put("banned", true));
        JSONObject alert = new JSONObject().put("user_banned", true).put("userId", userId);
        // The push targets this user's installations that have a non-empty deviceToken, using the
        // "$ne" operator.
        TestServer.rest("POST", "push", new JSONObject()
                .put("where", new JSONObject().put("userId", userId).put("deviceToken", new JSONObject().put("$ne", "")))
                .put("data", new JSONObject().put("alert", alert)));
        // Waits until the server has recorded exactly one push for the user before handing its
        // data to the app.
        TestServer.waitFor("the pushed notice", () -> TestServer.pushes(userId).length() == 1);
        // Hands the pushed data to the app as if the device had received it; the app should
        // respond by logging out.
        AppFixtures.deliverPush(TestServer.pushes(userId).getJSONObject(0).getJSONObject("data"));
        Intent splashIntent = assertBackAtSplash(main);

        // Opens the splash with the intent that log-out started, so login runs on the screen the
        // app itself opened.
        SplashActivity splash = AppFixtures.start(SplashActivity.class, splashIntent);
        ((EditText) splash.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.login_et_password)).setText("secret1");
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        TestServer.waitFor("the ban toast", () -> "This user was banned".equals(ShadowToast.getTextOfLatestToast()));
        // The refused login must leave no current Parse user.
        assertNull(ParseUser.getCurrentUser());
    }

    /** A logged-in user opens the app: the main screen signs in to chat and links the installation. */
    private MainActivity startSignedIn(String email) throws Exception {
        // createUser returns the server id, which the installation query below needs.
        String userId = TestServer.createUser(email, "secret1", null);
        MainActivity main = AppFixtures.startApp(email);
        // The test goes on only once QuickBlox chat reports a login, so later chat assertions
        // start from a signed-in state.
        AppFixtures.waitFor("chat signed in", () -> QBChatService.getInstance().isLoggedIn(),
                "ParseService", "UtilityTasksService");
        // Polls the server until an installation carries this user's id, so log-out can later be
        // checked against a linked record.
        TestServer.waitFor("the installation linked", () ->
                TestServer.find("_Installation", new JSONObject().put("userId", userId)).length() > 0);
        return main;
    }

    /** Utils.logout ran: signed out of Parse, back at the launcher (task cleared); returns its intent. */
    private static Intent assertBackAtSplash(MainActivity main) throws Exception {
        // Finishing the main activity marks that the log-out has run.
        TestServer.waitFor("the log-out", main::isFinishing);
        assertNull(ParseUser.getCurrentUser());
        // Pops started activities in order, skipping any others, until the splash appears.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (SplashActivity.class.getName().equals(i.getComponent().getClassName())) {
                // The splash must be started with FLAG_ACTIVITY_CLEAR_TASK, so no older screen
                // stays behind it.
                assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
                return i;
            }
        }
        // Reached when the queue empties without a splash start.
        throw new AssertionError("SplashActivity was not started");
    }
}
