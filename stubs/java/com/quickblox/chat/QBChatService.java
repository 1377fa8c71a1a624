// Stand-in for the QuickBlox SDK (not served by any registry): a device's chat connection to the in-process server (login, joined rooms, incoming messages, call signaling).
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBChatService {

    public static class ConfigurationBuilder {
        int socketTimeout;
        boolean keepAlive;
        boolean useTls;
        boolean autojoinEnabled;

        public ConfigurationBuilder setSocketTimeout(int seconds) {
            socketTimeout = seconds;
            return this;
        }

        public ConfigurationBuilder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public ConfigurationBuilder setUseTls(boolean useTls) {
            this.useTls = useTls;
            return this;
        }

        public ConfigurationBuilder setAutojoinEnabled(boolean autojoinEnabled) {
            this.autojoinEnabled = autojoinEnabled;
            return this;
        }
    }

    // Connection settings: kept, as there is no socket to apply them to.
    private static volatile boolean debugEnabled;
    private static volatile int autoSendPresenceInterval;
    private static volatile ConfigurationBuilder configuration;

    private final Backend.Device device;
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final Set<String> joinedRooms = new CopyOnWriteArraySet<>();
    private final QBIncomingMessagesManager incomingMessages;
    private final QBVideoChatWebRTCSignalingManager signaling;
    private volatile Integer userId;

    private QBChatService(Backend.Device device) {
        this.device = device;
        incomingMessages = new QBIncomingMessagesManager(device);
        signaling = new QBVideoChatWebRTCSignalingManager(device);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setDefaultAutoSendPresenceInterval(int seconds) {
        autoSendPresenceInterval = seconds;
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
        configuration = builder;
    }

    public static QBChatService getInstance() {
        Backend.Device d = Backend.device();
        synchronized (d) {
            if (d.chatService == null) {
                d.chatService = new QBChatService(d);
            }
            return d.chatService;
        }
    }

    /** null while not logged in. */
    public QBIncomingMessagesManager getIncomingMessagesManager() {
        return isLoggedIn() ? incomingMessages : null;
    }

    /** null while not logged in. */
    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return isLoggedIn() ? signaling : null;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    /** Checks the user's id (or login) and password; the connection counts as logged in at once. */
    public synchronized void login(QBUser user, final QBEntityCallback<QBUser> callback) {
        final QBUser account;
        try {
            if (isLoggedIn()) {
                throw new QBResponseException("You have already logged in chat");
            }
            account = Backend.authenticate(user.getId(), user.getLogin(), user.getPassword());
        } catch (final QBResponseException e) {
            Backend.post(device, () -> callback.onError(e));
            return;
        }
        userId = account.getId();
        for (final ConnectionListener l : connectionListeners) {
            // Listeners get null where Smack passes the XMPPConnection, and resumed is always
            // false.
            Backend.post(device, () -> {
                l.connected(null);
                l.authenticated(null, false);
            });
        }
        Backend.post(device, () -> callback.onSuccess(account, new Bundle()));
    }

    public synchronized void logout(final QBEntityCallback<Void> callback) {
        if (!isLoggedIn()) {
            Backend.post(device, () -> callback.onError(new QBResponseException("You are not logged in chat")));
            return;
        }
        disconnect();
        Backend.post(device, () -> callback.onSuccess(null, new Bundle()));
    }

    /** Logs out if needed and forgets every listener: the service starts over. */
    public synchronized void destroy() {
        if (isLoggedIn()) {
            disconnect();
        }
        connectionListeners.clear();
        incomingMessages.clear();
        signaling.close(true);
    }

    private void disconnect() {
        userId = null;
        joinedRooms.clear();
        signaling.close(false);
        for (final ConnectionListener l : connectionListeners) {
            Backend.post(device, l::connectionClosed);
        }
    }

    /** Server side: the logged-in user's id, or null. */
    public Integer getUserId() {
        return userId;
    }

    /** Server side: the ids of the group dialogs whose rooms this connection has joined. */
    public Set<String> getJoinedRooms() {
        return joinedRooms;
    }

    public Backend.Device getDevice() {
        return device;
    }
}
