/*
 * Starts the splash screen logged out and tries three logins: an empty form fails at once with the
 * no-email toast, so no wait is needed, while a wrong password needs a server round trip and is
 * waited for. The right password ends with the splash finishing and the current user's username
 * equal to the e-mail. The user is created first with a unique e-mail, and logOut ensures the
 * splash shows its form rather than moving on.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.TestServer;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in with e-mail and password from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInReachesMainScreenAndRefusesBadInput() throws Exception {
        String email = TestServer.uniqueEmail("login");
        TestServer.createUser(email, "secret1", null);
        ParseUser.logOut();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText etEmail = splash.findViewById(R.id.login_et_email);
        EditText etPassword = splash.findViewById(R.id.login_et_password);

        TestServer.click(splash.findViewById(R.id.login_btn_login));
        assertEquals(splash.getString(R.string.err_no_email), ShadowToast.getTextOfLatestToast());

        etEmail.setText(email);
        etPassword.setText("wrong");
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        TestServer.waitFor("the wrong-password toast", () ->
                splash.getString(R.string.err_wrong_user).equals(ShadowToast.getTextOfLatestToast()));

        etPassword.setText("secret1");
        TestServer.click(splash.findViewById(R.id.login_btn_login));
        // Either a started activity or a finishing splash ends the wait; the assert after it then
        // requires the finish.
        TestServer.waitFor("MainActivity", () -> shadowOf(splash).getNextStartedActivity() != null
                || splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }
}
