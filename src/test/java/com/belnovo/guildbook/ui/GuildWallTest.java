/*
 * Tests of the guild wall against the test server: each test makes fresh users and a uniquely
 * named guild through GuildFixtures, logs one user in, opens the wall and clicks through it. It
 * then asserts on the views and on server state: member counts, the member and non-member panels,
 * friend requests in Relations, the guild's join_requests and users relations, and pushes sent to
 * each user. The tests share no fields; each builds all it needs.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.AppFixtures.laidOut;
import static com.belnovo.guildbook.AppFixtures.text;
import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.pointer;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A guild's wall, its members, joining and asking to join. */
@RunWith(RobolectricTestRunner.class)
public class GuildWallTest {

    @Test
    public void memberOpensGuildWallFromMyGuilds() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        // The member is added at creation, so the wall should open in its member state, showing
        // the member panel.
        String guildId = GuildFixtures.createGuild("Wall " + System.nanoTime(), 2, leader, member);
        // One post by the leader, which the wall must list as its only item.
        PostFixtures.post(leader.id, guildId, null, "Hello guild");

        MainActivity main = GuildFixtures.logInAndStart(member, false);
        click(main.findViewById(R.id.tab_guild));
        RecyclerView guilds = main.findViewById(R.id.user_guilds_list);
        // The user is new, so this guild is the only one in the list; laidOut is called on each
        // poll, so the rows get bound.
        waitFor("my guilds", () -> laidOut(guilds).getChildCount() == 1);
        click(guilds.getChildAt(0).findViewById(R.id.item_guild_main_area));
        // Picks up the activity that the tap started, so the wall's views can be read.
        NavDetailsActivity wall = GuildFixtures.follow(main, NavDetailsActivity.class);

        RecyclerView posts = wall.findViewById(R.id.guild_wall_posts_list);
        // The adapter is null until the posts load, so it is checked before the count.
        GuildFixtures.waitFor("the wall's post", () -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1);
        assertEquals("2 Members", text(wall, R.id.guild_wall_members_count));
        assertEquals(View.VISIBLE, wall.findViewById(R.id.guild_wall_panel_member).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.guild_wall_panel_nonmember).getVisibility());
    }

    @Test
    public void seeMembersAndSendFriendRequest() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        String guildId = GuildFixtures.createGuild("Members " + System.nanoTime(), 2, leader, member);
        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(member, false), guildId);
        // The count label is singular or plural by number: "1 Member", "2 Members".
        waitFor("the count", () -> text(wall, R.id.guild_wall_members_count).equals("2 Members"));

        click(wall.findViewById(R.id.guild_wall_members_count));
        RecyclerView list = wall.findViewById(R.id.members_list);
        // The leader's row comes first, labelled "(Leader)", and only rows of other users show the
        // add-friend button, so the member's own row hides it.
        waitFor("the leader marked, and the add button for the leader only", () ->
                laidOut(list).getChildCount() == 2
                        && text(list.getChildAt(0), R.id.item_member_name).equals("Lea Tester (Leader)")
                        && list.getChildAt(0).findViewById(R.id.item_member_add_friend).getVisibility() == View.VISIBLE);
        assertEquals("Mem Tester", text(list.getChildAt(1), R.id.item_member_name));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_member_add_friend).getVisibility());

        // Sending the request hides the button at once and writes a Relations row with user1 as
        // the sender, user2 as the receiver and status "waiting".
        click(list.getChildAt(0).findViewById(R.id.item_member_add_friend));
        waitFor("the add button hidden", () ->
                laidOut(list).getChildAt(0).findViewById(R.id.item_member_add_friend).getVisibility() == View.GONE);
        JSONObject where = new JSONObject().put("user1", pointer("_User", member.id))
                .put("user2", pointer("_User", leader.id)).put("status", "waiting").put("type", "friend");
        assertEquals(1, TestServer.find("Relations", where).length());
    }

    @Test
    public void joinOpenGuild() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User joiner = GuildFixtures.createUser("Joe");
        // Only the leader is a member, so the joiner sees the non-member panel and "1 Member".
        String guildId = GuildFixtures.createGuild("Open " + System.nanoTime(), 2, leader);
        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(joiner, false), guildId);
        Button join = wall.findViewById(R.id.guild_wall_btn_join);
        waitFor("the join button", () -> join.getText().toString().equals("Join Guild")
                && text(wall, R.id.guild_wall_members_count).equals("1 Member"));
        assertEquals(View.GONE, wall.findViewById(R.id.guild_wall_panel_member).getVisibility());

        click(join);
        // Joining takes effect at once: the member panel appears and the count goes from 1 to 2.
        GuildFixtures.waitFor("the member panel", () ->
                wall.findViewById(R.id.guild_wall_panel_member).getVisibility() == View.VISIBLE
                        && text(wall, R.id.guild_wall_members_count).equals("2 Members"));
        assertEquals("You joined the guild", ShadowToast.getTextOfLatestToast());
        // Two pushes are checked: the joiner's membership change, with the role "member", and a
        // chat_join_request to the leader.
        waitFor("the pushes to the user and the leader", () ->
                GuildFixtures.pushed(joiner, "user_membership_changed", guildId, "member")
                        && GuildFixtures.pushed(leader, "chat_join_request", guildId, null));
    }

    @Test
    public void askToJoinGuildThatNeedsApproval() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User asker = GuildFixtures.createUser("Ask");
        String guildId = GuildFixtures.createGuild("Closed " + System.nanoTime(), 3, leader);
        MainActivity main = GuildFixtures.logInAndStart(asker, false);
        NavDetailsActivity wall = GuildFixtures.openWall(main, guildId);
        Button join = wall.findViewById(R.id.guild_wall_btn_join);
        // The button is enabled and reads "Ask to Join" rather than "Join Guild" for this guild.
        waitFor("the ask button", () -> join.isEnabled() && join.getText().toString().equals("Ask to Join"));

        click(join);
        // The ask opens a confirm dialog, and the request is only sent from its positive button.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("the request sent", () -> join.getText().toString().equals("Request Sent"));
        assertFalse(join.isEnabled());
        // Each relation holds a single id: the asker is in join_requests, and users still holds
        // only the leader.
        assertEquals(asker.id, GuildFixtures.relationIds(guildId, "join_requests"));
        assertEquals(leader.id, GuildFixtures.relationIds(guildId, "users"));
        waitFor("the leader's push", () -> GuildFixtures.pushed(leader, "guild_join_request", guildId, null));

        // Opened again, the wall shows the request as sent.
        Button again = GuildFixtures.openWall(main, guildId).findViewById(R.id.guild_wall_btn_join);
        // A fresh wall reads the state back from the server, so the label and the disabled button
        // do not come from the earlier screen.
        waitFor("the sent state", () -> again.getText().toString().equals("Request Sent"));
        assertFalse(again.isEnabled());
    }
}
