/*
 * Robolectric tests of video calls between the app, logged in as Ann, and Bob's side, which a
 * CallFixtures object drives and records as incoming sessions and event strings. One test calls
 * Bob from the calls tab and hangs up from the app; the other has Bob call, be answered in the
 * app, and hang up. Both tests reach the video tracks through CallServiceNew's current session and
 * check which tracks have renderers. tearDown closes the chat fixture and clears the CallFixtures
 * bus after each test.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.ChatFixtures.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belnovo.guildbook.CallFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBConferenceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Video calls, their camera preview and the other side's picture. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * One chat fixture for each test instance; tearDown closes it.
     */
    private final ChatFixtures chat = new ChatFixtures();

    @After
    public void tearDown() throws Exception {
        chat.close();
        CallFixtures.clearBus();
    }

    @Test
    public void videoCallShowsBothPicturesOnceAnsweredAndHangsUp() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        // Makes Ann and Bob friends so that Bob can be called from Ann's calls tab.
        CallFixtures.friends(ann, bob);
        CallFixtures bobPhone = new CallFixtures(bob);
        MainActivity main = CallFixtures.startApp(chat, ann.email);

        CallsActivity calls = CallFixtures.callFromCallsTab(chat, main, R.id.btn_video_call);
        assertEquals("Calling…", ((TextView) calls.findViewById(R.id.text_status)).getText().toString());
        chat.waitFor("Bob's phone rings", () -> bobPhone.incoming.size() == 1);
        QBRTCSession atBob = bobPhone.incoming.get(0);
        // Bob receives a video session, not an audio one.
        assertEquals(QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, atBob.getConferenceType());
        QBMediaStreamManager media = CallServiceNew.getCurrentSession().getMediaStreamManager();
        // The local camera preview has a renderer while the call is still ringing, before Bob
        // answers.
        chat.waitFor("the camera preview", () -> media.getLocalVideoTrack().getRenderer() != null);

        // Bob answers with an empty map of user info.
        atBob.acceptCall(Collections.emptyMap());
        chat.waitFor("the call screen", () -> fragment(calls, VideoCallFragment.class) != null);
        // Bob's track exists and is rendered only after the answer, alongside Ann's own preview.
        chat.waitFor("Bob's picture", () -> media.getVideoTrack(bob.qbId) != null
                && media.getVideoTrack(bob.qbId).getRenderer() != null);
        assertNotNull(media.getLocalVideoTrack().getRenderer());

        TestServer.click(calls.findViewById(R.id.btn_hang_up));
        // Bob's events record the hang-up with ann.qbId, and the app leaves the call and closes
        // the screen.
        chat.waitFor("Bob hears the hang-up", () -> bobPhone.events.contains("hung up " + ann.qbId));
        assertTrue(calls.isFinishing());
        assertFalse(CallServiceNew.isInCall());
        // Bob's track is still in the stream manager but no longer has a renderer.
        assertNull(media.getVideoTrack(bob.qbId).getRenderer());
    }

    @Test
    public void incomingVideoCallAnsweredShowsBothPictures() throws Exception {
        ChatFixtures.Peer ann = new ChatFixtures.Peer("Ann");
        ChatFixtures.Peer bob = new ChatFixtures.Peer("Bob");
        CallFixtures bobPhone = new CallFixtures(bob);
        MainActivity main = CallFixtures.startApp(chat, ann.email);

        // Bob calls Ann's qbId with the display name that the ringing screen must show.
        QBRTCSession fromBob = bobPhone.call("Bob Tester", QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, ann.qbId);
        CallsActivity calls = CallFixtures.ring(chat, main);
        assertEquals("Bob Tester", ((TextView) calls.findViewById(R.id.name_opponent)).getText().toString());
        TestServer.click(calls.findViewById(R.id.btn_accept_call));
        // Accepting in the app is seen on Bob's side as an "accepted" event with ann.qbId.
        chat.waitFor("Bob hears the answer", () -> bobPhone.events.contains("accepted " + ann.qbId));
        chat.waitFor("the call screen", () -> fragment(calls, VideoCallFragment.class) != null);
        QBMediaStreamManager media = CallServiceNew.getCurrentSession().getMediaStreamManager();
        chat.waitFor("both pictures", () -> media.getLocalVideoTrack().getRenderer() != null
                && media.getVideoTrack(bob.qbId).getRenderer() != null);

        fromBob.hangUp(Collections.emptyMap());
        // A hang-up from Bob's side is enough to close the call screen and end the call.
        chat.waitFor("the call screen closes", calls::isFinishing);
        assertFalse(CallServiceNew.isInCall());
    }
}
