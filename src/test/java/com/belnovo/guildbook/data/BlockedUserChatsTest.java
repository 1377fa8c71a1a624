/*
 * Inserts four private, undeleted dialogs through the content provider, each listing its users as
 * comma-separated ids. It blocks a user whose QuickBlox id is 2 through DBManager, then reads back
 * each dialog's deleted flag.
 */
package com.belnovo.guildbook.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belnovo.guildbook.model.DBUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Blocking a user marks their private chats deleted, and no one else's. */
@RunWith(RobolectricTestRunner.class)
public class BlockedUserChatsTest {

    /**
     * Returns the inserted row's Uri, which deleted() queries directly.
     */
    private static Uri chat(ContentResolver cr, String dialogId, String users) {
        ContentValues values = new ContentValues();
        values.put("dialogId", dialogId);
        values.put("users", users);
        values.put("type", "private");
        values.put("deleted", 0);
        return cr.insert(GuildBook.Dialogs.CONTENT_URI, values);
    }

    /**
     * Assumes the row exists; moveToFirst's result is not checked.
     */
    private static int deleted(ContentResolver cr, Uri chat) {
        try (Cursor c = cr.query(chat, new String[] {"deleted"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void blockingHidesOnlyTheBlockedUsersPrivateChats() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri bobSecond = chat(cr, "with-bob", "1, 2");
        Uri bobFirst = chat(cr, "bob-asked", "2, 7");
        // Carl's "1, 12" and Dan's "21, 3" hold the digit 2 only inside other ids, so the
        // assertions require a match on the whole id 2 rather than on a substring.
        Uri carl = chat(cr, "with-carl", "1, 12");
        Uri dan = chat(cr, "with-dan", "21, 3");
        DBUser bob = new DBUser(-1, 0, 20, 1, "bob", "Bob", "Tester", null, null, null, null);
        // The dialogs list QuickBlox ids, and the assertions expect blocking to match them against
        // this value.
        bob.setQbId(2);

        DBManager.getInstance(RuntimeEnvironment.getApplication()).setUserBlocked(bob);

        assertEquals(1, deleted(cr, bobSecond));
        assertEquals(1, deleted(cr, bobFirst));
        assertEquals(0, deleted(cr, carl));
        assertEquals(0, deleted(cr, dan));
    }
}
