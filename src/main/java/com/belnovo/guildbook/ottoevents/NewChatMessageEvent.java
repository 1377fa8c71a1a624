/*
 * Carries one DBMessage, set once by the constructor and exposed only through getMessage.
 */
package com.belnovo.guildbook.ottoevents;

import com.belnovo.guildbook.model.DBMessage;

public class NewChatMessageEvent {

    private DBMessage message;

    public NewChatMessageEvent(DBMessage msg) {
        message = msg;
    }

    public DBMessage getMessage() {
        return message;
    }
}
