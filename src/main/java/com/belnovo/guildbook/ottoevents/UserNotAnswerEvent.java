/*
 * Causes AudioCallAwaitFragment to show the not-answering status and hang up.
 */
package com.belnovo.guildbook.ottoevents;

public class UserNotAnswerEvent {

    public int id;

    public UserNotAnswerEvent(int id) {
        this.id = id;
    }
}
