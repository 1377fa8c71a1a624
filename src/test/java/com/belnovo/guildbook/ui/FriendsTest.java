package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SocialFixtures;
import com.belnovo.guildbook.TestServer;
import com.quickblox.core.server.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 9, jobs 2, 3 and 5: another user's profile, friend requests and unfriending, my friends
 * list. The other users act through REST, in the shape the app saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SocialFixtures.App.class, qualifiers = "w400dp-h2000dp")
public class FriendsTest {

    private String mEmail;
    private String mMe;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        mEmail = TestServer.uniqueEmail("me");
        mMe = SocialFixtures.newUser(mEmail, "Me", null);
    }

    @After
    public void tearDown() {
        SocialFixtures.tearDown();
    }

    /** The profile screen as a notification or a list opens it: NavDetailsActivity with the user's id. */
    private NavDetailsActivity openProfile(String userId) {
        Intent intent = new Intent(mMain, NavDetailsActivity.class)
                .putExtra("fragmentName", ProfileViewOtherFragment.class.getName()).putExtra("objectId", userId);
        return SocialFixtures.start(NavDetailsActivity.class, intent);
    }

    private static JSONArray relations(String user1, String user2) throws Exception {
        String where = new JSONObject().put("user1", SocialFixtures.pointer("_User", user1))
                .put("user2", SocialFixtures.pointer("_User", user2)).toString();
        return new JSONObject(TestServer.rest("GET", "classes/Relations?where="
                + java.net.URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    @Test
    public void otherProfileShowsWallAndSendsFriendRequest() throws Exception {
        String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", java.util.UUID.randomUUID().toString()).put("userId", bob));
        TestServer.rest("POST", "classes/Post", new JSONObject().put("author", SocialFixtures.pointer("_User", bob))
                .put("messageText", "Hello from Bob"));
        mMain = SocialFixtures.logIn(mEmail, "secret1");

        final NavDetailsActivity profile = openProfile(bob);
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("the relation state", () -> friend.isEnabled());
        assertEquals(profile.getString(R.string.add_friend), friend.getText().toString());
        SocialFixtures.await("Bob's wall", () -> SocialFixtures.find(profile.getWindow().getDecorView(), "Hello from Bob") != null);
        assertNotNull(SocialFixtures.find(profile.getWindow().getDecorView(), "Bob Tester"));

        TestServer.click(friend);
        SocialFixtures.await("the request", () -> friend.getText().toString().equals(profile.getString(R.string.request_was_sent)));
        JSONObject request = relations(mMe, bob).getJSONObject(0);
        assertEquals("waiting", request.getString("status"));
        assertEquals("friend", request.getString("type"));
        JSONObject push = TestServer.pushes(bob).getJSONObject(0).getJSONObject("data").getJSONObject("alert");
        assertEquals("friend_request_waiting", push.getString("type"));
        assertEquals(mMe, push.getString("userId"));

        TestServer.click(friend);
        assertEquals(profile.getString(R.string.friend_request_was_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, relations(mMe, bob).length());
    }

    @Test
    public void friendRequestsAcceptedAndRejectedFromNotifications() throws Exception {
        String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        String carl = SocialFixtures.newUser(TestServer.uniqueEmail("carl"), "Carl", null);
        TestServer.rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", java.util.UUID.randomUUID().toString()).put("userId", bob));
        mMain = SocialFixtures.logIn(mEmail, "secret1");
        SocialFixtures.awaitInstallation(mMe);
        SocialFixtures.relation(bob, mMe, "waiting");
        SocialFixtures.relation(carl, mMe, "waiting");
        SocialFixtures.deliverPushes(mMe, 0, 2);

        TestServer.click(mMain.findViewById(R.id.tab_notifications));
        final View list = mMain.findViewById(R.id.notificationsList);
        SocialFixtures.await("the requests", () -> SocialFixtures.row(list, "Carl Tester") != null);
        TestServer.click(SocialFixtures.row(list, "Bob Tester").findViewById(R.id.btnY));
        SocialFixtures.await("the accepted request", () -> SocialFixtures.find(list, "You accepted Bob Tester's friend request") != null);
        assertEquals("approved", relations(bob, mMe).getJSONObject(0).getString("status"));
        JSONObject push = TestServer.pushes(bob).getJSONObject(0).getJSONObject("data").getJSONObject("alert");
        assertEquals("friend_request_approved", push.getString("type"));
        assertEquals(mMe, push.getString("userId"));

        TestServer.click(SocialFixtures.row(list, "Carl Tester").findViewById(R.id.btnN));
        SocialFixtures.await("the rejected request", () -> SocialFixtures.find(list, "You rejected Carl Tester's friend request") != null);
        assertEquals("cancelled", relations(carl, mMe).getJSONObject(0).getString("status"));
    }

    @Test
    public void unfriendFromProfileAndFromBuildScreen() throws Exception {
        String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        SocialFixtures.relation(mMe, bob, "approved");
        TestServer.rest("POST", "classes/Build", new JSONObject().put("user", SocialFixtures.pointer("_User", bob))
                .put("game", "Chess").put("content", "{\"name\":\"Opening\",\"gear\":[],\"skills\":[],\"stats\":[]}"));
        mMain = SocialFixtures.logIn(mEmail, "secret1");

        // Profile -> "Friends" -> UnfriendUserDialog -> Unfriend.
        final NavDetailsActivity profile = openProfile(bob);
        final Button friend = profile.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("the friend state", () -> friend.isEnabled());
        assertEquals(profile.getString(R.string.friends), friend.getText().toString());
        TestServer.click(friend);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) profile
                .getSupportFragmentManager().findFragmentByTag(UnfriendUserDialog.class.getName());
        TestServer.click(dialog.getView().findViewById(R.id.unfriend_options_btn_unfriend));
        SocialFixtures.await("the unfriending", () -> friend.getText().toString().equals(profile.getString(R.string.add_friend)));
        assertEquals(0, relations(mMe, bob).length());

        // Befriended again: profile -> Builds -> the game -> the build -> "Friends" -> UnfriendUserDialogNew.
        SocialFixtures.relation(bob, mMe, "approved");
        TestServer.click(profile.findViewById(R.id.profile_btn_builds));
        final View games = profile.findViewById(R.id.profile_list_games);
        SocialFixtures.await("Bob's games", () -> SocialFixtures.row(games, "Chess") != null);
        TestServer.click(SocialFixtures.row(games, "Chess"));
        final View builds = profile.findViewById(R.id.my_builds_list);
        SocialFixtures.await("Bob's builds", () -> SocialFixtures.row(builds, "Opening (Chess)") != null);
        TestServer.click(SocialFixtures.row(builds, "Opening (Chess)"));
        final com.belnovo.guildbook.VideoActivity build = SocialFixtures.follow(profile, com.belnovo.guildbook.VideoActivity.class);
        final Button buildFriend = build.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("the friend state", () -> buildFriend.getText().toString().equals(build.getString(R.string.friends)));
        TestServer.click(buildFriend);
        android.app.DialogFragment dialogNew = (android.app.DialogFragment) build.getFragmentManager()
                .findFragmentByTag(UnfriendUserDialogNew.class.getName());
        TestServer.click(dialogNew.getView().findViewById(R.id.unfriend_options_btn_unfriend));
        SocialFixtures.await("the unfriending", () -> buildFriend.getText().toString().equals(build.getString(R.string.add_friend)));
        assertEquals(0, relations(bob, mMe).length());
    }

    @Test
    public void friendsListShowsFriendsAndSearchesThem() throws Exception {
        String bob = SocialFixtures.newUser(TestServer.uniqueEmail("bob"), "Bob", null);
        String carl = SocialFixtures.newUser(TestServer.uniqueEmail("carl"), "Carl", null);
        String dan = SocialFixtures.newUser(TestServer.uniqueEmail("dan"), "Dan", null);
        String eve = SocialFixtures.newUser(TestServer.uniqueEmail("eve"), "Eve", null);
        SocialFixtures.relation(mMe, bob, "approved");
        SocialFixtures.relation(carl, mMe, "approved");
        SocialFixtures.relation(mMe, dan, "approved");
        SocialFixtures.relation(eve, mMe, "waiting");
        TestServer.rest("PUT", "users/" + mMe, new JSONObject().put("blockedUsers", new JSONObject()
                .put("__op", "AddRelation").put("objects", new JSONArray().put(SocialFixtures.pointer("_User", dan)))));
        mMain = SocialFixtures.logIn(mEmail, "secret1");

        TestServer.click(mMain.findViewById(R.id.tab_profile));
        TestServer.click(mMain.findViewById(R.id.profile_btn_friends));
        final NavDetailsActivity friends = SocialFixtures.follow(mMain, NavDetailsActivity.class);
        final View list = friends.findViewById(R.id.friends_list);
        SocialFixtures.await("the friends", () -> SocialFixtures.row(list, "Carl Tester") != null);
        assertNotNull(SocialFixtures.row(list, "Bob Tester"));
        assertEquals(null, SocialFixtures.row(list, "Dan Tester"));
        assertEquals(null, SocialFixtures.row(list, "Eve Tester"));
        assertEquals(friends.getString(R.string.members_template, 2),
                ((android.widget.TextView) friends.findViewById(R.id.friends_count)).getText().toString());

        ((android.widget.EditText) friends.findViewById(R.id.friends_et_search)).setText("car");
        TestServer.click(friends.findViewById(R.id.friends_btn_search));
        SocialFixtures.await("the search", () -> SocialFixtures.row(list, "Bob Tester") == null);
        assertNotNull(SocialFixtures.row(list, "Carl Tester"));

        TestServer.click(SocialFixtures.row(list, "Carl Tester"));
        final Button friend = friends.findViewById(R.id.profile_btn_friends);
        SocialFixtures.await("Carl's profile", () -> friend != null && friend.isEnabled());
        assertEquals(friends.getString(R.string.friends), friend.getText().toString());
        assertNotNull(SocialFixtures.find(friends.getWindow().getDecorView(), "Carl Tester"));
    }
}
