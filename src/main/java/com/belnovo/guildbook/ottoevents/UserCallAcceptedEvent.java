/*
 * AudioCallAwaitFragment subscribes to this; receiving it opens the call screen without reading
 * id.
 */
package com.belnovo.guildbook.ottoevents;

public class UserCallAcceptedEvent {

    public int id;

    public UserCallAcceptedEvent(int id) {
        this.id = id;
    }
}
