/*
 * Robolectric tests that drive the app's friendship screens and then check the results on the test
 * server. Each test creates other users and their Relations rows through fixtures, logs in as the
 * user made in setUp, clicks through the UI, and reads back the Relations class and the pushes
 * sent to the other user. setUp runs before every test and sets the email and id of the logged-in
 * user, so any fixture call that names mMe depends on it. Two helpers hold the checks the tests
 * repeat: the server's rows for a pair of users, and the friend button reaching a given label.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.BuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Another user's profile, friend requests, unfriending, my friends list.
 * The other users act through REST, in the shape the app saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FriendsTest {

    private String mEmail;
    /**
     * Server id of the logged-in user, as returned by SocialFixtures.newUser. The Relations
     * queries use it as the user1 or user2 pointer, and the pushes are expected to carry it as
     * userId.
     */
    private String mMe;
    /**
     * Main screen after logging in. Each test assigns it itself, because setUp only creates the
     * user.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mEmail = TestServer.uniqueEmail("me");
        mMe = SocialFixtures.newUser(mEmail, "Me", null);
    }

    /**
     * Queries Relations for rows whose user1 and user2 pointers match the given users in that
     * order. Direction matters: a friendship created as relation(bob, mMe) is found only by
     * relations(bob, mMe). Tests call getJSONObject(0) on the result, which throws a JSONException
     * on an empty array and fails the test.
     */
    private static JSONArray relations(String user1, String user2) throws Exception {
        return TestServer.find("Relations", new JSONObject().put("user1", TestServer.pointer("_User", user1))
                .put("user2", TestServer.pointer("_User", user2)));
    }

    /** Waits until the friend button of the screen shows the label. */
    private static Button awaitFriendButton(final Activity screen, final int label) throws Exception {
        // The condition needs the button to be present, enabled and showing the label. A button
        // that still shows the old text, or is disabled mid-request, keeps the wait going. The
        // label string also serves as the wait's description.
        AppFixtures.waitFor(screen.getString(label), () -> {
            Button friend = screen.findViewById(R.id.profile_btn_friends);
            return friend != null && friend.isEnabled() && friend.getText().toString().equals(screen.getString(label));
        });
        // Looked up again here because the lambda only returns a boolean and cannot hand the
        // button back.
        return screen.findViewById(R.id.profile_btn_friends);
    }

    @Test
    public void otherProfileShowsWallAndSendsFriendRequest() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        TestServer.installation(bob);
        PostFixtures.post(bob, null, null, "Hello from Bob");
        mMain = SocialFixtures.logIn(mEmail);

        final NavDetailsActivity profile = SocialFixtures.openProfile(mMain, bob);
        Button friend = awaitFriendButton(profile, R.string.add_friend);
        // The wall list fills separately from the button, so it has its own wait.
        AppFixtures.waitFor("Bob's wall", () -> AppFixtures.find(profile.findViewById(R.id.profile_list_posts),
                "Hello from Bob") != null);
        // The header shows "Bob Tester" for a user created as "Bob". The other tests look up rows
        // by the same full form.
        assertNotNull(AppFixtures.find(profile.getWindow().getDecorView(), "Bob Tester"));

        // The first click sends the request. The label changing to request_was_sent marks the save
        // as done, so the server checks come after it.
        TestServer.click(friend);
        awaitFriendButton(profile, R.string.request_was_sent);
        JSONObject request = relations(mMe, bob).getJSONObject(0);
        // Type and status are joined into one string, so a mismatch reports both fields at once.
        assertEquals("friend waiting", request.getString("type") + " " + request.getString("status"));
        JSONObject push = SocialFixtures.alert(bob, 0);
        assertEquals("friend_request_waiting " + mMe, push.getString("type") + " " + push.getString("userId"));

        // A second click on the same button must not create another row. It only shows a toast,
        // and the count stays at 1.
        TestServer.click(friend);
        assertEquals(profile.getString(R.string.friend_request_was_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, relations(mMe, bob).length());
    }

    @Test
    public void friendRequestsAcceptedAndRejectedFromNotifications() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        String carl = SocialFixtures.newUser("Carl");
        TestServer.installation(bob);
        mMain = SocialFixtures.logIn(mEmail);
        // Waited for before the relations are created. deliverPushes(mMe, 2) then hands me the two
        // pushes those waiting relations produce.
        SocialFixtures.awaitInstallation(mMe);
        SocialFixtures.relation(bob, mMe, "waiting");
        SocialFixtures.relation(carl, mMe, "waiting");
        AppFixtures.deliverPushes(mMe, 2);

        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        final View list = mMain.findViewById(R.id.notificationsList);
        // Only Carl's row is waited for. Bob's row is looked up right after without a wait of its
        // own.
        AppFixtures.waitFor("the requests", () -> SocialFixtures.row(list, "Carl Tester") != null);
        // btnY on Bob's row accepts the request. The row's text then becomes the accepted message.
        TestServer.click(SocialFixtures.row(list, "Bob Tester").findViewById(R.id.btnY));
        AppFixtures.waitFor("the accepted request", () -> AppFixtures.find(list,
                "You accepted Bob Tester's friend request") != null);
        // The row keeps Bob as user1, as it was created, and only its status becomes approved.
        // Bob's first alert is a friend_request_approved naming me.
        assertEquals("approved", relations(bob, mMe).getJSONObject(0).getString("status"));
        JSONObject push = SocialFixtures.alert(bob, 0);
        assertEquals("friend_request_approved " + mMe, push.getString("type") + " " + push.getString("userId"));

        // btnN rejects. Carl's row is kept with status cancelled rather than deleted, since
        // getJSONObject(0) still finds it.
        TestServer.click(SocialFixtures.row(list, "Carl Tester").findViewById(R.id.btnN));
        AppFixtures.waitFor("the rejected request", () -> AppFixtures.find(list,
                "You rejected Carl Tester's friend request") != null);
        assertEquals("cancelled", relations(carl, mMe).getJSONObject(0).getString("status"));
    }

    @Test
    public void unfriendFromProfileAndFromBuildScreen() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        // An approved friendship from me to Bob, plus a build of Bob's, so his profile has a game
        // to open in the second half.
        SocialFixtures.relation(mMe, bob, "approved");
        BuildFixtures.createBuild(bob, "Chess", "Opening", null);
        mMain = SocialFixtures.logIn(mEmail);

        // Profile -> "Friends" -> UnfriendUserDialog -> Unfriend.
        NavDetailsActivity profile = SocialFixtures.openProfile(mMain, bob);
        // With a friendship the button reads friends. Clicking it shows a support-library
        // DialogFragment, which is found by the tag of UnfriendUserDialog's class name.
        TestServer.click(awaitFriendButton(profile, R.string.friends));
        TestServer.click(((android.support.v4.app.DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(UnfriendUserDialog.class.getName())).getView()
                .findViewById(R.id.unfriend_options_btn_unfriend));
        // The button goes back to add_friend, and the row is deleted, not just changed.
        awaitFriendButton(profile, R.string.add_friend);
        assertEquals(0, relations(mMe, bob).length());

        // Friends again: Builds -> the game -> the build -> "Friends" -> UnfriendUserDialogNew -> Unfriend.
        SocialFixtures.relation(bob, mMe, "approved");
        // The friendship was just made again with Bob as user1, which is why the final check
        // queries relations(bob, mMe).
        TestServer.click(profile.findViewById(R.id.profile_btn_builds));
        final View games = profile.findViewById(R.id.profile_list_games);
        AppFixtures.waitFor("Bob's games", () -> SocialFixtures.row(games, "Chess") != null);
        TestServer.click(SocialFixtures.row(games, "Chess"));
        final View builds = profile.findViewById(R.id.my_builds_list);
        // Build rows read "name (game)": here "Opening (Chess)", from createBuild(bob, "Chess",
        // "Opening", null).
        AppFixtures.waitFor("Bob's builds", () -> SocialFixtures.row(builds, "Opening (Chess)") != null);
        TestServer.click(SocialFixtures.row(builds, "Opening (Chess)"));
        // The build opens in a VideoActivity started from the profile screen.
        VideoActivity build = AppFixtures.follow(profile, VideoActivity.class);
        TestServer.click(awaitFriendButton(build, R.string.friends));
        // This screen uses the framework DialogFragment and getFragmentManager, not the support
        // versions of the profile path. Its dialog is tagged with UnfriendUserDialogNew's class
        // name.
        TestServer.click(((android.app.DialogFragment) build.getFragmentManager()
                .findFragmentByTag(UnfriendUserDialogNew.class.getName())).getView()
                .findViewById(R.id.unfriend_options_btn_unfriend));
        awaitFriendButton(build, R.string.add_friend);
        assertEquals(0, relations(bob, mMe).length());
    }

    @Test
    public void friendsListShowsFriendsAndSearchesThem() throws Exception {
        String bob = SocialFixtures.newUser("Bob");
        String carl = SocialFixtures.newUser("Carl");
        String dan = SocialFixtures.newUser("Dan");
        // Bob and Dan are approved with me as user1, Carl with me as user2, and Eve only has a
        // waiting request. This covers both directions and a pending case.
        SocialFixtures.relation(mMe, bob, "approved");
        SocialFixtures.relation(carl, mMe, "approved");
        SocialFixtures.relation(mMe, dan, "approved");
        SocialFixtures.relation(SocialFixtures.newUser("Eve"), mMe, "waiting");
        // Dan goes into my blockedUsers, so he is an approved friend who must still not be listed.
        TestServer.rest("PUT", "users/" + mMe, new JSONObject().put("blockedUsers", TestServer.addUsers(dan)));
        mMain = SocialFixtures.logIn(mEmail);

        TestServer.click(mMain.findViewById(R.id.tab_profile));
        TestServer.click(mMain.findViewById(R.id.profile_btn_friends));
        NavDetailsActivity friends = AppFixtures.follow(mMain, NavDetailsActivity.class);
        final View list = friends.findViewById(R.id.friends_list);
        AppFixtures.waitFor("the friends", () -> SocialFixtures.row(list, "Carl Tester") != null);
        assertNotNull(SocialFixtures.row(list, "Bob Tester"));
        assertNull(SocialFixtures.row(list, "Dan Tester")); // muted
        assertNull(SocialFixtures.row(list, "Eve Tester")); // only asked
        // A count of 2 means Bob and Carl. Dan, who is blocked, and Eve, who is only pending, are
        // left out.
        assertEquals(friends.getString(R.string.members_template, 2),
                ((TextView) friends.findViewById(R.id.friends_count)).getText().toString());

        ((EditText) friends.findViewById(R.id.friends_et_search)).setText("car");
        // Searching "car" should leave only Carl. The wait ends once Bob's row has gone from the
        // list.
        TestServer.click(friends.findViewById(R.id.friends_btn_search));
        AppFixtures.waitFor("the search", () -> SocialFixtures.row(list, "Bob Tester") == null);
        // Tapping Carl shows his profile in the same activity. His friend button reading friends
        // confirms it is a friend's profile.
        TestServer.click(SocialFixtures.row(list, "Carl Tester"));
        awaitFriendButton(friends, R.string.friends);
        assertNotNull(AppFixtures.find(friends.getWindow().getDecorView(), "Carl Tester"));
    }
}
