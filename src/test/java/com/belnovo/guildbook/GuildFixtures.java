package com.belnovo.guildbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belnovo.guildbook.ui.GuildWallFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.Backend;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Users and guilds on the local Parse server, in the shape the app saves them (ParseGuild:
 * lowercased name, game_title, platform, access, description, qbId; relations users, leaders,
 * coleaders, join_requests), and the steps that take a test to the app's screens.
 */
public final class GuildFixtures {

    public static final String PASSWORD = AppFixtures.PASSWORD;
    /** A game of the bundled catalogue (assets/response0.txt). */
    public static final String GAME = "Chess";

    private GuildFixtures() {
    }

    public static final class User {
        public final String id;
        public final String email;

        User(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /** "firstName Tester", with the installation the app links to its user on start. */
    public static User createUser(String firstName) throws Exception {
        String email = TestServer.uniqueEmail(firstName.toLowerCase());
        String id = TestServer.createUser(email, PASSWORD, new JSONObject()
                .put("firstName", firstName).put("lastName", "Tester").put("isPublic", true));
        TestServer.installation(id);
        return new User(id, email);
    }

    /** A guild of GAME led by the leader; the leader and the members are its users. */
    public static String createGuild(String name, int access, User leader, User... members) throws Exception {
        String[] ids = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            ids[i] = members[i].id;
        }
        return createGuild(name, GAME, access, leader.id, ids);
    }

    /** A guild of the game led by leaderId; the leader and the members are its users. */
    public static String createGuild(String name, String game, int access, String leaderId, String... memberIds)
            throws Exception {
        Set<String> users = new LinkedHashSet<>(Arrays.asList(memberIds));
        users.add(leaderId);
        return new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject()
                .put("name", name.toLowerCase()).put("game_title", game).put("platform", "PC")
                .put("access", access).put("description", "The guild " + name)
                .put("leaders", TestServer.addUsers(leaderId))
                .put("users", TestServer.addUsers(users.toArray(new String[0]))))).getString("objectId");
    }

    public static void addToRelation(String guildId, String relation, User... users) throws Exception {
        String[] ids = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            ids[i] = users[i].id;
        }
        if (users.length > 0) {
            TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put(relation, TestServer.addUsers(ids)));
        }
    }

    public static JSONObject guild(String guildId) throws Exception {
        return TestServer.get("classes/Guild/" + guildId);
    }

    /** The objectIds of the users in one of a guild's relations, space-separated. */
    public static String relationIds(String guildId, String relation) throws Exception {
        JSONArray found = TestServer.find("_User", new JSONObject().put("$relatedTo", new JSONObject()
                .put("key", relation).put("object", TestServer.pointer("Guild", guildId))));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            ids.append(' ').append(found.getJSONObject(i).getString("objectId"));
        }
        return ids.toString().trim();
    }

    /** The guild's group chat (qbId) with those QuickBlox users, made on the leader's own device (returned). */
    public static Backend.Device createGuildChat(User leader, String guildId, Integer... occupants) throws Exception {
        Backend.Device device = Backend.newDevice();
        String chatId = as(device, () -> {
            QBUsers.signUp(new QBUser(leader.email, leader.email)).perform();
            QBUsers.signIn(leader.email, leader.email).perform();
            QBChatDialog dialog = new QBChatDialog();
            dialog.setName(guild(guildId).getString("name") + "[" + guildId + "]");
            dialog.setType(QBDialogType.GROUP);
            dialog.setOccupantsIds(Arrays.asList(occupants));
            return QBRestChatService.createChatDialog(dialog).perform().getDialogId();
        });
        TestServer.rest("PUT", "classes/Guild/" + guildId, new JSONObject().put("qbId", chatId));
        return device;
    }

    /** Runs the work with this device current. */
    public static <T> T as(Backend.Device device, Callable<T> work) throws Exception {
        Backend.Device previous = Backend.device();
        Backend.use(device);
        try {
            return work.call();
        } finally {
            Backend.use(previous);
        }
    }

    /** Whether the push stand-in kept such a push (any status if null) for the user. */
    public static boolean pushed(User user, String type, String guildId, String status) throws Exception {
        JSONArray pushes = TestServer.pushes(user.id);
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject alert = pushes.getJSONObject(i).getJSONObject("data").optJSONObject("alert");
            if (alert != null && type.equals(alert.optString("type")) && guildId.equals(alert.optString("guildId"))
                    && (status == null || status.equals(alert.optString("status")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in and starts the app from its launcher. The main screen's ParseService refreshes are
     * left out (the catalogue refresh reads every guild on the shared server).
     * With chat, the app's QuickBlox bootstrap runs until its chat is logged in.
     */
    public static MainActivity logInAndStart(User user, boolean chat) throws Exception {
        MainActivity main = AppFixtures.startApp(user.email);
        AppFixtures.waitFor("the app's chat login", () -> !chat || QBChatService.getInstance().isLoggedIn(), "ParseService");
        return main;
    }

    /** Opens a guild's wall as a push or a tile does: MainActivity hands it to NavDetailsActivity. */
    public static NavDetailsActivity openWall(MainActivity main, String guildId) {
        Bundle args = new Bundle();
        args.putString("objectId", guildId);
        main.showFragment(GuildWallFragment.class.getName(), args, true);
        return follow(main, NavDetailsActivity.class);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return AppFixtures.start(type, intent);
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return AppFixtures.follow(from, type);
    }

    /** Runs the services the app started, one instance per class; those of the classes named are dropped. */
    public static void runServices(String... dropped) throws Exception {
        AppFixtures.runServices(dropped);
    }

    /** Waits for the condition while running the services the app starts. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppFixtures.waitFor(what, condition);
    }

    /** In the app's ChoosePhotoDialog: gallery, a picture, "Crop" in the cropper stand-in. */
    public static void pickAndCropPhoto(Activity host) throws Exception {
        AppFixtures.pickAndCropPhoto(host);
    }

    /** The message of the latest popup (Utils.showPopup), or null. */
    public static String popupText() {
        return AppFixtures.popupText();
    }

    /** Closes activities and services (off the app-wide bus) and logs out. */
    public static void close() throws Exception {
        AppFixtures.close();
    }
}
