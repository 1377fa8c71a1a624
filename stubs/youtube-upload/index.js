// Stand-in for Google's OAuth token endpoint and the YouTube Data API upload server, which can't be
// had here; the tests start it (node index.js) on https://localhost:1339 with the self-signed
// certificate localhost.pem (AppAuth only talks https). No dependencies.
//   POST /oauth2/v4/token               a code (or refresh token) for a new Bearer access token
//   POST /upload/youtube/v3/videos      (resumable, Bearer token) -> the upload address in Location
//   PUT  that address                   the file's bytes, kept as /tmp/guildbook-youtube/<id> -> {"id": <id>}
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = 1339;
const DIR = '/tmp/guildbook-youtube';
fs.mkdirSync(DIR, { recursive: true });

const tokens = new Set();
const uploads = new Map();
const newId = (n) => crypto.randomBytes(n).toString('base64url');

function send(res, code, body, headers) {
    res.writeHead(code, Object.assign({ 'Content-Type': 'application/json' }, headers));
    res.end(body === undefined ? '' : JSON.stringify(body));
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks)));
        req.on('error', reject);
    });
}

async function handle(req, res) {
    const url = new URL(req.url, 'https://localhost:' + PORT);
    const body = await readBody(req);
    if (req.method === 'POST' && url.pathname === '/oauth2/v4/token') {
        const form = new URLSearchParams(body.toString());
        const grant = form.get('grant_type');
        if (!((grant === 'authorization_code' && form.get('code')) || (grant === 'refresh_token' && form.get('refresh_token')))) {
            return send(res, 400, { error: 'invalid_grant', error_description: 'Bad Request' });
        }
        const token = newId(24);
        tokens.add(token);
        return send(res, 200, { access_token: token, token_type: 'Bearer', expires_in: 3600, refresh_token: newId(24) });
    }
    if (req.method === 'POST' && url.pathname === '/upload/youtube/v3/videos') {
        const auth = (req.headers.authorization || '').replace(/^Bearer /, '');
        if (!tokens.has(auth)) {
            return send(res, 401, { error: { code: 401, message: 'Invalid Credentials' } });
        }
        const uploadId = newId(16);
        uploads.set(uploadId, JSON.parse(body.toString() || '{}'));
        return send(res, 200, undefined, { Location: 'https://localhost:' + PORT + url.pathname + '?upload_id=' + uploadId });
    }
    if (req.method === 'PUT' && url.pathname === '/upload/youtube/v3/videos' && uploads.has(url.searchParams.get('upload_id'))) {
        const meta = uploads.get(url.searchParams.get('upload_id'));
        uploads.delete(url.searchParams.get('upload_id'));
        const id = newId(8);
        const title = (meta.snippet && meta.snippet.title) || '';
        fs.writeFileSync(path.join(DIR, id), body);
        return send(res, 200, { kind: 'youtube#video', id: id, snippet: { title: title }, status: meta.status });
    }
    send(res, 404, { error: { code: 404, message: 'Not Found' } });
}

https.createServer({
    key: fs.readFileSync(path.join(__dirname, 'localhost-key.pem')),
    cert: fs.readFileSync(path.join(__dirname, 'localhost.pem'))
}, (req, res) => handle(req, res).catch((e) => send(res, 500, { error: { code: 500, message: String(e) } })))
    .listen(PORT, () => console.log('youtube-upload stand-in on https://localhost:' + PORT));
