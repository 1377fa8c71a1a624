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
    const [receiver, sender] = status === 'waiting' ? ['user2', 'user1'] : ['user1', 'user2'];
    await tell(object.get(receiver), object.get(sender), { type: FRIEND_PUSH_TYPES[status] });
});

// Tells the receiver (a _User pointer) what the actor did: the push carries the actor's objectId
// as "userId" and name as "username" beside the given fields. Nobody is told of their own action.
async function tell(receiver, actor, fields) {
    if (!receiver || !actor || receiver.id === actor.id) {
        return;
    }
    const sender = await fetched(actor);
    await sendPush([receiver.id], Object.assign({
        userId: sender.id, username: sender.get('firstName') + ' ' + sender.get('lastName')
    }, fields));
}

// A fresh copy of the pointed-to row: fetching the pointer itself would fill it in the saved
// object, and the save's answer would then carry the whole row.
function fetched(pointer) {
    return new Parse.Query(pointer.className).get(pointer.id, { useMasterKey: true });
}

// Post pushes of model/DBNotification, each with the "postId" whose comments its row opens. They
// are sent when the row is first saved; a row saved again (an edit) sends nothing new.
Parse.Cloud.afterSave('Comment', async ({ object, original }) => {
    if (original || !object.get('post')) {
        return;
    }
    const post = await fetched(object.get('post'));
    await tell(post.get('author'), object.get('author'), { type: 'new_comment', postId: post.id });
});

// ParseClient.setLike saves a Like of either a post or a comment.
Parse.Cloud.afterSave('Like', async ({ object, original }) => {
    if (original) {
        return;
    }
    if (object.get('comment')) {
        const comment = await fetched(object.get('comment'));
        await tell(comment.get('author'), object.get('author'),
            { type: 'like_comment', postId: comment.get('post') && comment.get('post').id });
    } else if (object.get('post')) {
        const post = await fetched(object.get('post'));
        await tell(post.get('author'), object.get('author'), { type: 'like_post', postId: post.id });
    }
});

// A share is a copy (ParseClient.createShareEntry, shareMediaOnWall) that points at the original
// through originalPost, saved by the sharer (userShared); it tells the original's author. Any
// other post on a user's wall (userWall) by somebody else tells the wall's owner. Files in a
// saved Post carry their url, as the app sends them: parse-server fails on a file without one
// when it logs a trigger's input.
Parse.Cloud.afterSave('Post', async ({ object, original }) => {
    if (original) {
        return;
    }
    if (object.get('originalPost')) {
        const shared = await fetched(object.get('originalPost'));
        await tell(shared.get('author'), object.get('userShared'), {
            type: object.get('shareType') === 'facebook' ? 'post_share_fb' : 'post_share', postId: shared.id
        });
    } else {
        await tell(object.get('userWall'), object.get('author'), { type: 'post_wall', postId: object.id });
    }
});
