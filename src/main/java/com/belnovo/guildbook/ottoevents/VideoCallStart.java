/*
 * Holds one opponentId; the -1 initializer is always replaced by the constructor argument.
 */
package com.belnovo.guildbook.ottoevents;

public class VideoCallStart {

    public int opponentId = -1;

    public VideoCallStart(int opponentId) {
        this.opponentId = opponentId;
    }
}
