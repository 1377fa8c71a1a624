// Stand-in for the QuickBlox SDK (not served by any registry): opens one call signaling channel per peer on a chat connection.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.server.Backend;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBVideoChatWebRTCSignalingManager {

    private final Backend.Device device;
    private final Set<QBVideoChatSignalingManagerListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Integer, QBWebRTCSignaling> channels = new ConcurrentHashMap<>();

    QBVideoChatWebRTCSignalingManager(Backend.Device device) {
        this.device = device;
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.add(listener);
    }

    /** Server side: the channel with peerId; a new one is announced to the listeners (on the main thread). */
    public QBWebRTCSignaling signalingWith(int peerId) {
        QBWebRTCSignaling s = channels.get(peerId);
        if (s == null) {
            final QBWebRTCSignaling created = new QBWebRTCSignaling();
            channels.put(peerId, created);
            for (final QBVideoChatSignalingManagerListener l : listeners) {
                Backend.post(device, () -> l.signalingCreated(created, false));
            }
            s = created;
        }
        return s;
    }

    void close(boolean dropListeners) {
        channels.clear();
        if (dropListeners) {
            listeners.clear();
        }
    }
}
