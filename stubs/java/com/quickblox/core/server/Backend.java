// Stand-in for the QuickBlox SDK (not served by any registry): the in-process server (accounts, files, devices) shared by every client object in the JVM.
package com.quickblox.core.server;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.ChatServer;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Backend {

    /**
     * One installation of the app: the REST session, chat connection and call client that the
     * getInstance() methods hand out. The app runs as the first device. A test acts as another
     * user by making a second device current with use(newDevice()), working through the ordinary
     * SDK classes, and switching back; callbacks always run with their own device current.
     */
    public static final class Device {
        public QBSessionManager sessionManager;
        public QBChatService chatService;
        public QBRTCClient rtcClient;
    }

    private static final List<Device> DEVICES = new CopyOnWriteArrayList<>();
    private static volatile Device current = newDevice();

    private static final Map<String, QBUser> USERS = new HashMap<>();
    private static final Map<Integer, QBFile> FILES = new HashMap<>();
    private static final Map<String, byte[]> CONTENT = new HashMap<>();
    private static int lastId = 10000;

    private Backend() {
    }

    public static Device newDevice() {
        Device d = new Device();
        DEVICES.add(d);
        return d;
    }

    public static Device device() {
        return current;
    }

    public static void use(Device device) {
        current = device;
    }

    public static List<Device> devices() {
        return DEVICES;
    }

    /** Forgets all server data and devices; the app gets a fresh current device. Ids keep counting, never given twice. */
    public static void reset() {
        synchronized (Backend.class) {
            DEVICES.clear();
            current = newDevice();
            USERS.clear();
            FILES.clear();
            CONTENT.clear();
        }
        ChatServer.reset();
    }

    public static void post(Device device, Runnable r) {
        postDelayed(device, r, 0);
    }

    /** Runs r on the main thread with device current, as the device's own callbacks run. */
    public static void postDelayed(final Device device, final Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Device previous = current;
            current = device;
            try {
                r.run();
            } finally {
                current = previous;
            }
        }, delayMs);
    }

    public static synchronized int nextId() {
        return ++lastId;
    }

    /** The user id of the current device's REST session. */
    public static int sessionUserId() throws QBResponseException {
        QBSessionParameters p = QBSessionManager.getInstance().getSessionParameters();
        if (p == null) {
            throw new QBResponseException("Unauthorized");
        }
        return p.getUserId();
    }

    // Accounts

    public static synchronized QBUser signUp(String login, String password) throws QBResponseException {
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            throw new QBResponseException("login and password are required");
        }
        if (USERS.containsKey(login)) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = new QBUser(login, password);
        stored.setId(nextId());
        USERS.put(login, stored);
        return publicCopy(stored);
    }

    /** Checks the credentials (by id when one is given, else by login) and returns the account. */
    public static synchronized QBUser authenticate(Integer id, String login, String password)
            throws QBResponseException {
        QBUser stored = id != null ? userById(id) : USERS.get(login);
        if (stored == null || !stored.getPassword().equals(password)) {
            throw new QBResponseException("Unauthorized");
        }
        return publicCopy(stored);
    }

    public static synchronized QBUser findUser(String login) throws QBResponseException {
        QBUser stored = login == null ? null : USERS.get(login);
        if (stored == null) {
            throw new QBResponseException("Entity you are looking for was not found.");
        }
        return publicCopy(stored);
    }

    public static synchronized QBUser userById(int id) {
        for (QBUser u : USERS.values()) {
            if (u.getId() == id) {
                return u;
            }
        }
        return null;
    }

    private static QBUser publicCopy(QBUser stored) {
        QBUser u = new QBUser(stored.getLogin(), null);
        u.setId(stored.getId());
        return u;
    }

    // Content

    public static synchronized QBFile putFile(String name, byte[] data) {
        QBFile f = new QBFile(nextId(), UUID.randomUUID().toString().replace("-", ""), name);
        FILES.put(f.getId(), f);
        CONTENT.put(f.getUid(), data);
        return f;
    }

    public static synchronized QBFile getFile(int id) throws QBResponseException {
        QBFile f = FILES.get(id);
        if (f == null) {
            throw new QBResponseException("File not found");
        }
        return f;
    }

    public static synchronized byte[] getContent(String uid) throws QBResponseException {
        byte[] data = uid == null ? null : CONTENT.get(uid);
        if (data == null) {
            throw new QBResponseException("File not found");
        }
        return data;
    }
}
