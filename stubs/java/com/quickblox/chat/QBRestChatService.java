// Stand-in for the QuickBlox SDK (not served by any registry): dialog requests to the in-process chat server, as the current session's user.
package com.quickblox.chat;

import com.quickblox.chat.model.ChatServer;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.core.server.Backend;
import com.quickblox.core.server.Performer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each request is answered at once by the in-process ChatServer, acting as Backend's current
 * session user, with no network call; the QuickBlox SDK sends these requests to QuickBlox's REST
 * API instead.
 */
public class QBRestChatService {

    public static Performer<QBChatDialog> getChatDialogById(final String dialogId) {
        return new Performer<QBChatDialog>() {
            @Override
            protected QBChatDialog run() throws QBResponseException {
                return ChatServer.get(dialogId, Backend.sessionUserId());
            }
        };
    }

    public static Performer<QBChatDialog> createChatDialog(final QBChatDialog dialog) {
        return new Performer<QBChatDialog>() {
            @Override
            protected QBChatDialog run() throws QBResponseException {
                return ChatServer.create(dialog, Backend.sessionUserId());
            }
        };
    }

    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBDialogType type,
                                                                   final QBRequestGetBuilder builder) {
        return new Performer<ArrayList<QBChatDialog>>() {
            @Override
            protected ArrayList<QBChatDialog> run() throws QBResponseException {
                return ChatServer.list(type, builder == null ? 100 : builder.getLimit(), Backend.sessionUserId());
            }
        };
    }

    /** Saves the dialog's name, and applies a QBDialogRequestBuilder's occupant changes. */
    public static Performer<QBChatDialog> updateGroupChatDialog(final QBChatDialog dialog,
                                                               final QBRequestUpdateBuilder builder) {
        return new Performer<QBChatDialog>() {
            @Override
            protected QBChatDialog run() throws QBResponseException {
                List<Integer> add = Collections.emptyList();
                List<Integer> remove = Collections.emptyList();
                if (builder instanceof QBDialogRequestBuilder) {
                    add = ((QBDialogRequestBuilder) builder).getAddedUsers();
                    remove = ((QBDialogRequestBuilder) builder).getRemovedUsers();
                }
                return ChatServer.updateGroup(dialog, add, remove, Backend.sessionUserId());
            }
        };
    }
}
