/*
 * AudioCallAwaitFragment treats this like no answer: same status text, then hang-up.
 */
package com.belnovo.guildbook.ottoevents;

public class UserNoActionsEvent {

    public int id;

    public UserNoActionsEvent(int id) {
        this.id = id;
    }
}
