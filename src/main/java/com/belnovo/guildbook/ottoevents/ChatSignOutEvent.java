/*
 * No fields and an empty constructor; only the type is meaningful.
 */
package com.belnovo.guildbook.ottoevents;

public class ChatSignOutEvent {

    public ChatSignOutEvent() {
    }
}
