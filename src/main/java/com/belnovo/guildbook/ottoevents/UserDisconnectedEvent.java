/*
 * Holds one int id, passed as a final parameter and stored in a public field.
 */
package com.belnovo.guildbook.ottoevents;

public class UserDisconnectedEvent {

    public int id;

    public UserDisconnectedEvent(final int id) {
        this.id = id;
    }
}
