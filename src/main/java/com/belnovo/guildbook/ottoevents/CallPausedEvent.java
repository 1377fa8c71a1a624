/*
 * Wraps one boolean, given at construction, in the public mutable field enabledCameraMic.
 */
package com.belnovo.guildbook.ottoevents;

public class CallPausedEvent {

    public boolean enabledCameraMic;

    public CallPausedEvent(boolean state) {
        enabledCameraMic = state;
    }
}
