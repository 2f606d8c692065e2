// Stand-ins for this app's backends, on 127.0.0.1:1337 (nothing here reaches the outside):
//   /parse          the real parse-server on PostgreSQL + PostGIS, with the backend's cloud code,
//                   recording push and mail adapters and the fs files adapter
//   /users/search   the app's own user search, computed from the Parse users
//   /youtube/v3     YouTube Data API: search and video details, from catalogue.json
//   /mp3            the YouTube-to-mp3 service; /files/:id.mp3 silent mp3s of each song's length
//   /soundcloud     SoundCloud: connect, the user's playlists, track streams
//   /spotify/v1     Spotify Web API: me, my playlists, a playlist's tracks (bearer token checked)
//   /graph          Facebook Graph: me, for a known access token
//   /images         a solid PNG for any name
//   /_test          what the push and mail adapters recorded, for the tests
const path = require('path');
const fs = require('fs');
const zlib = require('zlib');
const crypto = require('crypto');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.STANDIN_PORT || '1337', 10);
const ROOT = `http://${HOST}:${PORT}`;
const SERVER_URL = `${ROOT}/parse`;
const APP_ID = 'testAppId';
const MASTER_KEY = 'testMasterKey';
const DATA_DIR = process.env.STANDIN_DATA_DIR || path.join(__dirname, 'data');
const catalogue = require('./catalogue.json');

// parse-server's logger and the fs files adapter write under the working folder
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const Parse = require('parse/node');
const { createRecordingPushAdapter, createRecordingMailAdapter } = require('./adapters');

const deliveries = [];
const mails = [];
const soundcloudTokens = new Set();

// ---- media: silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) and solid PNGs ----
function mp3(seconds) {
  const frames = Math.round((seconds * 44100) / 1152);
  const exact = (144 * 128000) / 44100; // bytes a frame; padded frames make up the fraction
  const parts = [];
  for (let i = 0; i < frames; i++) {
    const len = Math.floor((i + 1) * exact) - Math.floor(i * exact);
    const frame = Buffer.alloc(len);
    frame.set([0xff, 0xfb, len === 418 ? 0x92 : 0x90, 0xc4]);
    parts.push(frame);
  }
  return Buffer.concat(parts);
}

