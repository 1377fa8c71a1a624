/*
 * Robolectric tests of the actions on a guild-wall post row: liking and unliking, listing who
 * liked and asking one of them to be a friend, sharing to the user's wall, another guild and
 * Facebook, hiding a post, and messaging its author. Each test creates its users, guild and posts
 * through PostFixtures and opens the wall as one user. It then clicks views and uses await to poll
 * until both the screen and TestServer's stored records reflect the action. The addFriend helper
 * finds the add-friend button in the likes list by a user's display name.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.PostFixtures.await;
import static com.belnovo.guildbook.TestServer.find;
import static com.belnovo.guildbook.TestServer.pointer;
import static com.belnovo.guildbook.PostFixtures.dialog;
import static com.belnovo.guildbook.PostFixtures.row;
import static com.belnovo.guildbook.PostFixtures.shownRow;
import static com.belnovo.guildbook.AppFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** What a post row on a wall offers: likes, shares, hiding, messaging the author. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    /** The add-friend button of a user's row in the likes list, or null. */
    private static View addFriend(NavDetailsActivity likes, String name) {
        // row gives null while the likes list has no row with that name; the null is passed
        // through so await conditions can keep polling.
        View row = row(likes, R.id.likes_list, R.id.item_member_name, name);
        return row == null ? null : row.findViewById(R.id.item_member_add_friend);
    }

    @Test
    public void likeUnlikeAndBefriendWhoLiked() throws Exception {
        String me = PostFixtures.user("Ann");
        String bob = PostFixtures.user("Bob");
        String guild = PostFixtures.guild("Like Guild " + System.nanoTime(), me, bob);
        String post = PostFixtures.post(bob, guild, null, "Like me");
        // Bob likes his own post before the wall opens, so the row starts with one like from
        // another user.
        PostFixtures.save("Like", bob, new JSONObject().put("post", pointer("Post", post)));
        NavDetailsActivity wall = PostFixtures.wall(me, guild);
        // Query for a Like by me on this post; it is matched later to see that like appear and
        // disappear.
        JSONObject myLike = new JSONObject().put("post", pointer("Post", post)).put("author", pointer("_User", me));

        // The test waits for Bob's like to be counted before tapping, so a later count of 2 proves
        // the tap added exactly one.
        await("Bob's like counted", () -> "1 Like".equals(text(shownRow(wall, "Like me"), R.id.post_likes)));
        TestServer.click(shownRow(wall, "Like me").findViewById(R.id.post_btn_like));
        // The row's count and its button are loaded by separate queries.
        await("my like", () -> find("Like", myLike).length() == 1
                && "2 Likes".equals(text(shownRow(wall, "Like me"), R.id.post_likes))
                && "Unlike".equals(text(shownRow(wall, "Like me"), R.id.post_btn_like_text)));

        // Who liked it: Bob can be asked to be a friend, I cannot.
        TestServer.click(shownRow(wall, "Like me").findViewById(R.id.post_likes));
        // Both rows must be present, and Bob's button must be visible.
        await("Bob and me in the likes list", () -> addFriend(wall, "Ann Tester") != null
                && addFriend(wall, "Bob Tester") != null && addFriend(wall, "Bob Tester").getVisibility() == View.VISIBLE);
        // Ann is the signed-in user, so her own row offers no add-friend button.
        assertEquals(View.GONE, addFriend(wall, "Ann Tester").getVisibility());
        TestServer.click(addFriend(wall, "Bob Tester"));
        // The request is expected as a Relations record from me to bob with type friend and status
        // waiting.
        JSONObject request = new JSONObject().put("user1", pointer("_User", me)).put("user2", pointer("_User", bob))
                .put("type", "friend").put("status", "waiting");
        // Once the request exists, the button on Bob's row is hidden.
        await("the friend request", () -> find("Relations", request).length() == 1
                && addFriend(wall, "Bob Tester").getVisibility() == View.GONE);

        // Back closes the likes list, which was shown inside the same activity, and returns to the
        // wall.
        wall.onBackPressed();
        // A second tap on the like button takes my like back.
        TestServer.click(shownRow(wall, "Like me").findViewById(R.id.post_btn_like));
        await("the like taken back", () -> find("Like", myLike).length() == 0
                && "1 Like".equals(text(shownRow(wall, "Like me"), R.id.post_likes)));
        // Bob's like is still there; only my Like record was removed.
        assertTrue(find("Like", new JSONObject().put("post", pointer("Post", post))).length() == 1);
    }

    @Test
    public void shareToMyWallAGuildAndFacebook() throws Exception {
        String me = PostFixtures.user("Ann");
        String bob = PostFixtures.user("Bob");
        String guild = PostFixtures.guild("Share Guild " + System.nanoTime(), me, bob);
        // A second guild of mine, used as the target in the share dialog's guild list.
        String other = PostFixtures.guild("Other Guild " + System.nanoTime(), me);
        String post = PostFixtures.post(bob, guild, null, "Share me");
        NavDetailsActivity wall = PostFixtures.wall(me, guild);
        // Shares are found as Post records whose originalPost points to the shared post.
        JSONObject shares = new JSONObject().put("originalPost", pointer("Post", post));

        TestServer.click(shownRow(wall, "Share me").findViewById(R.id.post_btn_share));
        // Sharing to my wall creates a new Post record.
        TestServer.click(dialog(wall, SharePostDialog.class).findViewById(R.id.share_btn_wall));
        await("the share on my wall", () -> find("Post", shares).length() == 1
                && "1 Share".equals(text(shownRow(wall, "Share me"), R.id.post_share)));
        // Only one share exists at this point, so item 0 is the wall copy.
        JSONObject onWall = find("Post", shares).getJSONObject(0);
        // The copy keeps bob as author, while me owns the wall and is the one who shared.
        assertEquals("wall", onWall.getString("shareType"));
        assertEquals(me, onWall.getJSONObject("userWall").getString("objectId"));
        assertEquals(me, onWall.getJSONObject("userShared").getString("objectId"));
        assertEquals(bob, onWall.getJSONObject("author").getString("objectId"));

        TestServer.click(shownRow(wall, "Share me").findViewById(R.id.post_btn_share));
        // The dialog lists my two guilds in the adapter's order, so the position of other has to
        // be looked up.
        ListView guilds = dialog(wall, SharePostDialog.class).findViewById(R.id.share_btn_guild_list);
        await("my guilds in the share dialog", () -> guilds.getAdapter() != null && guilds.getAdapter().getCount() == 2);
        // If item 0 is not other, then item 1 is, because the wait above fixed the count at two.
        int index = ((ParseGuild) guilds.getAdapter().getItem(0)).getObjectId().equals(other) ? 0 : 1;
        // performItemClick needs a view, so one is built from the adapter for that position.
        guilds.performItemClick(guilds.getAdapter().getView(index, null, guilds), index, index);
        // A copy of shares is taken through toString so the extra keys leave the original query
        // unchanged.
        await("the share in my other guild", () -> find("Post", new JSONObject(shares.toString())
                .put("shareType", "guild").put("guild", pointer("Guild", other))).length() == 1);

        // Installed apps hold their normal permissions; Robolectric grants none unasked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TestServer.click(shownRow(wall, "Share me").findViewById(R.id.post_btn_share));
        TestServer.click(dialog(wall, SharePostDialog.class).findViewById(R.id.share_btn_facebook));
        // The Facebook share is stored as a Post with shareType facebook, and an activity must
        // have been started.
        await("the Facebook share dialog", () -> find("Post", new JSONObject(shares.toString())
                .put("shareType", "facebook")).length() == 1
                && shadowOf(wall).peekNextStartedActivity() != null);
        // peekNextStartedActivity above leaves the intent in place; getNextStartedActivity takes
        // it, and its target must be FacebookActivity.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hidePostAndMessageItsAuthor() throws Exception {
        String me = PostFixtures.user("Ann");
        String bob = PostFixtures.user("Bob");
        String guild = PostFixtures.guild("Hide Guild " + System.nanoTime(), me, bob);
        PostFixtures.post(bob, guild, null, "Keep me");
        // Only this post's id is kept, to check which post ends up blocked.
        String hidden = PostFixtures.post(bob, guild, null, "Hide me");
        NavDetailsActivity wall = PostFixtures.wall(me, guild);

        // Hiding goes through the post menu, then the options dialog's block button, then button1
        // (the positive button) of the confirm dialog.
        TestServer.click(shownRow(wall, "Hide me").findViewById(R.id.post_btn_post_menu));
        TestServer.click(dialog(wall, PostOptionsDialog.class).findViewById(R.id.post_options_btn_block_post));
        TestServer.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // After hiding, the wall lists only the other post.
        await("the post hidden", () -> PostFixtures.posts(wall, R.id.guild_wall_posts_list).equals(Arrays.asList("Keep me")));
        // $relatedTo selects the posts in my blockedPosts relation, where the hidden post must now
        // be.
        JSONObject blocked = new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("_User", me)).put("key", "blockedPosts"));
        assertEquals(hidden, find("Post", blocked).getJSONObject(0).getString("objectId"));
        // A second, freshly opened wall for the same guild must leave the post out as well.
        NavDetailsActivity again = PostFixtures.open(GuildWallFragment.class.getName(), guild);
        // The result is unused; the call reaches the kept post's row before the list is compared.
        shownRow(again, "Keep me");
        assertEquals(Arrays.asList("Keep me"), PostFixtures.posts(again, R.id.guild_wall_posts_list));

        TestServer.click(shownRow(wall, "Keep me").findViewById(R.id.post_btn_post_menu));
        View options = dialog(wall, PostOptionsDialog.class);
        // The message option names the post's author.
        assertEquals("Message Bob Tester", text(options, R.id.tvMessageUser));
        TestServer.click(options.findViewById(R.id.post_options_btn_message_user));
        // Messaging starts NewChatMessageActivity directly, passing the author as a DBUser extra
        // under extraUser.
        Intent chat = shadowOf(wall).getNextStartedActivity();
        assertEquals(NewChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, ((DBUser) chat.getParcelableExtra("extraUser")).getObjectId());
    }
}
