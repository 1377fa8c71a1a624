package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 1-4: a guild's wall, its members, joining and asking to join. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuildFixtures.App.class)
public class GuildWallTest {

    @After
    public void tearDown() {
        GuildFixtures.close();
    }

    private static String pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id).toString();
    }

    @Test
    public void memberOpensGuildWallFromMyGuilds() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        String guildId = GuildFixtures.createGuild("Wall " + System.nanoTime(), 2, leader, member);
        TestServer.rest("POST", "classes/Post", new JSONObject().put("messageText", "Hello guild")
                .put("author", new JSONObject(pointer("_User", leader.id)))
                .put("guild", new JSONObject(pointer("Guild", guildId))));

        MainActivity main = GuildFixtures.logInAndStart(member, false);
        TestServer.click(main.findViewById(R.id.tab_guild));
        RecyclerView guilds = main.findViewById(R.id.user_guilds_list);
        TestServer.waitFor("my guilds", () -> guilds.getAdapter().getItemCount() == 1);
        guilds.measure(0, 0);
        guilds.layout(0, 0, 1000, 1000);
        TestServer.click(guilds.getChildAt(0).findViewById(R.id.item_guild_main_area));
        NavDetailsActivity wall = GuildFixtures.start(NavDetailsActivity.class, shadowOf(main).getNextStartedActivity());

        TextView count = wall.findViewById(R.id.guild_wall_members_count);
        RecyclerView posts = wall.findViewById(R.id.guild_wall_posts_list);
        GuildFixtures.waitFor("the wall's post", () -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1);
        assertEquals("2 Members", count.getText().toString());
        assertEquals(View.VISIBLE, wall.findViewById(R.id.guild_wall_panel_member).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.guild_wall_panel_nonmember).getVisibility());
    }

    @Test
    public void seeMembersAndSendFriendRequest() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        String guildId = GuildFixtures.createGuild("Members " + System.nanoTime(), 2, leader, member);
        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(member, false), guildId);
        TextView count = wall.findViewById(R.id.guild_wall_members_count);
        TestServer.waitFor("the count", () -> count.getText().toString().equals("2 Members"));

        TestServer.click(count);
        RecyclerView list = wall.findViewById(R.id.members_list);
        TestServer.waitFor("the members", () -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TestServer.waitFor("the leader marked and the add button shown", () -> {
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == 2 && ((TextView) list.getChildAt(0).findViewById(R.id.item_member_name))
                    .getText().toString().equals("Lea Tester (Leader)")
                    && list.getChildAt(0).findViewById(R.id.item_member_add_friend).getVisibility() == View.VISIBLE;
        });
        assertEquals("Mem Tester", ((TextView) list.getChildAt(1).findViewById(R.id.item_member_name)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_member_add_friend).getVisibility());

        TestServer.click(list.getChildAt(0).findViewById(R.id.item_member_add_friend));
        TestServer.waitFor("the add button hidden", () -> {
            list.layout(0, 0, 1000, 2000);
            return list.getChildAt(0).findViewById(R.id.item_member_add_friend).getVisibility() == View.GONE;
        });
        JSONObject where = new JSONObject().put("user1", new JSONObject(pointer("_User", member.id)))
                .put("user2", new JSONObject(pointer("_User", leader.id))).put("status", "waiting").put("type", "friend");
        assertEquals(1, new JSONObject(TestServer.rest("GET", "classes/Relations?where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results").length());
    }

    @Test
    public void joinOpenGuild() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User joiner = GuildFixtures.createUser("Joe");
        String guildId = GuildFixtures.createGuild("Open " + System.nanoTime(), 2, leader);
        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(joiner, false), guildId);
        Button join = wall.findViewById(R.id.guild_wall_btn_join);
        TestServer.waitFor("the join button", () -> join.getText().toString().equals("Join Guild"));
        assertEquals(View.VISIBLE, wall.findViewById(R.id.guild_wall_panel_nonmember).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.guild_wall_panel_member).getVisibility());

        TestServer.click(join);
        TextView count = wall.findViewById(R.id.guild_wall_members_count);
        GuildFixtures.waitFor("the member panel", () ->
                wall.findViewById(R.id.guild_wall_panel_member).getVisibility() == View.VISIBLE
                        && count.getText().toString().equals("2 Members"));
        assertEquals("You joined the guild", ShadowToast.getTextOfLatestToast());
        assertTrue(GuildFixtures.relationIds(guildId, "users").contains(joiner.id));
        TestServer.waitFor("the pushes", () -> GuildFixtures.pushed(joiner, "user_membership_changed", guildId, "member")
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
        TestServer.waitFor("the ask button", () -> join.isEnabled() && join.getText().toString().equals("Ask to Join"));

        TestServer.click(join);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestServer.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        TestServer.waitFor("the request sent", () -> join.getText().toString().equals("Request Sent"));
        assertFalse(join.isEnabled());
        assertEquals(asker.id, GuildFixtures.relationIds(guildId, "join_requests"));
        assertEquals("", GuildFixtures.relationIds(guildId, "users").replace(leader.id, ""));
        TestServer.waitFor("the leader's push", () -> GuildFixtures.pushed(leader, "guild_join_request", guildId, null));

        // The wall opened again shows the request as sent.
        NavDetailsActivity again = GuildFixtures.openWall(main, guildId);
        Button join2 = again.findViewById(R.id.guild_wall_btn_join);
        TestServer.waitFor("the sent state", () -> join2.getText().toString().equals("Request Sent"));
        assertFalse(join2.isEnabled());
    }
}
