// Local Parse backend for GuildBook (tests and the start command): the real parse-server 8 on the
// local PostgreSQL 15 cluster, mounted at http://localhost:1337/parse. Keys are the constants of
// web/ParseClient.java. Mail, push and Facebook's token check are stand-ins (see their files);
// GET /test/mails and GET /test/pushes show tests what they kept (master key required).
// Files and logs go under GB_PARSE_DIR (default /tmp/guildbook-parse), not into the repo.
const path = require('path');
const fs = require('fs');
const express = require('express');
// package.json pins router 2.2.0: parse-server 8.6 reads Layer.params, which router 2.3 no longer sets.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');
const pushAdapter = require('./push-adapter');

const PORT = 1337;
const APP_ID = 'YOUR_APP_ID';
const CLIENT_KEY = 'YOUR_CLIENT_KEY';
const MASTER_KEY = 'YOUR_MASTER_KEY';
const SERVER_URL = 'http://localhost:' + PORT + '/parse';
const DATA_DIR = process.env.GB_PARSE_DIR || '/tmp/guildbook-parse';

// The files adapter writes under ./files of the working directory.
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);

// Relations declared up front (class, key, target class), so that a relation query works before
// its first entry is saved: the app ORs the queries of a guild's leaders and coleaders.
const RELATIONS = [
    ['Guild', 'users', '_User'], ['Guild', 'leaders', '_User'], ['Guild', 'coleaders', '_User'],
    ['Guild', 'join_requests', '_User'], ['_User', 'blockedUsers', '_User'], ['_User', 'blockedPosts', 'Post']
];

// Columns that the app queries (or includes) before a saved row may have made them: PostgreSQL
// answers a query on an unknown column with an error, where the app expects no match. [class, key,
// type, target class of a pointer]
const FIELDS = [
    ['Post', 'author', 'Pointer', '_User'], ['Post', 'guild', 'Pointer', 'Guild'],
    ['Post', 'userWall', 'Pointer', '_User'], ['Post', 'userShared', 'Pointer', '_User'],
    ['Post', 'originalPost', 'Pointer', 'Post'], ['Post', 'messageText', 'String'],
    ['Post', 'attach_image', 'File'], ['Post', 'shareType', 'String'],
    ['Comment', 'author', 'Pointer', '_User'], ['Comment', 'post', 'Pointer', 'Post'],
    ['Comment', 'replyTo', 'Pointer', 'Comment'], ['Comment', 'text', 'String'],
    ['Like', 'author', 'Pointer', '_User'], ['Like', 'post', 'Pointer', 'Post'],
    ['Like', 'comment', 'Pointer', 'Comment'], ['_User', 'qbid', 'Number']
];

const options = {
    databaseURI: 'postgres://guildbook:guildbook@localhost:5432/guildbook',
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    appName: 'GuildBook',
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    logsFolder: path.join(DATA_DIR, 'logs'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: APP_ID }),
    // Avatars and guild logos are uploaded before sign-up.
    fileUpload: { enableForPublic: true },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    emailAdapter: mailAdapter,
    push: { adapter: pushAdapter },
    auth: { facebook: { module: require('./facebook-auth') } }
};

// Adds the RELATIONS a class lacks through the schema API (master key), creating the class if new.
async function declareRelations() {
    for (const className of new Set(RELATIONS.map(r => r[0]))) {
        const schema = new Parse.Schema(className);
        const fields = await schema.get().then(s => s.fields, () => null);
        const missing = RELATIONS.filter(r => r[0] === className && !(fields && fields[r[1]]));
        missing.forEach(([, key, target]) => schema.addRelation(key, target));
        if (missing.length > 0) {
            await (fields ? schema.update() : schema.save());
        }
    }
}

// Adds the FIELDS a class lacks the same way.
async function declareFields() {
    for (const className of new Set(FIELDS.map(f => f[0]))) {
        const schema = new Parse.Schema(className);
        const fields = await schema.get().then(s => s.fields, () => null);
        const missing = FIELDS.filter(f => f[0] === className && !(fields && fields[f[1]]));
        missing.forEach(([, key, type, target]) => type === 'Pointer'
            ? schema.addPointer(key, target) : schema.addField(key, type));
        if (missing.length > 0) {
            await (fields ? schema.update() : schema.save());
        }
    }
}

async function main() {
    const server = new ParseServer(options);
    // parse-server always adds its default 'email' to the public protected fields, which makes a
    // query on email forbidden to a user who is not logged in. The app checks at sign-up whether
    // an e-mail is taken (ParseClient.checkEmailAvailability, a _User query on email) and shows
    // other users' e-mails, so the public tier protects nothing here.
    options.protectedFields._User['*'] = [];
    await server.start();

    // Health answers only once the relations are declared (that goes through the server itself).
    let ready = false;
    const app = express();
    app.use('/parse/health', (req, res, next) => ready ? next() : res.status(503).json({ status: 'starting' }));
    app.use('/parse', server.app);

    const masterOnly = (req, res, next) => req.get('X-Parse-Master-Key') === MASTER_KEY
        ? next() : res.status(403).json({ error: 'master key required' });
    app.get('/test/mails', masterOnly, (req, res) =>
        res.json(mailAdapter.mails.filter(m => !req.query.to || m.to === req.query.to)));
    app.get('/test/pushes', masterOnly, (req, res) =>
        res.json(pushAdapter.pushes.filter(p => !req.query.userId
            || p.installations.some(i => i.userId === req.query.userId))));

    await new Promise(resolve => app.listen(PORT, resolve));
    await declareRelations();
    await declareFields();
    ready = true;
    console.log('parse-server running on ' + SERVER_URL);
}

main().catch(e => {
    console.error(e);
    process.exit(1);
});
