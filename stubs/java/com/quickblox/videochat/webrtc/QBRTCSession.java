// Stand-in for the QuickBlox SDK (not served by any registry): one participant's side of a call; start, accept, reject and hang-up move every side's state and fire their callbacks.
package com.quickblox.videochat.webrtc;

import com.quickblox.core.server.Backend;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBConferenceType;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBRTCConnectionState;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW, QB_RTC_SESSION_GATHERING, QB_RTC_SESSION_ACTIVE, QB_RTC_SESSION_HANG_UP,
        QB_RTC_SESSION_REJECTED, QB_RTC_SESSION_CLOSE, QB_RTC_SESSION_UNKNOWN
    }

    /** Opponents that have not answered this long after the start count as not answering. */
    public static final long ANSWER_TIMEOUT_MS = 60_000;

    /** What the sides of one call share; its lock guards every side's state. */
    static final class Call {
        final String id = UUID.randomUUID().toString();
        final Integer callerId;
        final List<Integer> opponents;
        final QBConferenceType type;
        volatile Map<String, String> userInfo = Collections.emptyMap();
        final Map<Integer, QBRTCSession> sides = new ConcurrentHashMap<>();

        Call(Integer callerId, List<Integer> opponents, QBConferenceType type) {
            this.callerId = callerId;
            this.opponents = Collections.unmodifiableList(new ArrayList<>(opponents));
            this.type = type;
        }
    }

    private final QBRTCClient client;
    private final Call call;
    private final int me;
    private final Map<Integer, QBPeerChannel> channels = new ConcurrentHashMap<>();
    private final QBMediaStreamManager media = new QBMediaStreamManager();
    private final Set<QBRTCSessionStateCallback> stateCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCSignalingCallback> signalingCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCClientVideoTracksCallbacks> videoCallbacks = new CopyOnWriteArraySet<>();
    private volatile QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;
    private boolean started;
    private boolean accepted;

    QBRTCSession(QBRTCClient client, Call call, int me) {
        this.client = client;
        this.call = call;
        this.me = me;
        call.sides.put(me, this);
        if (isCaller()) {
            for (Integer id : call.opponents) {
                channels.put(id, new QBPeerChannel(QBRTCConnectionState.QB_RTC_CONNECTION_NEW));
            }
        } else {
            channels.put(call.callerId, new QBPeerChannel(QBRTCConnectionState.QB_RTC_CONNECTION_PENDING));
        }
    }

    /** The callee's side of an offer, or null when the call has ended meanwhile. */
    static QBRTCSession incoming(QBRTCClient client, Call call, int me) {
        synchronized (call) {
            QBRTCSession caller = call.sides.get(call.callerId);
            QBPeerChannel toMe = caller == null ? null : caller.channels.get(me);
            if (toMe == null || toMe.getState() != QBRTCConnectionState.QB_RTC_CONNECTION_PENDING) {
                return null;
            }
            return new QBRTCSession(client, call, me);
        }
    }

    public QBRTCSessionState getState() {
        return state;
    }

    public String getSessionID() {
        return call.id;
    }

    public QBConferenceType getConferenceType() {
        return call.type;
    }

    /** The called users (the caller excluded), on every side. */
    public List<Integer> getOpponents() {
        return new ArrayList<>(call.opponents);
    }

    /** The caller's user info. */
    public Map<String, String> getUserInfo() {
        return call.userInfo;
    }

    public Integer getCallerID() {
        return call.callerId;
    }

    /** The channel with that user; the callee has one with the caller and the users it connected to. */
    public QBPeerChannel getPeerChannel(Integer userId) {
        return channels.get(userId);
    }

    /** null once the session is closed. */
    public QBMediaStreamManager getMediaStreamManager() {
        return isClosed() ? null : media;
    }

    public void addSessionCallbacksListener(QBRTCSessionStateCallback callback) {
        stateCallbacks.add(callback);
    }

    public void removeSessionCallbacksListener(QBRTCSessionStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    public void addSignalingCallback(QBRTCSignalingCallback callback) {
        signalingCallbacks.add(callback);
    }

    public void removeSignalingCallback(QBRTCSignalingCallback callback) {
        signalingCallbacks.remove(callback);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callback) {
        videoCallbacks.add(callback);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callback) {
        videoCallbacks.remove(callback);
    }

    /** Caller: offers the call to each opponent that is logged in to chat, and starts the answer timeout. */
    public void startCall(Map<String, String> userInfo) {
        synchronized (call) {
            if (!isCaller() || started || isClosed()) {
                return;
            }
            started = true;
            call.userInfo = new HashMap<>(userInfo);
            startLocalVideo();
            for (Integer id : call.opponents) {
                channels.get(id).setState(QBRTCConnectionState.QB_RTC_CONNECTION_PENDING);
                // An offer reaches only the devices in this process whose chat user is the callee,
                // and success is reported at once; the real SDK sends the offer as a signaling
                // message through the QuickBlox chat server.
                if (QBRTCClient.offer(call, id)) {
                    sent(QBSignalingSpec.QBSignalCMD.CALL, id);
                } else {
                    final QBRTCSignalException e = new QBRTCSignalException("User " + id + " is not connected");
                    post(() -> {
                        for (QBRTCSignalingCallback c : signalingCallbacks) {
                            c.onErrorSendingPacket(QBSignalingSpec.QBSignalCMD.CALL, id, e);
                        }
                    });
                }
            }
            Backend.postDelayed(client.device, this::answerTimeout, ANSWER_TIMEOUT_MS);
        }
    }

    /** Callee: tells the caller, and connects to the caller and the other callees that accepted. */
    public void acceptCall(final Map<String, String> userInfo) {
        synchronized (call) {
            final QBRTCSession caller = call.sides.get(call.callerId);
            if (isCaller() || accepted || isClosed() || caller == null || caller.isClosed()) {
                return;
            }
            accepted = true;
            startLocalVideo();
            sent(QBSignalingSpec.QBSignalCMD.ACCEPT, call.callerId);
            caller.channels.get(me).setState(QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTING);
            caller.post(() -> {
                for (QBRTCClientSessionCallbacks c : caller.client.callbacks) {
                    c.onCallAcceptByUser(caller, me, userInfo);
                }
            });
            for (QBRTCSession other : call.sides.values()) {
                if (other != this && !other.isClosed() && (other == caller || other.accepted)) {
                    link(other);
                    other.link(this);
                }
            }
        }
    }

    /** Callee, before accepting: tells the caller and closes. */
    public void rejectCall(final Map<String, String> userInfo) {
        synchronized (call) {
            if (isCaller() || accepted || isClosed()) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_REJECTED;
            sent(QBSignalingSpec.QBSignalCMD.REJECT, call.callerId);
            final QBRTCSession caller = call.sides.get(call.callerId);
            close();
            if (caller != null && !caller.isClosed()) {
                caller.channels.get(me).setState(QBRTCConnectionState.QB_RTC_CONNECTION_REJECT);
                caller.post(() -> {
                    for (QBRTCClientSessionCallbacks c : caller.client.callbacks) {
                        c.onCallRejectByUser(caller, me, userInfo);
                    }
                });
                caller.closeIfIdle();
            }
        }
    }

    /** Leaves the call: every side still waiting for or connected to this one hears of it. No-op once closed. */
    public void hangUp(final Map<String, String> userInfo) {
        synchronized (call) {
            if (isClosed()) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_HANG_UP;
            List<QBRTCSession> peers = new ArrayList<>();
            for (Map.Entry<Integer, QBPeerChannel> e : channels.entrySet()) {
                final int peerId = e.getKey();
                QBPeerChannel channel = e.getValue();
                if (!channel.isLive()) {
                    continue;
                }
                final boolean wasConnected = channel.getState() == QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED;
                channel.setState(QBRTCConnectionState.QB_RTC_CONNECTION_HANG_UP);
                sent(QBSignalingSpec.QBSignalCMD.HANG_UP, peerId);
                if (wasConnected) {
                    post(() -> {
                        for (QBRTCSessionStateCallback c : stateCallbacks) {
                            c.onConnectionClosedForUser(this, peerId);
                        }
                    });
                }
                final QBRTCSession peer = call.sides.get(peerId);
                if (peer != null && !peer.isClosed()) {
                    peer.channels.get(me).setState(QBRTCConnectionState.QB_RTC_CONNECTION_HANG_UP);
                    peer.post(() -> {
                        for (QBRTCClientSessionCallbacks c : peer.client.callbacks) {
                            c.onReceiveHangUpFromUser(peer, me, userInfo);
                        }
                        if (wasConnected) {
                            for (QBRTCSessionStateCallback c : peer.stateCallbacks) {
                                c.onConnectionClosedForUser(peer, me);
                            }
                        }
                    });
                    peers.add(peer);
                }
            }
            close();
            for (QBRTCSession peer : peers) {
                peer.closeIfIdle();
            }
        }
    }

    private boolean isCaller() {
        return call.callerId == me;
    }

    private boolean isClosed() {
        return state == QBRTCSessionState.QB_RTC_SESSION_CLOSE;
    }

    private void post(Runnable r) {
        Backend.post(client.device, r);
    }

    private void sent(final QBSignalingSpec.QBSignalCMD cmd, final int userId) {
        post(() -> {
            for (QBRTCSignalingCallback c : signalingCallbacks) {
                c.onSuccessSendingPacket(cmd, userId);
            }
        });
    }

    private void startLocalVideo() {
        if (call.type == QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            // The local track gets no camera frames here, unlike the real SDK, where the camera
            // capturer supplies the video.
            final QBRTCVideoTrack track = media.createLocalVideoTrack();
            post(() -> {
                for (QBRTCClientVideoTracksCallbacks c : videoCallbacks) {
                    c.onLocalVideoTrackReceive(this, track);
                }
            });
        }
    }

    /** This side is now connected to peer. */
    private void link(final QBRTCSession peer) {
        QBPeerChannel channel = channels.get(peer.me);
        if (channel == null) {
            channels.put(peer.me, new QBPeerChannel(QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED));
        } else {
            channel.setState(QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED);
        }
        state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        // Here the remote track is created when the sides link and carries no media; the real SDK
        // builds it from the stream the peer connection receives.
        final QBRTCVideoTrack remote = call.type == QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? media.addRemoteVideoTrack(peer.me) : null;
        post(() -> {
            for (QBRTCSessionStateCallback c : stateCallbacks) {
                c.onConnectedToUser(this, peer.me);
            }
            if (remote != null) {
                for (QBRTCClientVideoTracksCallbacks c : videoCallbacks) {
                    c.onRemoteVideoTrackReceive(this, remote, peer.me);
                }
            }
        });
    }

    private void answerTimeout() {
        synchronized (call) {
            if (isClosed()) {
                return;
            }
            for (final Integer id : call.opponents) {
                QBPeerChannel channel = channels.get(id);
                if (channel.getState() != QBRTCConnectionState.QB_RTC_CONNECTION_PENDING) {
                    continue;
                }
                channel.setState(QBRTCConnectionState.QB_RTC_CONNECTION_NOT_ANSWER);
                post(() -> {
                    for (QBRTCClientSessionCallbacks c : client.callbacks) {
                        c.onUserNotAnswer(this, id);
                    }
                });
                final QBRTCSession callee = call.sides.get(id);
                if (callee != null && !callee.isClosed()) {
                    callee.channels.get(me).setState(QBRTCConnectionState.QB_RTC_CONNECTION_NOT_ANSWER);
                    callee.post(() -> {
                        for (QBRTCClientSessionCallbacks c : callee.client.callbacks) {
                            c.onUserNoActions(callee, id);
                        }
                    });
                    callee.close();
                }
            }
            closeIfIdle();
        }
    }

    private void closeIfIdle() {
        for (QBPeerChannel channel : channels.values()) {
            if (channel.isLive()) {
                return;
            }
        }
        close();
    }

    private void close() {
        if (isClosed()) {
            return;
        }
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSE;
        for (QBPeerChannel channel : channels.values()) {
            if (channel.isLive()) {
                channel.setState(QBRTCConnectionState.QB_RTC_CONNECTION_CLOSED);
            }
        }
        post(() -> {
            for (QBRTCClientSessionCallbacks c : client.callbacks) {
                c.onSessionStartClose(this);
            }
            for (QBRTCClientSessionCallbacks c : client.callbacks) {
                c.onSessionClosed(this);
            }
        });
    }
}
