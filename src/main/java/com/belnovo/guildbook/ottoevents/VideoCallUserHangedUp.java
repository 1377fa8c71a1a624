/*
 * One public int userId, set by its sole constructor.
 */
package com.belnovo.guildbook.ottoevents;

public class VideoCallUserHangedUp {

    public int userId;

    public VideoCallUserHangedUp(int userId) {
        this.userId = userId;
    }
}
