/*
 * Holds a guild id and an optional post id; the one-argument constructor leaves postId null.
 */
package com.belnovo.guildbook.ottoevents;

public class GuildPostUploadedEvent {

    public String guildId;
    public String postId;

    public GuildPostUploadedEvent(String id) {
        guildId = id;
    }

    public GuildPostUploadedEvent(String guildId, String postId) {
        this.guildId = guildId;
        this.postId = postId;
    }
}
