package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.data.GuildBook;
import com.parse.ParseUser;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 5, 6 and 9: create a guild, my guilds and leaving one, another user's guilds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuildFixtures.App.class)
public class MyGuildsTest {

    @Before
    public void setUp() {
        Backend.reset();
    }

    @After
    public void tearDown() {
        GuildFixtures.close();
    }

    /** The row of the guild list whose title is the given text, after laying the list out. */
    private static View row(RecyclerView list, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.user_guilds_guild_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    private static void type(NavDetailsActivity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void createGuildWithLogoAndChat() throws Exception {
        User other = GuildFixtures.createUser("Oth");
        String taken = "Taken " + System.nanoTime();
        GuildFixtures.createGuild(taken, 2, other);
        User creator = GuildFixtures.createUser("Cre");
        MainActivity main = GuildFixtures.logInAndStart(creator, true);
        TestServer.click(main.findViewById(R.id.tab_guild));
        shadowOf(main).clickMenuItem(R.id.action_new_guild);
        NavDetailsActivity create = GuildFixtures.follow(main, NavDetailsActivity.class);
        TestServer.waitFor("the games catalogue", () -> {
            Cursor c = create.getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI, null,
                    "name = ?", new String[] {GuildFixtures.GAME}, null);
            boolean found = c.moveToFirst();
            c.close();
            return found;
        });

        shadowOf(create).clickMenuItem(R.id.action_submit);
        assertEquals(create.getString(R.string.err_no_guild_profile_image), GuildFixtures.popupText());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.click(create.findViewById(R.id.create_guild_img_profile));
        GuildFixtures.pickAndCropPhoto(create);

        type(create, R.id.create_guild_et_name, taken);
        type(create, R.id.create_guild_et_game_title, GuildFixtures.GAME);
        type(create, R.id.create_guild_et_platform, "PC");
        ((Spinner) create.findViewById(R.id.create_guild_access)).setSelection(3);
        shadowOf(create).clickMenuItem(R.id.action_submit);
        TestServer.waitFor("the name refused", () -> create.getString(R.string.err_wrong_game_title)
                .equals(GuildFixtures.popupText()));

        String name = "Created " + System.nanoTime();
        type(create, R.id.create_guild_et_name, name);
        shadowOf(create).clickMenuItem(R.id.action_submit);
        TestServer.waitFor("the guild created", () -> create.isFinishing());
        assertEquals(create.getString(R.string.success_create_guild), ShadowToast.getTextOfLatestToast());

        JSONObject where = new JSONObject().put("name", name.toLowerCase()).put("game_title", GuildFixtures.GAME);
        JSONObject[] guild = new JSONObject[1];
        TestServer.waitFor("the guild's chat", () -> {
            guild[0] = new JSONObject(TestServer.rest("GET", "classes/Guild?where="
                    + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results").getJSONObject(0);
            return guild[0].has("qbId");
        });
        String guildId = guild[0].getString("objectId");
        assertEquals("PC", guild[0].getString("platform"));
        assertEquals(3, guild[0].getInt("access"));
        assertTrue(guild[0].getJSONObject("profile_image").getString("name").endsWith(".jpg"));
        assertEquals(creator.id, GuildFixtures.relationIds(guildId, "leaders"));
        assertEquals(creator.id, GuildFixtures.relationIds(guildId, "users"));
        QBChatDialog chat = QBRestChatService.getChatDialogById(guild[0].getString("qbId")).perform();
        assertEquals(QBDialogType.GROUP, chat.getType());
        assertEquals(name + "[" + guildId + "]", chat.getName());
        assertTrue(chat.isJoined());
    }
}
