// Stand-in for the QuickBlox SDK (not served by any registry): the device's REST session and its listeners.
package com.quickblox.auth.session;

import com.quickblox.core.server.Backend;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBSessionManager {

    public interface QBSessionListener {
        void onSessionCreated(QBSession session);

        void onSessionUpdated(QBSessionParameters parameters);

        void onSessionDeleted();

        void onSessionRestored(QBSession session);

        void onSessionExpired();
    }

    private final Backend.Device device;
    private final Set<QBSessionListener> listeners = new CopyOnWriteArraySet<>();
    private volatile QBSessionParameters parameters;

    private QBSessionManager(Backend.Device device) {
        this.device = device;
    }

    public static QBSessionManager getInstance() {
        Backend.Device d = Backend.device();
        synchronized (d) {
            if (d.sessionManager == null) {
                d.sessionManager = new QBSessionManager(d);
            }
            return d.sessionManager;
        }
    }

    /** null while no user is signed in. */
    public QBSessionParameters getSessionParameters() {
        return parameters;
    }

    public void addListener(QBSessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(QBSessionListener listener) {
        listeners.remove(listener);
    }

    /** Server side: a user signed in on this device. */
    public void sessionCreated(final QBSession session) {
        parameters = new QBSessionParameters(session.getUserId());
        for (final QBSessionListener l : listeners) {
            Backend.post(device, () -> l.onSessionCreated(session));
        }
    }

    /** Server side: the user signed out. */
    public void sessionDeleted() {
        parameters = null;
        for (final QBSessionListener l : listeners) {
            Backend.post(device, l::onSessionDeleted);
        }
    }
}
