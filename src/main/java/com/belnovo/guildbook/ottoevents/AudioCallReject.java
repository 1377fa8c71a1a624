/*
 * Empty class that holds no data, so instances differ only by type.
 */
package com.belnovo.guildbook.ottoevents;

public class AudioCallReject {
}
