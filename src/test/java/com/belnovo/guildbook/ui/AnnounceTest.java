package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.QBRestChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Issue 10, job 6: a leader's guild announcement reaches each member as a private message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatFixtures.App.class)
public class AnnounceTest {

    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void announcementReachesEachMemberPrivately() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        String guildId = ChatFixtures.createGuild("raiders", ann.parseId, bob.parseId, cara.parseId);
        MainActivity main = chat.startApp(ann.email);

        Bundle args = new Bundle();
        args.putString("objectId", guildId);
        main.showFragment(GuildWallFragment.class.getName(), args, true);
        NavDetailsActivity details = (NavDetailsActivity) chat.follow(main);
        chat.waitFor("the leader's Announce button",
                () -> details.findViewById(R.id.guild_wall_btn_announce).getVisibility() == View.VISIBLE);
        TestServer.click(details.findViewById(R.id.guild_wall_button_announce));
        AnnounceFragment announce = ChatFixtures.fragment(details, AnnounceFragment.class);
        shadowOf(details).clickMenuItem(R.id.action_send_broadcast);
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) announce.getView().findViewById(R.id.et_announce)).setText("Raid at 8");
        shadowOf(details).clickMenuItem(R.id.action_send_broadcast);

        chat.waitFor("both members get it", () -> bob.bodies().equals(Arrays.asList("Raid at 8"))
                && cara.bodies().equals(Arrays.asList("Raid at 8")));
        assertEquals(QBDialogType.PRIVATE, bob.as(() -> QBRestChatService.getChatDialogById(
                bob.privateDialogWith(ann.qbId)).perform()).getType());
    }
}
