package com.belnovo.guildbook.ottoevents;

// A connection for user has been established

public class UserConnectedEvent {

    /**
     * Int id of the user whose connection was reported, stored as given.
     */
    public int id;

    public UserConnectedEvent(int id) {
        this.id = id;
    }
}
