/*
 * Empty class with no state, so its instances are interchangeable.
 */
package com.belnovo.guildbook.ottoevents;

public class BackPressedEvent {
}
