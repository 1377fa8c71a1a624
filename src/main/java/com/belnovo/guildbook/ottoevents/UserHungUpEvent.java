/*
 * Makes AudioCallAwaitFragment show an ended-call status and hang up; carries one int id.
 */
package com.belnovo.guildbook.ottoevents;

public class UserHungUpEvent {

    public int id;

    public UserHungUpEvent(int id) {
        this.id = id;
    }
}
