/*
 * Stateless empty class; any two instances differ only in identity.
 */
package com.belnovo.guildbook.ottoevents;

public class HideKeyboardEvent {
}