const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}
function png(name, size = 64) {
  const [r, g, b] = crypto.createHash('md5').update(name).digest();
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
const image = (name) => `${ROOT}/images/${encodeURIComponent(name)}.png`;

// ---- YouTube ----
const words = (s) => String(s || '').toLowerCase().split(/[^a-z0-9]+/).filter(Boolean);
function searchVideos(q, max) {
  const qw = words(q);
  return catalogue.videos
    .map((v) => ({ v, score: words(v.title).filter((w) => qw.includes(w)).length }))
    .filter((s) => s.score > 0)
    .sort((a, b) => b.score - a.score)
    .slice(0, max)
    .map((s) => s.v);
}
const isoDuration = (s) => `PT${Math.floor(s / 60)}M${s % 60}S`;
const thumbs = (id) => ({ default: { url: image(id + '-default') }, medium: { url: image(id + '-medium') }, high: { url: image(id + '-high') } });

// ---- SoundCloud / Spotify / Facebook helpers ----
const scTrack = (t) => ({ id: t.id, title: t.title, duration: t.duration, artwork_url: image('sc-' + t.id),
  stream_url: `${ROOT}/soundcloud/tracks/${t.id}/stream` });
const allScTracks = () => catalogue.soundcloud.playlists.flatMap((p) => p.tracks);
function spotifyAccount(req) {
  const m = /^Bearer (.+)$/.exec(req.get('Authorization') || '');
  return m && catalogue.spotify.accounts.find((a) => a.token === m[1]);
}
const page = (items, req, max) => {
  const limit = Math.min(parseInt(req.query.limit || '20', 10), max);
  const offset = parseInt(req.query.offset || '0', 10);
  return { items: items.slice(offset, offset + limit), limit, offset, total: items.length };
};

async function main() {
  const parseServer = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
    appId: APP_ID,
    clientKey: 'testClientKey',
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'zaldevex',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    push: { adapter: createRecordingPushAdapter(deliveries) },
    emailAdapter: createRecordingMailAdapter(mails),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'files' }),
    // what the app's 2016 Android SDK needs
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    fileUpload: { allowedFileUrlDomains: ['127.0.0.1', 'localhost'] },
    protectedFieldsOwnerExempt: true,
    enableSanitizedErrorResponse: false,
    logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
  });
  await parseServer.start();
  Parse.initialize(APP_ID, undefined, MASTER_KEY);
  Parse.serverURL = SERVER_URL;

  const app = express();
  app.use('/parse', parseServer.app);

  // The app's own backend: users whose names match q, with whether their playlist is live.
  app.get('/users/search', async (req, res) => {
    const re = String(req.query.q || '').replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    // one query a field: an "or" over a field that no user has yet finds nothing at all
    const found = await Promise.all(['username', 'name', 'displayName', 'firstName', 'lastName']
      .map((key) => new Parse.Query(Parse.User).matches(key, re, 'i').include('broadcast').limit(50).find({ useMasterKey: true })));
    const users = [...new Map(found.flat().map((u) => [u.id, u])).values()];
    res.json({ success: true, users: users.map((u) => ({
      username: u.get('username'), email: u.get('email') || '',
      firstname: u.get('firstName') || u.get('displayName') || u.get('name') || u.get('username'),
      lastname: u.get('lastName') || '',
      is_live: [1, 9, 10].includes(u.get('broadcast') && u.get('broadcast').get('status')),
      parseid: u.id,
    })) });
  });

  app.get('/youtube/v3/search', (req, res) => {
    const items = searchVideos(req.query.q, parseInt(req.query.maxResults || '5', 10)).map((v) => ({
      kind: 'youtube#searchResult', id: { kind: 'youtube#video', videoId: v.id },
      snippet: { title: v.title, thumbnails: thumbs(v.id) } }));
    res.json({ kind: 'youtube#searchListResponse', pageInfo: { totalResults: items.length }, items });
  });
  app.get('/youtube/v3/videos', (req, res) => {
    const ids = String(req.query.id || '').split(',');
    res.json({ kind: 'youtube#videoListResponse', items: catalogue.videos.filter((v) => ids.includes(v.id))
      .map((v) => ({ kind: 'youtube#video', id: v.id, contentDetails: { duration: isoDuration(v.duration) } })) });
  });

  // The mp3 service answers the file's link, or an html page while it has none.
  app.get('/mp3/fetch/', (req, res) => {
    const id = new URL(String(req.query.video || ''), 'http://x').searchParams.get('v');
    const v = catalogue.videos.find((x) => x.id === id);
    if (v) res.type('text/plain').send(`Link: ${ROOT}/files/${v.id}.mp3`);
    else res.type('text/html').send('<html><body>Video not ready, try again later.</body></html>');
  });
  app.get('/files/:id.mp3', (req, res) => {
    const v = catalogue.videos.find((x) => x.id === req.params.id);
    if (v) res.type('audio/mpeg').send(mp3(v.duration));
    else res.sendStatus(404);
  });

  app.get('/soundcloud/connect', (req, res) => {
    const token = crypto.randomBytes(12).toString('hex');
    soundcloudTokens.add(token);
    res.redirect(`${req.query.redirect_uri}#access_token=${token}&scope=non-expiring`);
  });
  // a user's data needs the user's token; a stream is public, for a client id too
  const scAuth = (req, res, next) => (soundcloudTokens.has(req.query.oauth_token) ? next() : res.status(401).json({ error: 'invalid token' }));
  app.get('/soundcloud/me/playlists', scAuth, (req, res) => {
    res.json(catalogue.soundcloud.playlists.map((p) => ({ id: p.id, title: p.title, artwork_url: image('scpl-' + p.id),
      track_count: p.tracks.length, tracks: p.tracks.map(scTrack) })));
  });
  app.get('/soundcloud/tracks/:id/stream', (req, res, next) => (req.query.client_id ? next() : scAuth(req, res, next)), (req, res) => {
    const t = allScTracks().find((x) => String(x.id) === req.params.id);
    if (t) res.type('audio/mpeg').send(mp3(t.duration / 1000));
    else res.sendStatus(404);
  });

  app.use('/spotify/v1', (req, res, next) => {
    req.account = spotifyAccount(req);
    if (req.account) next();
    else res.status(401).json({ error: { status: 401, message: 'Invalid access token' } });
  });
  app.get('/spotify/v1/me', (req, res) => res.json({ id: req.account.id, display_name: req.account.display_name }));
  app.get('/spotify/v1/me/playlists', (req, res) => {
    res.json(page(req.account.playlists.map((p) => ({ id: p.id, name: p.name, images: [{ url: image(p.id + '-large') }, { url: image(p.id + '-medium') }, { url: image(p.id + '-small') }],
      tracks: { total: p.tracks.length } })), req, 50));
  });
  app.get('/spotify/v1/users/:user/playlists/:pl/tracks', (req, res) => {
    const p = req.params.user === req.account.id && req.account.playlists.find((x) => x.id === req.params.pl);
    if (!p) return res.status(404).json({ error: { status: 404, message: 'Not found' } });
    res.json(page(p.tracks.map((t) => ({ track: { id: t.id, name: t.name, duration_ms: t.duration_ms,
      artists: t.artists.map((name) => ({ name })), album: { name: p.name, images: [{ url: image(t.id + '-album') }] } } })), req, 100));
  });

  app.get('/graph/me', (req, res) => {
    const a = catalogue.facebook.accounts.find((x) => x.token === req.query.access_token);
    if (!a) return res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
    const fields = String(req.query.fields || 'id,name').split(',');
    res.json(Object.fromEntries(fields.filter((f) => f in a && f !== 'token').map((f) => [f, a[f]])));
  });

  app.get('/images/:name.png', (req, res) => res.type('image/png').send(png(req.params.name)));

  app.get('/_test/pushes', (req, res) => res.json(deliveries));
  app.get('/_test/mails', (req, res) => res.json(mails));

  const httpServer = app.listen(PORT, HOST, () => console.log(`stand-ins on ${ROOT} (parse-server ${require('parse-server/package.json').version})`));
  const stop = async () => {
    httpServer.close();
    await parseServer.handleShutdown();
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch((err) => {
  console.error('stand-ins failed to start:', err);
  process.exit(1);
});
