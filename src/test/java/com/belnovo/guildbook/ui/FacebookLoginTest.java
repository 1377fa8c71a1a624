/*
 * Drives Facebook login from the launcher screen to the main screen. logInWithFacebook clicks the
 * button, reads the login request the SDK put in the started intent, and answers it with an
 * activity result that carries a built access token. FacebookGraph replaces
 * GraphRequest.executeAsync, so the app's /me request gets a fixed profile for that token's user,
 * and the sign-up form is filled from it. One test signs up a new Facebook user through the
 * sign-up steps and checks the saved user. The other logs in a user already on the server, then
 * refuses that user once flagged as banned.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.TestServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;

/**
 * Log in with Facebook. Facebook's servers are not rebuilt: the test answers as
 * its login screen does (the activity result the SDK reads) and as its Graph API does for /me
 * (FacebookGraph); the Parse server's facebook auth stand-in accepts the token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookLoginTest.FacebookGraph.class)
public class FacebookLoginTest {

    @Test
    public void newFacebookUserCompletesTheProfile() throws Exception {
        // A fresh Facebook id, so no server user has it yet and the app takes the sign-up path.
        String facebookId = "fb" + System.nanoTime();
        SplashActivity splash = logInWithFacebook(facebookId);
        TestServer.waitFor("SignUp1Fragment", () -> SignUpTest.shown(splash) instanceof SignUp1Fragment);
        EditText firstName = splash.findViewById(R.id.signup_et_firstname);
        // The first name comes from FacebookGraph's /me answer, whose callback runs later on the
        // main looper, so the test waits for it.
        TestServer.waitFor("the name from Facebook", () -> "Fiona".equals(firstName.getText().toString()));
        // Spinner position 2 is how the answer's gender shows, and the email field is hidden for
        // this sign-up.
        assertEquals(2, ((Spinner) splash.findViewById(R.id.signup_gender)).getSelectedItemPosition());
        assertEquals(View.GONE, splash.findViewById(R.id.signup_wrapper_email).getVisibility());

        ((Spinner) splash.findViewById(R.id.signup_age)).setSelection(5);
        TestServer.click(splash.findViewById(R.id.signup_btn_next));
        TestServer.waitFor("SignUp2Fragment", () -> SignUpTest.shown(splash) instanceof SignUp2Fragment);
        TestServer.click(splash.findViewById(R.id.signup2_image_upload_btn));
        AppFixtures.pickAndCropPhoto(splash);
        TestServer.click(splash.findViewById(R.id.signup_btn_next));
        TestServer.waitFor("ChooseGuildFragment", () -> SignUpTest.shown(splash) instanceof ChooseGuildFragment);
        shadowOf(splash).clickMenuItem(R.id.action_skip);

        SignUpTest.waitForMainActivity(splash);
        // The saved user is read back from the server. Its Facebook auth data holds the id, and it
        // has an avatar after the photo step.
        JSONObject user = TestServer.get("users/" + ParseUser.getCurrentUser().getObjectId());
        assertEquals(facebookId, user.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        assertEquals("Fiona", user.getString("firstName"));
        assertEquals(22, user.getInt("age"));
        assertFalse(user.getBoolean("isPublic"));
        assertTrue(user.has("avatar"));
    }

    @Test
    public void knownFacebookUserReachesMainScreenUnlessBanned() throws Exception {
        String facebookId = "fb" + System.nanoTime();
        JSONObject authData = new JSONObject().put("facebook",
                new JSONObject().put("id", facebookId).put("access_token", "token-" + facebookId));
        // The known user is created over REST with the same auth data the login will present,
        // token string included, so the login must find this account instead of signing up.
        String userId = new JSONObject(TestServer.rest("POST", "users", new JSONObject()
                .put("authData", authData).put("firstName", "Known"))).getString("objectId");

        SplashActivity splash = logInWithFacebook(facebookId);
        SignUpTest.waitForMainActivity(splash);
        // The login lands on this account, not on a new one.
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        ParseUser.logOut();

        // With banned set, the same login shows a toast, leaves no current user and keeps the
        // launcher screen open.
        TestServer.rest("PUT", "users/" + userId, new JSONObject().put("banned", true));
        SplashActivity again = logInWithFacebook(facebookId);
        TestServer.waitFor("the ban toast", () -> "This user was banned".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(again.isFinishing());
    }

    /** From the launcher, "Log in with Facebook"; Facebook's login screen answers with a token. */
    private static SplashActivity logInWithFacebook(String facebookId) throws Exception {
        // Logging out first keeps an earlier test's session from carrying over.
        ParseUser.logOut();
        AppFixtures.allowPhotos();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.click(splash.findViewById(R.id.login_btn_facebook));
        ShadowActivity shadow = shadowOf(splash);
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The SDK's login request travels in the intent under this bundle key, and the result must
        // be built from that same request.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token belongs to the given Facebook id, carries the public_profile permission and
        // expires an hour (3600000 ms) from now. Its token string matches the one the known-user
        // test stores.
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000), new Date());
        // LoginClient.Result.createTokenResult is not public, so it is called through reflection
        // to build the result object the SDK reads back.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Handing that object to the launcher as an OK activity result completes the SDK's login
        // flow there.
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        return splash;
    }

    /** Facebook's Graph API answering /me for the logged-in account; other requests get no answer. */
    @Implements(GraphRequest.class)
    public static class FacebookGraph {

        /**
         * The GraphRequest whose executeAsync this shadow replaces.
         */
        @RealObject
        private GraphRequest request;

        @Implementation
        public GraphRequestAsyncTask executeAsync() throws Exception {
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Only a /me request with a callback, made while a token is current, gets an answer.
            // Any other request is dropped without calling its callback, and null is returned in
            // place of a task.
            if ("me".equals(request.getGraphPath()) && request.getCallback() != null && token != null) {
                // The profile's id is the current token's user id, so it matches the Facebook id
                // being logged in.
                JSONObject me = new JSONObject().put("id", token.getUserId())
                        .put("name", "Fiona Bell").put("first_name", "Fiona").put("last_name", "Bell")
                        .put("gender", "female");
                // GraphResponse's constructor is not public, so it is reached through reflection
                // and given no connection.
                Constructor<GraphResponse> answer = GraphResponse.class.getDeclaredConstructor(
                        GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
                answer.setAccessible(true);
                GraphResponse response = answer.newInstance(request, null, me.toString(), me);
                // The callback is posted to the main looper instead of run here, so it comes after
                // executeAsync returns, as an asynchronous answer would.
                new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
            }
            return null;
        }
    }
}
