/*
 * Robolectric tests of the guild screens, run against a test server: creating a guild through the
 * create form, then checking the stored record and its group chat; listing and leaving the
 * signed-in user's guilds; and browsing another member's guilds from a guild wall. Each test
 * builds its own users and guilds through GuildFixtures, with System.nanoTime() suffixes so names
 * stay unique between runs. It then clicks views and polls with waitFor until asynchronous server
 * calls show up on screen or in TestServer queries. The helpers row and type find a guild row by
 * its title and fill text fields.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.AppFixtures.laidOut;
import static com.belnovo.guildbook.AppFixtures.text;
import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.web.QBClient;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create a guild, my guilds and leaving one, another user's guilds. */
@RunWith(RobolectricTestRunner.class)
public class MyGuildsTest {

    /** The row of a guild list with that title, once laid out (null if none). */
    private static View row(RecyclerView list, String title) {
        // laidOut is called first so the list's children match the adapter's current items; only
        // rows that are children now are searched, so a title that is not laid out gives null.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Exact text match on the title view; when titles repeat, the first child wins, which
            // is why the tests make titles unique.
            if (text(list.getChildAt(i), R.id.user_guilds_guild_title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Null lets waitFor conditions test for a row that has not appeared yet or has already
        // gone.
        return null;
    }

    /**
     * Sets the text straight on the view found by id; a wrong id fails with a
     * NullPointerException, and a view that is not a TextView fails with a ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void createGuildWithLogoAndChat() throws Exception {
        // Another user creates a guild with this name first, so a later submit that reuses the
        // name must be refused by the server.
        String taken = "Taken " + System.nanoTime();
        GuildFixtures.createGuild(taken, 2, GuildFixtures.createUser("Oth"));
        User creator = GuildFixtures.createUser("Cre");
        MainActivity main = GuildFixtures.logInAndStart(creator, true);
        // The guild tab is opened before action_new_guild is clicked on the activity's menu.
        click(main.findViewById(R.id.tab_guild));
        shadowOf(main).clickMenuItem(R.id.action_new_guild);
        NavDetailsActivity create = GuildFixtures.follow(main, NavDetailsActivity.class);
        // The form is not submitted until GuildFixtures.GAME is in the catalogue, because the
        // later submit with that title is expected to pass the game-title check.
        waitFor("the games catalogue", () -> AppFixtures.gameKnown(GuildFixtures.GAME));

        // The first submit has an empty form and is refused for lack of a profile image, so the
        // image check runs before the name check.
        shadowOf(create).clickMenuItem(R.id.action_submit);
        assertEquals(create.getString(R.string.err_no_guild_profile_image), GuildFixtures.popupText());
        // allowPhotos is called before the image tap so the pick-and-crop flow can run.
        AppFixtures.allowPhotos();
        click(create.findViewById(R.id.create_guild_img_profile));
        GuildFixtures.pickAndCropPhoto(create);

        type(create, R.id.create_guild_et_name, taken);
        type(create, R.id.create_guild_et_game_title, "No such game");
        type(create, R.id.create_guild_et_platform, "PC");
        ((Spinner) create.findViewById(R.id.create_guild_access)).setSelection(3);
        shadowOf(create).clickMenuItem(R.id.action_submit);
        // An unknown game title is refused by a toast that is checked at once, with no wait.
        assertEquals(create.getString(R.string.err_no_correct_game_title), ShadowToast.getTextOfLatestToast());
        type(create, R.id.create_guild_et_game_title, GuildFixtures.GAME);
        shadowOf(create).clickMenuItem(R.id.action_submit);
        // Once the game is valid, the taken name reaches the server and is refused. popupText may
        // be null, so String.valueOf turns it into "null" instead of throwing.
        waitFor("the taken name refused", () -> String.valueOf(GuildFixtures.popupText()).contains("already been used"));

        String name = "Created " + System.nanoTime();
        type(create, R.id.create_guild_et_name, name);
        shadowOf(create).clickMenuItem(R.id.action_submit);
        // The create screen finishing marks success; the success toast is checked only after that.
        waitFor("the guild created", create::isFinishing);
        assertEquals(create.getString(R.string.success_create_guild), ShadowToast.getTextOfLatestToast());

        // A one-element array lets the lambda hand the fetched record back, since a lambda can
        // only capture effectively final locals.
        JSONObject[] guild = new JSONObject[1];
        // The guild is looked up by its name in lower case, so that is the form the server stores.
        // The wait ends only once the record has a qbId for its chat.
        waitFor("the guild's chat", () -> (guild[0] = TestServer.find("Guild", new JSONObject()
                .put("name", name.toLowerCase())).getJSONObject(0)).has("qbId"));
        String guildId = guild[0].getString("objectId");
        // The three fields are joined into one string so a single assert shows all of them on
        // failure, for example "<GAME> PC 3".
        assertEquals(GuildFixtures.GAME + " PC 3", guild[0].getString("game_title") + " "
                + guild[0].getString("platform") + " " + guild[0].getInt("access"));
        // The uploaded logo's stored file name must end in .jpg.
        assertTrue(guild[0].getJSONObject("profile_image").getString("name").endsWith(".jpg"));
        // The creator is the only leader and the only member.
        assertEquals(creator.id, GuildFixtures.relationIds(guildId, "leaders"));
        assertEquals(creator.id, GuildFixtures.relationIds(guildId, "users"));
        // Reads the group chat back from QuickBlox using the qbId stored on the guild.
        QBChatDialog chat = QBRestChatService.getChatDialogById(guild[0].getString("qbId")).perform();
        assertEquals(QBDialogType.GROUP, chat.getType());
        // The chat name is the guild name followed by its objectId in brackets, for example
        // "Created 123[xyz]".
        assertEquals(name + "[" + guildId + "]", chat.getName());
        assertTrue(chat.isJoined());
    }

    @Test
    public void myGuildsShowRoleAndLeaveOne() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User me = GuildFixtures.createUser("Mem");
        String joined = "Joined " + System.nanoTime();
        String joinedId = GuildFixtures.createGuild(joined, 2, leader, me);
        String led = "Led " + System.nanoTime();
        // me is the only user of led, so the admin button, and the refusal to leave, are expected
        // on that row.
        String ledId = GuildFixtures.createGuild(led, 2, me);
        MainActivity main = GuildFixtures.logInAndStart(me, true);
        // The signed-in user's QuickBlox id is needed to add them to the guild chat and, later, to
        // check they left its occupants.
        int myQbId = QBClient.getInstance().getCurrentUserId();
        // The chat is created through the leader's device, so it can still be read as the leader
        // after me leaves.
        Backend.Device leaderDevice = GuildFixtures.createGuildChat(leader, joinedId, myQbId);
        String chatId = GuildFixtures.guild(joinedId).getString("qbId");

        click(main.findViewById(R.id.tab_guild));
        RecyclerView list = main.findViewById(R.id.user_guilds_list);
        // The item count alone is not enough; the wait also covers the admin button being visible
        // on led.
        waitFor("my guilds, admin button where I lead", () -> list.getAdapter().getItemCount() == 2
                && row(list, led).findViewById(R.id.btnAdminOptions).getVisibility() == View.VISIBLE);
        // For a plain member the button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(list, joined).findViewById(R.id.btnAdminOptions).getVisibility());

        // Leaving a guild where me is the only leader is refused with a popup asking for another
        // leader to be assigned.
        click(row(list, led).findViewById(R.id.btnLeaveGuild));
        waitFor("the only leader stopped", () ->
                main.getString(R.string.assign_other_leader).equals(GuildFixtures.popupText()));
        click(row(list, joined).findViewById(R.id.btnLeaveGuild));
        waitFor("the confirmation", () -> main.getString(R.string.sure_leave_guild).equals(GuildFixtures.popupText()));
        // Confirms through the positive button of the latest dialog, which must be a
        // support-library AlertDialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("the guild left", () -> list.getAdapter().getItemCount() == 1 && row(list, led) != null);
        // On the server, joined keeps only the leader as a user, and led still has me.
        assertEquals(leader.id, GuildFixtures.relationIds(joinedId, "users"));
        assertEquals(me.id, GuildFixtures.relationIds(ledId, "users"));
        // The leader gets a user_left_guild push for that guild.
        waitFor("the leader's push", () -> GuildFixtures.pushed(leader, "user_left_guild", joinedId, null));
        // The chat is read through the leader's device, and me's QuickBlox id must no longer be
        // among its occupants.
        assertFalse(GuildFixtures.as(leaderDevice, () ->
                QBRestChatService.getChatDialogById(chatId).perform().getOccupants().contains(myQbId)));
    }

    @Test
    public void browseAnotherUsersGuilds() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User me = GuildFixtures.createUser("Vis");
        String shared = "Shared " + System.nanoTime();
        String sharedId = GuildFixtures.createGuild(shared, 2, leader, me);
        String exclusive = "Exclusive " + System.nanoTime();
        // exclusive has only the leader, so me is not a member when its wall opens later.
        GuildFixtures.createGuild(exclusive, 1, leader);
        NavDetailsActivity screen = GuildFixtures.openWall(GuildFixtures.logInAndStart(me, false), sharedId);
        // The count text follows the plural: "2 Members" here, "1 Member" for a single member.
        waitFor("the count", () -> text(screen, R.id.guild_wall_members_count).equals("2 Members"));
        click(screen.findViewById(R.id.guild_wall_members_count));
        RecyclerView members = screen.findViewById(R.id.members_list);
        // The leader must be the first member row; the check relies on the display name starting
        // with the prefix given to createUser.
        waitFor("the leader in the members", () -> laidOut(members).getChildCount() == 2
                && text(members.getChildAt(0), R.id.item_member_name).startsWith("Lea"));
        // Tapping the leader opens their profile, where the guilds button lists that user's
        // guilds.
        click(members.getChildAt(0));
        click(screen.findViewById(R.id.profile_btn_guilds));

        RecyclerView guilds = screen.findViewById(R.id.user_guilds_list);
        // All four conditions are in one wait, so the test does not depend on which part arrives
        // first.
        waitFor("the leader's guilds and their counts", () -> guilds.getAdapter().getItemCount() == 2
                && row(guilds, shared) != null && row(guilds, exclusive) != null
                && text(row(guilds, shared), R.id.user_guilds_members_count).equals("2 Members")
                && text(row(guilds, exclusive), R.id.user_guilds_members_count).equals("1 Member"));
        click(row(guilds, exclusive));
        // findViewById may return null until the wall has replaced the list, hence the null check
        // before reading the button text.
        waitFor("the exclusive guild's wall", () -> screen.findViewById(R.id.guild_wall_btn_join) != null
                && text(screen, R.id.guild_wall_btn_join).equals("Exclusive"));
        assertEquals(exclusive, text(screen, R.id.guild_wall_guild_title));
        // The join button reads "Exclusive" and is disabled, so me cannot join from here.
        assertFalse(screen.findViewById(R.id.guild_wall_btn_join).isEnabled());
    }
}
