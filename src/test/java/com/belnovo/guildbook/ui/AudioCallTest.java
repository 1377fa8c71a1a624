/*
 * Robolectric tests of audio calls between the signed-in app user ann and peer devices driven by
 * CallFixtures, which collect incoming QBRTCSession objects and event strings such as "hung up
 * <qbId>". They cover a private outgoing call, declining, answering or missing an incoming one,
 * the answer timeout on both sides, the mic and speaker buttons, and group calls. Tests wait on
 * these peer records and on the app's screens, and check the static CallServiceNew flags isInCall
 * and isIncomingInProgress. Each test gets fresh peers who are friends from setUp, and tearDown
 * closes the chat fixtures and clears the bus so nothing carries over between tests.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.ChatFixtures.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovo.guildbook.CallFixtures;
import com.belnovo.guildbook.ChatFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCSession.QBRTCSessionState;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBConferenceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Audio calls from the chat tab's Calls part, incoming calls, and what a call offers. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {

    private static final QBConferenceType AUDIO = QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

    /**
     * Owns the app-side chat helpers for one test; closed in tearDown.
     */
    private final ChatFixtures chat = new ChatFixtures();
    private ChatFixtures.Peer ann;
    private ChatFixtures.Peer bob;
    /**
     * Plays bob's side of each call: it records the sessions offered to bob and what he hears
     * back.
     */
    private CallFixtures bobPhone;

    @Before
    public void setUp() throws Exception {
        ann = new ChatFixtures.Peer("Ann");
        bob = new ChatFixtures.Peer("Bob");
        // The two peers are made friends before the app starts, so bob is in ann's Calls list.
        CallFixtures.friends(ann, bob);
        bobPhone = new CallFixtures(bob);
    }

    @After
    public void tearDown() throws Exception {
        chat.close();
        // The bus is cleared after chat closes, so no call event from this test reaches the next
        // one.
        CallFixtures.clearBus();
    }

    @Test
    public void privateAudioCallToFriendConnectsWhenAnswered() throws Exception {
        MainActivity main = CallFixtures.startApp(chat, ann.email);

        // callBob returns only once bob's phone has one incoming session, so index 0 below exists.
        CallsActivity calls = callBob(main);
        assertEquals("Bob Tester", text(calls, R.id.name_opponent));
        QBRTCSession atBob = bobPhone.incoming.get(0);
        // The session offered to bob carries the caller's full name in its user info and ann's
        // QuickBlox id as the caller.
        assertEquals("Ann Tester", atBob.getUserInfo().get("fullName"));
        assertEquals(Integer.valueOf(ann.qbId), atBob.getCallerID());

        // Accepting on bob's side should switch the calling screen to AudioPrivateCallFragment.
        atBob.acceptCall(Collections.emptyMap());
        chat.waitFor("the call screen", () -> fragment(calls, AudioPrivateCallFragment.class) != null);
        assertEquals("In call", text(calls, R.id.text_status));
        assertTrue(CallServiceNew.isInCall());

        // A second caller meanwhile is turned away, and this call goes on.
        CallFixtures caraPhone = new CallFixtures(new ChatFixtures.Peer("Cara"));
        // A third peer calls ann while she is already talking to bob.
        caraPhone.call("Cara Tester", AUDIO, ann.qbId);
        // The app answers the second caller by hanging up, which cara's phone records as "hung up"
        // plus ann's id.
        chat.waitFor("Cara turned away", () -> caraPhone.events.contains("hung up " + ann.qbId));
        // Runs pending main-thread work first, so a late close of the call screen would show up in
        // the next assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(calls.isFinishing());
        assertTrue(CallServiceNew.isInCall());
    }

    @Test
    public void incomingCallIsDeclinedOrAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
        MainActivity main = CallFixtures.startApp(chat, ann.email);

        // The session is kept so its state can be checked after the decline.
        QBRTCSession declined = bobPhone.call("Bob Tester", AUDIO, ann.qbId);
        CallsActivity ringing = CallFixtures.ring(chat, main);
        assertEquals("Bob Tester", text(ringing, R.id.name_opponent));
        // Declining should send a rejection to bob, close the ringing screen and close bob's
        // session.
        TestServer.click(ringing.findViewById(R.id.btn_cancel_call));
        chat.waitFor("Bob hears the refusal", () -> bobPhone.events.contains("rejected " + ann.qbId));
        assertTrue(ringing.isFinishing());
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSE, declined.getState());
        assertFalse(CallServiceNew.isIncomingInProgress());

        // A second call from bob, this time answered from the ringing screen's accept button.
        QBRTCSession answered = bobPhone.call("Bob Tester", AUDIO, ann.qbId);
        CallsActivity calls = CallFixtures.ring(chat, main);
        TestServer.click(calls.findViewById(R.id.btn_accept_call));
        chat.waitFor("Bob hears the answer", () -> bobPhone.events.contains("accepted " + ann.qbId));
        assertNotNull(fragment(calls, AudioPrivateCallFragment.class));
        // The caller hanging up must close ann's call screen and clear the in-call flag.
        answered.hangUp(Collections.emptyMap());
        chat.waitFor("the call screen closes", calls::isFinishing);
        assertFalse(CallServiceNew.isInCall());

        // A caller who gives up before the answer closes the ringing screen too.
        QBRTCSession givenUp = bobPhone.call("Bob Tester", AUDIO, ann.qbId);
        CallsActivity missed = CallFixtures.ring(chat, main);
        // Bob hangs up before ann answers.
        givenUp.hangUp(Collections.emptyMap());
        chat.waitFor("the ringing screen closes", missed::isFinishing);
        assertFalse(CallServiceNew.isIncomingInProgress());
    }

    @Test
    public void callNobodyAnswersEndsAfterTheAnswerTime() throws Exception {
        MainActivity main = CallFixtures.startApp(chat, ann.email);

        CallsActivity calling = callBob(main);
        // Advances the main looper's clock by ANSWER_TIMEOUT_MS, so the answer timer fires with no
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QBRTCSession.ANSWER_TIMEOUT_MS));
        chat.waitFor("the calling screen closes", calling::isFinishing);
        // The status text stays readable on the finishing screen, so it can be checked after the
        // wait.
        assertEquals("The user is not answering", text(calling, R.id.text_status));
        assertFalse(CallServiceNew.isInCall());
        // The unanswered call is closed on bob's side as well.
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSE, bobPhone.incoming.get(0).getState());

        // Unanswered on this side: the ringing screen closes and the caller is told.
        bobPhone.call("Bob Tester", AUDIO, ann.qbId);
        CallsActivity ringing = CallFixtures.ring(chat, main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QBRTCSession.ANSWER_TIMEOUT_MS));
        chat.waitFor("the ringing screen closes", ringing::isFinishing);
        // On the receiving side the timeout should reach the caller as "not answered" plus ann's
        // id.
        assertTrue(bobPhone.events.contains("not answered " + ann.qbId));
        assertFalse(CallServiceNew.isIncomingInProgress());
    }

    @Test
    public void inCallTheMicMutesTheSpeakerSwitchesAndHangingUpEndsBothSides() throws Exception {
        MainActivity main = CallFixtures.startApp(chat, ann.email);
        CallsActivity calls = callBob(main);
        QBRTCSession atBob = bobPhone.incoming.get(0);
        atBob.acceptCall(Collections.emptyMap());
        chat.waitFor("the call screen", () -> fragment(calls, AudioPrivateCallFragment.class) != null);
        // The app's own session is kept so its state can be checked after both hang-ups.
        QBRTCSession session = CallServiceNew.getCurrentSession();

        // Each press of the mic button flips the local audio track: the first press disables it,
        // the second enables it again.
        TestServer.click(calls.findViewById(R.id.btn_mic));
        assertFalse(enabled(session.getMediaStreamManager().getLocalAudioTrack()));
        TestServer.click(calls.findViewById(R.id.btn_mic));
        assertTrue(enabled(session.getMediaStreamManager().getLocalAudioTrack()));
        // The speaker button alternates Speaker and Earpiece, which the tests see only in the last
        // log line of the CallServiceNew tag.
        TestServer.click(calls.findViewById(R.id.btn_speaker_mode));
        assertEquals("Audio state changed to: Speaker", lastLog());
        TestServer.click(calls.findViewById(R.id.btn_speaker_mode));
        assertEquals("Audio state changed to: Earpiece", lastLog());

        // Ending the call from ann's side should reach bob, close his session and close the call
        // screen.
        TestServer.click(calls.findViewById(R.id.btn_end_call));
        chat.waitFor("Bob hears the hang-up", () -> bobPhone.events.contains("hung up " + ann.qbId));
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSE, atBob.getState());
        assertTrue(calls.isFinishing());
        assertFalse(CallServiceNew.isInCall());

        // Hanging up a call that is over changes nothing on either side.
        int heard = bobPhone.events.size();
        atBob.hangUp(Collections.emptyMap());
        ShadowLooper.idleMainLooper();
        assertEquals(heard, bobPhone.events.size());
        assertEquals(QBRTCSessionState.QB_RTC_SESSION_CLOSE, session.getState());
    }

    @Test
    public void groupAudioCallNeedsTwoFriendsAndGoesOnUntilTheCallerLeaves() throws Exception {
        ChatFixtures.Peer cara = new ChatFixtures.Peer("Cara");
        // With cara added, ann has two friends, enough for a group call.
        CallFixtures.friends(cara, ann);
        CallFixtures caraPhone = new CallFixtures(cara);
        MainActivity main = CallFixtures.startApp(chat, ann.email);
        // Opens the Calls part of the chat tab before the new-call button is used.
        CallFixtures.callsTab(chat, main, 2);

        TestServer.click(main.findViewById(R.id.fab_new_message));
        // The new-call button opens a CallsActivity with a friend picker.
        CallsActivity calls = (CallsActivity) chat.follow(main);
        ListView friends = calls.findViewById(R.id.list_opponents);
        // rows maps each row's label to its view; the test waits for both friends to be listed.
        chat.waitFor("the friends to pick", () -> CallFixtures.rows(friends).size() == 2);
        TestServer.click(CallFixtures.rows(friends).get("Bob Tester"));
        TestServer.click(calls.getWindow().getDecorView().findViewById(R.id.action_call));
        // One chosen friend is refused with a toast, and no call reaches bob.
        assertEquals("Select at least 2 people to call", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bobPhone.incoming.size());

        TestServer.click(CallFixtures.rows(friends).get("Cara Tester"));
        TestServer.click(calls.getWindow().getDecorView().findViewById(R.id.action_call));
        chat.waitFor("both phones ring", () -> bobPhone.incoming.size() == 1 && caraPhone.incoming.size() == 1);
        List<Integer> opponents = bobPhone.incoming.get(0).getOpponents();
        // The opponents are compared as sets, since their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(bob.qbId, cara.qbId)), new HashSet<>(opponents));
        bobPhone.incoming.get(0).acceptCall(Collections.emptyMap());
        caraPhone.incoming.get(0).acceptCall(Collections.emptyMap());
        // Each member row's label gains "(Connected)" once that peer has accepted.
        chat.waitFor("both in the call", () -> CallFixtures.rows(friends).keySet().containsAll(
                Arrays.asList("Bob Tester (Connected)", "Cara Tester (Connected)")));

        TestServer.click(calls.findViewById(R.id.btn_end_call));
        // Ann leaving ends the group call for both peers.
        chat.waitFor("both hear the hang-up", () -> bobPhone.events.contains("hung up " + ann.qbId)
                && caraPhone.events.contains("hung up " + ann.qbId));
        assertFalse(CallServiceNew.isInCall());

        // Bob's group call to Ann and Cara: Ann answers into the group screen, which stays while Cara
        // leaves (the last call's screen, gone, ends nothing) and closes when Bob leaves.
        chat.destroyFinished();
        // Bob calls ann and cara together, so each gets a session for this call.
        QBRTCSession fromBob = bobPhone.call("Bob Tester", AUDIO, ann.qbId, cara.qbId);
        CallsActivity ringing = CallFixtures.ring(chat, main);
        // An incoming group call is marked by "(Group call)" after the caller's name.
        assertEquals("Bob Tester (Group call)", text(ringing, R.id.name_opponent));
        // Cara's phone now holds two sessions; index 1 is this call.
        chat.waitFor("Cara's phone rings", () -> caraPhone.incoming.size() == 2);
        caraPhone.incoming.get(1).acceptCall(Collections.emptyMap());
        TestServer.click(ringing.findViewById(R.id.btn_accept_call));
        ListView members = ringing.findViewById(R.id.list_opponents);
        chat.waitFor("Ann in the group call", () -> CallFixtures.rows(members).keySet().containsAll(
                Arrays.asList("Bob Tester (Connected)", "Cara Tester (Connected)")));
        caraPhone.incoming.get(1).hangUp(Collections.emptyMap());
        // A member who leaves stays listed with the "(Hang up)" label, and the call goes on for
        // the others.
        chat.waitFor("Cara gone", () -> CallFixtures.rows(members).containsKey("Cara Tester (Hang up)"));
        assertTrue(CallServiceNew.isInCall());
        // The call ends for ann only when bob, the caller, hangs up.
        fromBob.hangUp(Collections.emptyMap());
        chat.waitFor("the group screen closes", ringing::isFinishing);
        assertFalse(CallServiceNew.isInCall());
    }

    /** Calls Bob from his row in the Calls list; returns the calling screen once his phone rings. */
    private CallsActivity callBob(MainActivity main) throws Exception {
        // Presses the audio-call button on bob's row in the Calls part.
        CallsActivity calls = CallFixtures.callFromCallsTab(chat, main, R.id.btn_audio_call);
        chat.waitFor("Bob's phone rings", () -> bobPhone.incoming.size() == 1);
        return calls;
    }

    private static String text(CallsActivity calls, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) calls.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private boolean field named enabled from the track's own class; getDeclaredField
     * does not look at superclasses, so a field declared higher up throws NoSuchFieldException.
     */
    private static boolean enabled(Object track) throws Exception {
        Field enabled = track.getClass().getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(track);
    }

    private static String lastLog() {
        // Takes the last entry logged under the CallServiceNew tag; with no entries, get(-1)
        // throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CallServiceNew");
        return logs.get(logs.size() - 1).msg;
    }
}
