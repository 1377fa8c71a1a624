/*
 * Stores a single int userId given at construction in a publicly writable field.
 */
package com.belnovo.guildbook.ottoevents;

public class VideoCallUserAccepted {

    public int userId;

    public VideoCallUserAccepted(int userId) {
        this.userId = userId;
    }
}
