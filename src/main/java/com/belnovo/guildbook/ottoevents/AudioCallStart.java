/*
 * Posted by AudioCallAwaitFragment with the int ids from each callee's getQbId(), in argument
 * order.
 */
package com.belnovo.guildbook.ottoevents;

public class AudioCallStart {

    public int[] opponentsIds;

    public AudioCallStart(int[] opponentsIds) {
        this.opponentsIds = opponentsIds;
    }
}
