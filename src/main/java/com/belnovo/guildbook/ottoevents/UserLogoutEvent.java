/*
 * Field-less class; its type alone is the message.
 */
package com.belnovo.guildbook.ottoevents;

public class UserLogoutEvent {
}
