/*
 * Empty event that AudioCallAwaitFragment.onHangUp posts on the bus when leaving the waiting
 * screen.
 */
package com.belnovo.guildbook.ottoevents;

public class AudioCallEnd {
}
