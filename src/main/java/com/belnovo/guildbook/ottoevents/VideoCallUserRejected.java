/*
 * Carries a single public int id, assigned in the constructor.
 */
package com.belnovo.guildbook.ottoevents;

public class VideoCallUserRejected {

    public int id;

    public VideoCallUserRejected(int id) {
        this.id = id;
    }
}
