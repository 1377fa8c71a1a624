package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovo.guildbook.ui.CallsActivity;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.MessagingFragment;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBConferenceType;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A peer's phone for call tests: the peer's call client, set up as the app sets up its own, taking
 * the calls that reach the peer's device and keeping what its calls tell it ("accepted 12" ...).
 */
public final class CallFixtures implements QBRTCClientSessionCallbacks {

    public final List<QBRTCSession> incoming = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final QBRTCClient client;

    public CallFixtures(ChatFixtures.Peer peer) throws Exception {
        client = peer.as(() -> {
            QBRTCClient c = QBRTCClient.getInstance(RuntimeEnvironment.getApplication());
            QBChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener(
                    (signaling, local) -> c.addSignaling((QBWebRTCSignaling) signaling));
            c.addSessionCallbacksListener(this);
            c.prepareToProcessCalls();
            return c;
        });
    }

    /** Makes the two users friends, as the Calls tab lists only friends. */
    public static void friends(ChatFixtures.Peer a, ChatFixtures.Peer b) throws Exception {
        TestServer.rest("POST", "classes/Relations", new JSONObject().put("type", "friend").put("status", "approved")
                .put("user1", ChatFixtures.pointer(a.parseId)).put("user2", ChatFixtures.pointer(b.parseId)));
    }

    /** Starts the app as the user, with mic and camera allowed, and waits until it takes calls. */
    public static MainActivity startApp(ChatFixtures chat, String email) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity main = chat.startApp(email);
        chat.waitFor("the call client", () -> ShadowLog.getLogsForTag("CallServiceNew").stream()
                .anyMatch(l -> l.msg.equals("Already logged in") || l.msg.equals("Logged into chat successfully!")));
        return main;
    }

    /** Opens the chat tab's Calls list, taps the button on the only friend's row, and follows to the call screen. */
    public static CallsActivity callFromCallsTab(ChatFixtures chat, MainActivity main, int button) throws Exception {
        TestServer.click(callsTab(chat, main, 1).getChildAt(0).findViewById(button));
        return (CallsActivity) chat.follow(main);
    }

    /** Opens the chat tab's Calls list and waits until it shows that many friends. */
    public static ListView callsTab(ChatFixtures chat, MainActivity main, int friends) throws Exception {
        TestServer.click(main.findViewById(R.id.tab_chat));
        View messaging = ChatFixtures.fragment(main, MessagingFragment.class).getView();
        TestServer.click(messaging.findViewById(R.id.btn_calls));
        ListView list = messaging.findViewById(R.id.list_messages);
        chat.waitFor(friends + " friends in the Calls list", () -> rows(list).size() == friends);
        return list;
    }

    /** The list's rows by the name they show. */
    public static Map<String, View> rows(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    /** Waits for the call that the app's call service announces, and opens the screen it starts. */
    public static CallsActivity ring(ChatFixtures chat, MainActivity main) throws Exception {
        chat.waitFor("the incoming call", CallServiceNew::isIncomingInProgress);
        return (CallsActivity) chat.follow(main);
    }

    /** Drops what a test's call screens left registered on the app-wide bus. */
    public static void clearBus() throws Exception {
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(GBApplication.getMainBus())).clear();
    }

    /** Calls the users, introducing the peer by the given name. */
    public QBRTCSession call(String fullName, QBConferenceType type, Integer... users) {
        QBRTCSession session = client.createNewSessionWithOpponents(Arrays.asList(users), type);
        session.startCall(Collections.singletonMap("fullName", fullName));
        return session;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        incoming.add(session);
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
        events.add("not answered " + userId);
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        events.add("rejected " + userId);
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        events.add("accepted " + userId);
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        events.add("hung up " + userId);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        events.add("closed");
    }
}
