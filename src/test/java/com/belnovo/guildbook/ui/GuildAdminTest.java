package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 7, jobs 7 and 8: a leader runs the guild from its admin screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuildFixtures.App.class, shadows = GuildFixtures.DeviceSpinner.class)
public class GuildAdminTest {

    @After
    public void tearDown() {
        GuildFixtures.close();
    }

    /** My guilds tab -> the admin button of the guild's row, as the leader gets there. */
    private static NavDetailsActivity openAdmin(User leader) throws Exception {
        MainActivity main = GuildFixtures.logInAndStart(leader, false);
        TestServer.click(main.findViewById(R.id.tab_guild));
        RecyclerView list = main.findViewById(R.id.user_guilds_list);
        TestServer.waitFor("the admin button", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            return list.getChildCount() == 1
                    && list.getChildAt(0).findViewById(R.id.btnAdminOptions).getVisibility() == View.VISIBLE;
        });
        TestServer.click(list.getChildAt(0).findViewById(R.id.btnAdminOptions));
        return GuildFixtures.follow(main, NavDetailsActivity.class);
    }

    /** Lays the screen out, as a frame would: spinners report their selection then. */
    private static void layOut(NavDetailsActivity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private static String name(ViewGroup row) {
        return ((TextView) row.findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void leaderChangesRoleAndAnswersJoinRequests() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        User welcome = GuildFixtures.createUser("Wel");
        User refused = GuildFixtures.createUser("Ref");
        String guildId = GuildFixtures.createGuild("Admin " + System.nanoTime(), 3, leader, member);
        GuildFixtures.addToRelation(guildId, "join_requests", welcome, refused);

        NavDetailsActivity admin = openAdmin(leader);
        ViewGroup members = admin.findViewById(R.id.members_container);
        ViewGroup requests = admin.findViewById(R.id.requests_container);
        TestServer.waitFor("the members and requests", () -> members.getChildCount() == 2 && requests.getChildCount() == 2);
        layOut(admin);
        assertEquals("Lea Tester", name((ViewGroup) members.getChildAt(0)));
        ViewGroup memberRow = (ViewGroup) members.getChildAt(1);
        assertEquals("Mem Tester", name(memberRow));
        Spinner role = memberRow.findViewById(R.id.user_role);
        assertEquals(2, role.getSelectedItemPosition());
        assertTrue(role.isEnabled());

        role.setSelection(1);
        layOut(admin);
        TestServer.waitFor("the co-leader", () -> GuildFixtures.relationIds(guildId, "coleaders").equals(member.id));
        TestServer.waitFor("the member's push", () ->
                GuildFixtures.pushed(member, "user_membership_changed", guildId, "co-leader"));

        ViewGroup first = (ViewGroup) requests.getChildAt(0);
        User accepted = name(first).startsWith("Wel") ? welcome : refused;
        User rejected = accepted == welcome ? refused : welcome;
        TestServer.click(first.findViewById(R.id.btn_accept));
        TestServer.waitFor("the accepted member", () -> members.getChildCount() == 3 && requests.getChildCount() == 1);
        TestServer.click(requests.getChildAt(0).findViewById(R.id.btn_reject));
        assertEquals(0, requests.getChildCount());
        TestServer.waitFor("the requests answered", () -> GuildFixtures.relationIds(guildId, "join_requests").isEmpty()
                && GuildFixtures.relationIds(guildId, "users").contains(accepted.id));
        assertTrue(!GuildFixtures.relationIds(guildId, "users").contains(rejected.id));
        TestServer.waitFor("the answers' pushes", () ->
                GuildFixtures.pushed(accepted, "user_membership_changed", guildId, "member")
                        && GuildFixtures.pushed(rejected, "user_membership_changed", guildId, "rejected"));
    }

    @Test
    public void leaderEditsDetailsAndLogo() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        String taken = "Taken " + System.nanoTime();
        GuildFixtures.createGuild(taken, 2, GuildFixtures.createUser("Oth"));
        String guildId = GuildFixtures.createGuild("Edit " + System.nanoTime(), 2, leader);
        JSONObject oldLogo = new JSONObject(TestServer.rest("POST", "files/old.png", new JSONObject().put("logo", 1)));
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("profile_image",
                new JSONObject().put("__type", "File").put("name", oldLogo.getString("name"))));

        NavDetailsActivity admin = openAdmin(leader);
        TestServer.click(admin.findViewById(R.id.btn_edit_details));
        TextView name = admin.findViewById(R.id.guild_et_name);
        TestServer.waitFor("the guild's details", () -> name.getText().toString().startsWith("Edit "));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.click(admin.findViewById(R.id.fab_edit));
        GuildFixtures.pickAndCropPhoto(admin);

        name.setText(taken);
        shadowOf(admin).clickMenuItem(R.id.action_done);
        TestServer.waitFor("the name refused", () -> admin.getString(R.string.err_wrong_game_title)
                .equals(GuildFixtures.popupText()));

        String newName = "Renamed " + System.nanoTime();
        name.setText(newName);
        ((TextView) admin.findViewById(R.id.guild_et_description)).setText("New rules");
        ((Spinner) admin.findViewById(R.id.spinner_guild_access)).setSelection(3);
        shadowOf(admin).clickMenuItem(R.id.action_done);
        TestServer.waitFor("the admin screen again", () -> {
            TextView title = admin.findViewById(R.id.guild_title);
            return title != null && title.getText().toString().equals(newName);
        });

        JSONObject guild = GuildFixtures.guild(guildId);
        assertEquals(newName.toLowerCase(), guild.getString("name"));
        assertEquals("New rules", guild.getString("description"));
        assertEquals(3, guild.getInt("access"));
        assertTrue(!guild.getJSONObject("profile_image").getString("name").equals(oldLogo.getString("name")));
        TestServer.waitFor("the old logo deleted", () -> {
            try {
                TestServer.rest("GET", "files/" + com.belnovo.guildbook.web.ParseClient.APP_ID + "/" + oldLogo.getString("name"), null);
                return false;
            } catch (IllegalStateException e) {
                return e.getMessage().contains("404");
            }
        });
    }
}
