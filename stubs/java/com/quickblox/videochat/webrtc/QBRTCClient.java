// Stand-in for the QuickBlox SDK (not served by any registry): a device's call client; starts calls and turns offers from the in-process server into new sessions.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.core.server.Backend;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.webrtc.CameraVideoCapturer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCClient {

    final Backend.Device device;
    final Set<QBRTCClientSessionCallbacks> callbacks = new CopyOnWriteArraySet<>();
    private final Set<QBWebRTCSignaling> signalings = new CopyOnWriteArraySet<>();
    private volatile boolean processingCalls;
    private volatile CameraVideoCapturer.CameraEventsHandler cameraErrorHandler;

    private QBRTCClient(Backend.Device device) {
        this.device = device;
    }

    /** One client per device, whatever the context. */
    public static QBRTCClient getInstance(Context context) {
        Backend.Device d = Backend.device();
        synchronized (d) {
            if (d.rtcClient == null) {
                d.rtcClient = new QBRTCClient(d);
            }
            return d.rtcClient;
        }
    }

    public void setCameraErrorHendler(CameraVideoCapturer.CameraEventsHandler handler) {
        cameraErrorHandler = handler;
    }

    /** Stops taking calls and forgets the session callbacks, until prepared again. */
    public void destroy() {
        processingCalls = false;
        callbacks.clear();
    }

    public void addSignaling(QBWebRTCSignaling signaling) {
        signalings.add(signaling);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        callbacks.add(listener);
    }

    /** From now on offers that arrive over an added signaling become new sessions. */
    public void prepareToProcessCalls() {
        processingCalls = true;
    }

    /** A call from this device's chat user to the opponents; it starts with startCall. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        if (opponents.isEmpty() || opponents.size() > QBRTCConfig.getMaxOpponentsCount()) {
            throw new IllegalArgumentException("A call needs 1 to " + QBRTCConfig.getMaxOpponentsCount() + " opponents");
        }
        QBChatService chat = device.chatService;
        Integer me = chat == null ? null : chat.getUserId();
        if (me == null) {
            throw new IllegalStateException("Log in to chat before calling");
        }
        return new QBRTCSession(this, new QBRTCSession.Call(me, opponents, type), me);
    }

    /** Sends the offer to each chat connection of calleeId; false when the callee is offline. */
    static boolean offer(final QBRTCSession.Call call, final int calleeId) {
        boolean reached = false;
        for (final Backend.Device d : Backend.devices()) {
            QBChatService chat = d.chatService;
            Integer user = chat == null ? null : chat.getUserId();
            if (user == null || user != calleeId) {
                continue;
            }
            reached = true;
            final QBWebRTCSignaling signaling = chat.getVideoChatWebRTCSignalingManager().signalingWith(call.callerId);
            Backend.post(d, () -> {
                QBRTCClient client = d.rtcClient;
                if (client != null && client.processingCalls && client.signalings.contains(signaling)) {
                    client.receive(call, calleeId);
                }
            });
        }
        return reached;
    }

    private void receive(QBRTCSession.Call call, int me) {
        QBRTCSession session = QBRTCSession.incoming(this, call, me);
        if (session != null) {
            for (QBRTCClientSessionCallbacks c : callbacks) {
                c.onReceiveNewSession(session);
            }
        }
    }
}
