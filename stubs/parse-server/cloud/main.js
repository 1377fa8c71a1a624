// Cloud functions that GuildBook calls (ParseCloud.callFunctionInBackground): each finds who is
// to be told (the user, or the guild's leaders) and sends them the push whose "alert" object
// web/PushReceiver reads (types of model/DBNotification).

// Every installation the app linked to one of these users (ParseClient.linkUserToCurrentInstallation
// stores the user's objectId as "userId"). parse-server targets only installations with a device
// token unless the query names deviceToken itself; this app's installations may have none, so
// the query takes them with a token or without one.
async function sendPush(userIds, alert) {
    if (userIds.length === 0) {
        return 0;
    }
    const where = new Parse.Query(Parse.Installation)
        .containedIn('userId', userIds)
        .notEqualTo('deviceToken', '');
    await Parse.Push.send({ where, data: { alert } }, { useMasterKey: true });
    return userIds.length;
}

function getGuild(guildId) {
    return new Parse.Query('Guild').get(guildId, { useMasterKey: true });
}

// objectIds of the users in the guild's relations named by keys ("leaders", "coleaders").
async function memberIds(guild, keys) {
    const ids = new Set();
    for (const key of keys) {
        const users = await guild.relation(key).query().find({ useMasterKey: true });
        users.forEach(u => ids.add(u.id));
    }
    return [...ids];
}

// The user's rank in the guild changed (leader, co-leader, member) or their join request was
// rejected. Callers may send no guildName: it is read from the guild then.
Parse.Cloud.define('notifyUserMembershipChanged', async ({ params }) => {
    const guild = await getGuild(params.guildId);
    return sendPush([params.userId], {
        type: 'user_membership_changed', userId: params.userId, guildId: guild.id,
        guildName: params.guildName || guild.get('name'), status: params.status
    });
}, { fields: ['userId', 'guildId', 'status'] });

// A user joined the guild: its leaders are asked to add them to the guild chat.
Parse.Cloud.define('notifyLeaderUserJoined', async ({ params }) => {
    const guild = await getGuild(params.guildId);
    return sendPush(await memberIds(guild, ['leaders']), {
        type: 'chat_join_request', userId: params.userId, username: params.userName,
        guildId: guild.id, guildName: params.guildName || guild.get('name')
    });
}, { fields: ['userId', 'guildId'] });

// A user asked to join the guild: its leaders and co-leaders can accept or reject.
Parse.Cloud.define('notifyLeaderJoinRequest', async ({ params }) => {
    const guild = await getGuild(params.guildId);
    return sendPush(await memberIds(guild, ['leaders', 'coleaders']), {
        type: 'guild_join_request', userId: params.userId, username: params.userName,
        guildId: guild.id, guildName: params.guildName || guild.get('name')
    });
}, { fields: ['userId', 'guildId'] });

// A user left the guild: its leaders are told.
Parse.Cloud.define('notifyUserLeftGuild', async ({ params }) => {
    const guild = await getGuild(params.guildId);
    return sendPush(await memberIds(guild, ['leaders']), {
        type: 'user_left_guild', userId: params.userId, username: params.userName,
        guildId: guild.id, guildName: params.guildName || guild.get('name')
    });
}, { fields: ['userId', 'guildId'] });

// A leader added the user to the guild's chat: their device joins it.
Parse.Cloud.define('notifyUserAddedToChat', async ({ params }) =>
    sendPush([params.userId], { type: 'user_chat_added', chatId: params.chatId }),
{ fields: ['userId', 'chatId'] });

// Friend requests: ParseClient.makeFriend saves a "friend" Relations row as "waiting" (user1 asks
// user2), and acceptFriendRequest / rejectFriendRequest set it to "approved" / "cancelled". The
// user on the other side is told with the friend_request_* types of model/DBNotification.
const FRIEND_PUSH_TYPES = {
    waiting: 'friend_request_waiting', approved: 'friend_request_approved', cancelled: 'friend_request_cancelled'
};
Parse.Cloud.afterSave('Relations', async ({ object, original }) => {
    const status = object.get('status');
    if (object.get('type') !== 'friend' || !FRIEND_PUSH_TYPES[status]
        || (original && original.get('status') === status)) {
        return;
    }
    const asked = status === 'waiting';
    const sender = await (asked ? object.get('user1') : object.get('user2')).fetch({ useMasterKey: true });
    const receiver = asked ? object.get('user2') : object.get('user1');
    await sendPush([receiver.id], {
        type: FRIEND_PUSH_TYPES[status], userId: sender.id,
        username: sender.get('firstName') + ' ' + sender.get('lastName')
    });
});
