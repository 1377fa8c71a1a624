package com.belnovo.guildbook.ottoevents;

// A connection for user has been closed

public class UserConnectionClosedEvent {

    /**
     * Int id of the user whose connection was closed, stored as given.
     */
    public int id;

    public UserConnectionClosedEvent(int id) {
        this.id = id;
    }
}
