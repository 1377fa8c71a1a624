/*
 * Robolectric tests of the guild admin screen. Each test builds users and a guild on the test
 * server through GuildFixtures, opens the admin screen as one of those users via openAdmin, acts
 * on it, and checks the guild's relations, fields and pushes. openAdmin logs in, waits for the
 * single guild row to show its admin button, and follows the NavDetailsActivity that button opens.
 * layOut is called once member rows exist and again after a role change, so that spinner
 * selections get reported. Relation and push checks are waited for because they land on the server
 * after the UI action.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.AppFixtures.laidOut;
import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A leader runs the guild from its admin screen. */
@RunWith(RobolectricTestRunner.class)
public class GuildAdminTest {

    /** My guilds tab -> the admin button of the guild's row. */
    private static NavDetailsActivity openAdmin(User admin) throws Exception {
        MainActivity main = GuildFixtures.logInAndStart(admin, false);
        click(main.findViewById(R.id.tab_guild));
        RecyclerView list = main.findViewById(R.id.user_guilds_list);
        // Exactly one row is expected, since each test's user is new and belongs only to the guild
        // the test created. The button must also be visible before it is clicked.
        waitFor("the admin button", () -> laidOut(list).getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.btnAdminOptions).getVisibility() == View.VISIBLE);
        click(list.getChildAt(0).findViewById(R.id.btnAdminOptions));
        return GuildFixtures.follow(main, NavDetailsActivity.class);
    }

    /** Lays the screen out as a frame does: spinners report their selection then (Robolectric's also on setSelection). */
    private static void layOut(NavDetailsActivity screen) {
        View root = screen.getWindow().getDecorView();
        // Fixed 1080x1920 EXACTLY specs give the decor view a real size. measure has to come
        // before layout, and idling the main looper afterwards runs the selection callbacks posted
        // during layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private static String name(View row) {
        // Reads the displayed name of a member or request row.
        return ((TextView) row.findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void leaderChangesRoleAndAnswersJoinRequests() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        User welcome = GuildFixtures.createUser("Wel");
        User refused = GuildFixtures.createUser("Ref");
        String guildId = GuildFixtures.createGuild("Admin " + System.nanoTime(), 3, leader, member);
        // Wel and Ref are pending join requests; Lea leads and Mem is a member.
        GuildFixtures.addToRelation(guildId, "join_requests", welcome, refused);

        NavDetailsActivity admin = openAdmin(leader);
        ViewGroup members = admin.findViewById(R.id.members_container);
        ViewGroup requests = admin.findViewById(R.id.requests_container);
        // Both member rows (Lea, Mem) and both request rows (Wel, Ref) must exist before layout,
        // or their spinners would not be laid out.
        waitFor("the members and requests", () -> members.getChildCount() == 2 && requests.getChildCount() == 2);
        layOut(admin);
        assertEquals("Lea Tester Mem Tester", name(members.getChildAt(0)) + " " + name(members.getChildAt(1)));
        Spinner role = members.getChildAt(1).findViewById(R.id.user_role);
        // Mem's spinner starts at position 2, and the leader is allowed to change it.
        assertEquals(2, role.getSelectedItemPosition());
        assertTrue(role.isEnabled());

        // setSelection alone is not relied on. The layOut after it makes the spinner report the
        // change, and the wait below depends on that report.
        role.setSelection(1);
        layOut(admin);
        // relationIds returns the ids as one string, so equals(member.id) means Mem is the only
        // co-leader.
        waitFor("the co-leader told", () -> GuildFixtures.relationIds(guildId, "coleaders").equals(member.id)
                && GuildFixtures.pushed(member, "user_membership_changed", guildId, "co-leader"));

        // The on-screen order of requests is not fixed, so the first row's name decides which user
        // is accepted and which is rejected.
        View first = requests.getChildAt(0);
        User accepted = name(first).startsWith("Wel") ? welcome : refused;
        User rejected = accepted == welcome ? refused : welcome;
        click(first.findViewById(R.id.btn_accept));
        // Accepting moves the user from requests to members: 3 members and 1 request.
        waitFor("the accepted member listed", () -> members.getChildCount() == 3 && requests.getChildCount() == 1);
        click(requests.getChildAt(0).findViewById(R.id.btn_reject));
        // Rejecting removes the row at once with no wait, while its server effects are awaited
        // below.
        assertEquals(0, requests.getChildCount());
        waitFor("the answers told", () -> GuildFixtures.relationIds(guildId, "join_requests").isEmpty()
                && GuildFixtures.pushed(accepted, "user_membership_changed", guildId, "member")
                && GuildFixtures.pushed(rejected, "user_membership_changed", guildId, "rejected"));
        // users is a single string of ids, so contains tests membership by substring.
        String users = GuildFixtures.relationIds(guildId, "users");
        assertTrue(users.contains(accepted.id));
        assertFalse(users.contains(rejected.id));
    }

    @Test
    public void coLeaderCannotChangeRoles() throws Exception {
        User coleader = GuildFixtures.createUser("Col");
        String guildId = GuildFixtures.createGuild("Co " + System.nanoTime(), 2, GuildFixtures.createUser("Lea"), coleader);
        // Col is made a co-leader of a guild that Lea leads.
        GuildFixtures.addToRelation(guildId, "coleaders", coleader);

        NavDetailsActivity admin = openAdmin(coleader);
        ViewGroup members = admin.findViewById(R.id.members_container);
        waitFor("the members", () -> members.getChildCount() == 2);
        // For a co-leader both role spinners are disabled, Lea's and Col's own alike.
        assertFalse(members.getChildAt(0).findViewById(R.id.user_role).isEnabled());
        assertFalse(members.getChildAt(1).findViewById(R.id.user_role).isEnabled());
    }

    @Test
    public void leaderEditsDetailsAndLogo() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        // A second guild holds this name, so renaming to it can be refused. nanoTime keeps both
        // names apart from those of earlier runs.
        String taken = "Taken " + System.nanoTime();
        GuildFixtures.createGuild(taken, 2, GuildFixtures.createUser("Oth"));
        String guildId = GuildFixtures.createGuild("Edit " + System.nanoTime(), 2, leader, GuildFixtures.createUser("Mem"));
        // The guild gets a logo whose file name is kept, to check later that it is replaced and
        // then deleted.
        JSONObject oldLogo = TestServer.upload("old.png", AppFixtures.png(0xff00aa00));
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("profile_image", oldLogo));

        NavDetailsActivity admin = openAdmin(leader);
        click(admin.findViewById(R.id.btn_edit_details));
        TextView name = admin.findViewById(R.id.guild_et_name);
        // The edit form fills the current name asynchronously, and its prefix showing means it has
        // arrived.
        waitFor("the guild's details", () -> name.getText().toString().startsWith("Edit "));
        AppFixtures.allowPhotos();
        click(admin.findViewById(R.id.fab_edit));
        // The new logo is picked before saving, so the save includes it.
        GuildFixtures.pickAndCropPhoto(admin);

        // An empty name is refused at once with err_fill_name. A taken name needs the server, so
        // its popup is waited for.
        name.setText("");
        shadowOf(admin).clickMenuItem(R.id.action_done);
        assertEquals(admin.getString(R.string.err_fill_name), GuildFixtures.popupText());
        name.setText(taken);
        shadowOf(admin).clickMenuItem(R.id.action_done);
        // String.valueOf turns a missing popup into "null", so the wait keeps polling instead of
        // throwing.
        waitFor("the taken name refused", () -> String.valueOf(GuildFixtures.popupText()).contains("already been used"));

        String newName = "Renamed " + System.nanoTime();
        name.setText(newName);
        ((TextView) admin.findViewById(R.id.guild_et_description)).setText("New rules");
        ((Spinner) admin.findViewById(R.id.spinner_guild_access)).setSelection(3);
        // Access spinner position 3 is stored as access 3, as the assertion below checks.
        shadowOf(admin).clickMenuItem(R.id.action_done);
        // Saving returns to the admin screen. Its title and member views are looked up anew on
        // each poll rather than captured earlier.
        waitFor("the admin screen again, with the guild's people", () -> {
            TextView title = admin.findViewById(R.id.guild_title);
            ViewGroup members = admin.findViewById(R.id.members_container);
            return title != null && title.getText().toString().equals(newName) && members.getChildCount() == 2;
        });

        JSONObject guild = GuildFixtures.guild(guildId);
        // The stored name is the lower-cased form of what was typed, while the description keeps
        // its case.
        assertEquals(newName.toLowerCase() + " New rules 3", guild.getString("name") + " "
                + guild.getString("description") + " " + guild.getInt("access"));
        // A different file name shows the logo was replaced, and the old file must then answer
        // 404.
        assertFalse(guild.getJSONObject("profile_image").getString("name").equals(oldLogo.getString("name")));
        waitFor("the old logo deleted", () -> TestServer.fileStatus(oldLogo.getString("name")) == 404);
    }
}
