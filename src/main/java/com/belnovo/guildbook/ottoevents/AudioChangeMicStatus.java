/*
 * Immutable boolean holder: the constructor sets enabled and isEnabled returns it, so the true
 * default is always overwritten.
 */
package com.belnovo.guildbook.ottoevents;

public class AudioChangeMicStatus {

    private boolean enabled = true;

    public AudioChangeMicStatus(boolean state) {
        this.enabled = state;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
