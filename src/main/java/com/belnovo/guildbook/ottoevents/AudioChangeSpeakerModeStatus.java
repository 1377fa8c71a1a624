/*
 * Same shape as AudioChangeMicStatus: one boolean fixed by the constructor and read through
 * isEnabled.
 */
package com.belnovo.guildbook.ottoevents;

public class AudioChangeSpeakerModeStatus {

    private boolean enabled = true;

    public AudioChangeSpeakerModeStatus(boolean state) {
        this.enabled = state;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
