/*
 * On receipt, AudioCallAwaitFragment shows a rejection status and hangs up; id is not read there.
 */
package com.belnovo.guildbook.ottoevents;

public class UserCallRejectedEvent {

    public int id;

    public UserCallRejectedEvent(int id) {
        this.id = id;
    }
}
