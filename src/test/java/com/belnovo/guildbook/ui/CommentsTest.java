/*
 * Drives a post's comments screen end to end against the test server. A post with one comment from
 * another user is seeded, and the screen is opened from the comment button on the wall row. The
 * test then adds a comment, replies in a thread, likes a comment and deletes its own comment. Each
 * step is checked on screen, through the rows the comment list has laid out, and in the Comment
 * and Like objects stored on the server. Finally the details screen's result is handed back to the
 * wall, whose row must show the new comment count.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.PostFixtures.await;
import static com.belnovo.guildbook.TestServer.find;
import static com.belnovo.guildbook.TestServer.pointer;
import static com.belnovo.guildbook.PostFixtures.row;
import static com.belnovo.guildbook.PostFixtures.write;
import static com.belnovo.guildbook.AppFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.PostDetailsActivity;
import com.belnovo.guildbook.PostFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A post's comments screen (PostDetailsActivity with PostCommentsFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CommentsTest {

    /** The comment texts the list shows, top down, header row left out. */
    private static List<String> comments(PostDetailsActivity details) {
        // Reads only the rows the RecyclerView currently has as child views, so a comment outside
        // the laid-out area would not be listed. Adapter position 0 is the header that shows the
        // post itself, and RecyclerView.NO_POSITION is -1, so both fail the > 0 check.
        List<String> texts = new ArrayList<>();
        RecyclerView list = details.findViewById(R.id.comments_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) > 0) {
                texts.add(text(list.getChildAt(i), R.id.item_comment_text));
            }
        }
        return texts;
    }

    private static View commentRow(PostDetailsActivity details, String text) {
        return row(details, R.id.comments_list, R.id.item_comment_text, text);
    }

    private static View postRow(NavDetailsActivity wall) {
        return row(wall, R.id.guild_wall_posts_list, R.id.post_message, "Discuss");
    }

    @Test
    public void commentReplyLikeAndDeleteOnAPost() throws Exception {
        String me = PostFixtures.user("Ann");
        String bob = PostFixtures.user("Bob");
        String guild = PostFixtures.guild("Comment Guild " + System.nanoTime(), me, bob);
        String post = PostFixtures.post(bob, guild, null, "Discuss");
        // The first comment is saved straight on the server as the other user and points at the
        // post. So the wall starts with a count of one, and the screen has someone else's comment
        // to reply to, like and fail to delete.
        String first = PostFixtures.save("Comment", bob,
                new JSONObject().put("post", pointer("Post", post)).put("text", "First!"));
        NavDetailsActivity wall = PostFixtures.wall(me, guild);
        await("the post's row", () -> postRow(wall) != null
                && "1 Comment".equals(text(postRow(wall), R.id.post_comment)));

        TestServer.click(postRow(wall).findViewById(R.id.post_btn_comment));
        // The comment button starts the details screen for a result, but Robolectric only records
        // that start. So the test builds the activity itself from the recorded intent and keeps
        // the request so it can return the result later.
        ShadowActivity.IntentForResult opened = shadowOf(wall).getNextStartedActivityForResult();
        PostDetailsActivity details = AppFixtures.start(PostDetailsActivity.class, opened.intent);
        await("the post and its comment", () -> comments(details).equals(Arrays.asList("First!"))
                && "Discuss".equals(text(details.findViewById(R.id.comments_list), R.id.post_message)));

        write(details, "My comment");
        // A new comment is listed above the older one.
        await("my comment", () -> comments(details).equals(Arrays.asList("My comment", "First!")));

        // A reply opens the thread of that comment, one level deeper.
        TestServer.click(commentRow(details, "First!").findViewById(R.id.item_comment_btn_reply));
        // In a thread the replied-to comment sits in header position 0, so comments() then lists
        // only the replies.
        await("the thread of the first comment", () -> "First!".equals(text(details.findViewById(R.id.comments_list), R.id.item_comment_text)));
        write(details, "My reply");
        await("my reply in the thread", () -> comments(details).equals(Arrays.asList("My reply")));
        details.onBackPressed();
        // Back from the thread, a reply appears right under its parent and is indented further
        // than it.
        await("the comments as a tree", () -> comments(details).equals(Arrays.asList("My comment", "First!", "My reply")));
        assertTrue(commentRow(details, "My reply").getPaddingLeft()
                > commentRow(details, "First!").getPaddingLeft());
        // On the server the reply is tied to its parent through the replyTo pointer, which holds
        // the first comment's id.
        JSONObject reply = find("Comment", new JSONObject().put("text", "My reply")
                .put("post", pointer("Post", post))).getJSONObject(0);
        assertEquals(first, reply.getJSONObject("replyTo").getString("objectId"));

        await("the like button", () -> commentRow(details, "First!").findViewById(R.id.item_comment_btn_like).isEnabled());
        TestServer.click(commentRow(details, "First!").findViewById(R.id.item_comment_btn_like));
        // A like is stored as a Like object for a comment and an author. Exactly one must exist,
        // and the row's count must read 1.
        JSONObject myLike = new JSONObject().put("comment", pointer("Comment", first)).put("author", pointer("_User", me));
        await("my like of the comment", () -> find("Like", myLike).length() == 1 && "1".equals(
                text(commentRow(details, "First!"), R.id.item_comment_likes_count)));

        // Only my own comment can be deleted, by a long press.
        assertTrue(!commentRow(details, "First!").performLongClick());
        commentRow(details, "My comment").performLongClick();
        // android.R.id.button1 is the positive button of the confirmation dialog that the long
        // press opened.
        TestServer.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // The other user's comment and the reply both stay, so the post keeps two Comment objects.
        await("my comment deleted", () -> comments(details).equals(Arrays.asList("First!", "My reply"))
                && find("Comment", new JSONObject().put("post", pointer("Post", post))).length() == 2);

        // Back on the wall, the row of the post shows the new count.
        details.finish();
        // Robolectric does not pass results between activities on its own, so the details screen's
        // result code and data are delivered to the wall by hand. The count then reads 2, for the
        // first comment and the reply.
        shadowOf(wall).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        await("the new count on the wall", () -> "2 Comments".equals(
                text(postRow(wall), R.id.post_comment)));
    }
}
