// Stand-in for the QuickBlox SDK (not served by any registry): the in-process chat server's dialogs, message history and delivery.
package com.quickblox.chat.model;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChatServer {

    private static final class Dialog {
        String id;
        QBDialogType type;
        int owner;
        String name;
        String photo;
        final List<Integer> occupants = new ArrayList<>();
        final List<QBChatMessage> history = new ArrayList<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        long lastActivity;
    }

    /**
     * Dialogs live only in this process's static memory and reset() empties them; QuickBlox keeps
     * dialogs on its own servers.
     */
    private static final Map<String, Dialog> DIALOGS = new HashMap<>();
    private static long activity;

    private ChatServer() {
    }

    public static synchronized void reset() {
        DIALOGS.clear();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Occupants are the creator plus the known users asked for; a private dialog of two users exists once. */
    public static synchronized QBChatDialog create(QBChatDialog request, int me) throws QBResponseException {
        if (request.type == null) {
            throw new QBResponseException("type is required");
        }
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(me);
        for (Integer id : request.occupantsIds) {
            if (id != null && Backend.userById(id) != null) {
                ids.add(id);
            }
        }
        Dialog d = null;
        if (request.type == QBDialogType.PRIVATE) {
            if (ids.size() != 2) {
                throw new QBResponseException("A private dialog needs one other existing user");
            }
            for (Dialog existing : DIALOGS.values()) {
                if (existing.type == QBDialogType.PRIVATE && existing.occupants.containsAll(ids)) {
                    d = existing;
                }
            }
        }
        if (d == null) {
            d = new Dialog();
            d.id = newId();
            d.type = request.type;
            d.owner = me;
            d.name = request.name;
            d.photo = request.photo;
            d.occupants.addAll(ids);
            d.lastActivity = ++activity;
            DIALOGS.put(d.id, d);
        }
        QBChatDialog view = view(d, me);
        view.chatService = request.chatService;
        return view;
    }

    public static synchronized QBChatDialog get(String dialogId, int me) throws QBResponseException {
        return view(visible(dialogId, me), me);
    }

    /** The user's dialogs of that type, the most recently active first. */
    public static synchronized ArrayList<QBChatDialog> list(QBDialogType type, int limit, int me) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : DIALOGS.values()) {
            if (d.type == type && (d.type == QBDialogType.PUBLIC_GROUP || d.occupants.contains(me))) {
                found.add(d);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.lastActivity, a.lastActivity));
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (Dialog d : found.subList(0, Math.min(limit, found.size()))) {
            result.add(view(d, me));
        }
        return result;
    }

    /** Occupants may rename and add users; only the creator may remove others. */
    public static synchronized QBChatDialog updateGroup(QBChatDialog dialog, List<Integer> add, List<Integer> remove,
                                                         int me) throws QBResponseException {
        Dialog d = visible(dialog.dialogId, me);
        if (d.type == QBDialogType.PRIVATE || !d.occupants.contains(me)) {
            throw new QBResponseException("You don't have appropriate permissions to perform this operation");
        }
        for (Integer id : remove) {
            if (id != me && me != d.owner) {
                throw new QBResponseException("You don't have appropriate permissions to perform this operation");
            }
        }
        if (dialog.name != null) {
            d.name = dialog.name;
        }
        for (Integer id : add) {
            if (!d.occupants.contains(id) && Backend.userById(id) != null) {
                d.occupants.add(id);
            }
        }
        d.occupants.removeAll(remove);
        return view(d, me);
    }

    static synchronized boolean mayJoin(String dialogId, int user) {
        Dialog d = DIALOGS.get(dialogId);
        return d != null && d.type != QBDialogType.PRIVATE
                && (d.type == QBDialogType.PUBLIC_GROUP || d.occupants.contains(user));
    }

    /**
     * Stores the message (when asked to) and delivers a copy to each recipient connection: the other
     * occupant of a private dialog, or every occupant's connection that joined a group's room.
     */
    static void send(String dialogId, QBChatMessage message, QBChatService from) {
        Integer sender = from.getUserId();
        String error = null;
        List<QBChatService> targets = new ArrayList<>();
        QBChatMessage sent = null;
        synchronized (ChatServer.class) {
            Dialog d = DIALOGS.get(dialogId);
            boolean isPrivate = d != null && d.type == QBDialogType.PRIVATE;
            if (d == null || !d.occupants.contains(sender) && d.type != QBDialogType.PUBLIC_GROUP) {
                error = "You are not an occupant of this dialog";
            } else if (!isPrivate && !from.getJoinedRooms().contains(dialogId)) {
                error = "You must join the room before sending to it";
            } else {
                message.id = newId();
                message.senderId = sender;
                sent = message.copy();
                sent.dialogId = dialogId;
                sent.dateSent = System.currentTimeMillis() / 1000;
                if (message.saveToHistory) {
                    d.history.add(sent);
                    d.lastActivity = ++activity;
                    for (Integer o : d.occupants) {
                        d.unread.put(o, o.equals(sender) ? 0 : d.unread.getOrDefault(o, 0) + 1);
                    }
                }
                // Copies go only to chat connections of devices registered with this in-process
                // Backend; QuickBlox delivers them over each recipient's XMPP connection to its
                // chat server.
                for (Backend.Device device : Backend.devices()) {
                    QBChatService c = device.chatService;
                    Integer user = c == null ? null : c.getUserId();
                    if (user != null && (isPrivate ? !user.equals(sender) && d.occupants.contains(user)
                            : c.getJoinedRooms().contains(dialogId)
                            && (d.occupants.contains(user) || d.type == QBDialogType.PUBLIC_GROUP))) {
                        targets.add(c);
                    }
                }
            }
        }
        if (error != null) {
            from.getIncomingMessagesManager().deliverError(dialogId, new QBChatException(error), message, sender);
        }
        for (QBChatService c : targets) {
            c.getIncomingMessagesManager().deliver(dialogId, sent.copy(), sender);
        }
    }

    private static Dialog visible(String dialogId, int me) throws QBResponseException {
        Dialog d = dialogId == null ? null : DIALOGS.get(dialogId);
        if (d == null) {
            throw new QBResponseException("Entity you are looking for was not found.");
        }
        if (d.type != QBDialogType.PUBLIC_GROUP && !d.occupants.contains(me)) {
            throw new QBResponseException("You don't have appropriate permissions to perform this operation");
        }
        return d;
    }

    private static QBChatDialog view(Dialog d, int me) {
        QBChatDialog v = new QBChatDialog();
        v.dialogId = d.id;
        v.type = d.type;
        v.name = d.name;
        v.photo = d.photo;
        v.userId = d.owner;
        v.occupantsIds = new ArrayList<>(d.occupants);
        if (d.type == QBDialogType.PRIVATE) {
            for (Integer o : d.occupants) {
                if (o != me) {
                    v.recipientId = o;
                    QBUser other = Backend.userById(o);
                    v.name = other == null ? null : other.getLogin();
                }
            }
        } else {
            // The room JID here is just the dialog id plus "@muc.chat"; QuickBlox builds it from
            // the application id, an underscore, the dialog id and its own chat domain.
            v.roomJid = d.id + "@muc.chat";
        }
        if (!d.history.isEmpty()) {
            QBChatMessage last = d.history.get(d.history.size() - 1);
            v.lastMessage = last.body;
            v.lastMessageDateSent = last.dateSent;
        }
        v.unreadMessageCount = d.unread.getOrDefault(me, 0);
        return v;
    }
}
