// Stand-in for the servers the app talks to, which these machines can't have: the Xtream-style IPTV
// server (player_api.php and the stream paths), the update panel and update files, GitHub's releases
// API and web (under /github/api and /github/web), and the P2P tracker (its REST list of channels with
// viewers and its Socket.IO signalling). Every answer is computed from the data file it is given.
//
//   node server.js DATA.json [PORT] [HOST]
//
// Each request is printed to stdout as "METHOD PATH", so a run can see what reached it.
const http = require('http');
const fs = require('fs');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(process.argv[2] || `${__dirname}/sample-data.json`, 'utf8'));
const port = Number(process.argv[3] || 8080);
const host = process.argv[4] || '127.0.0.1';
const SEGMENT_SECONDS = 4;
const WINDOW = 3;

const user = (u, p) => (data.users || []).find((x) => x.username === u && x.password === p);

// Deterministic bytes: the same seed always gives the same content.
function bytes(seed, size) {
  const out = Buffer.alloc(size);
  let x = seed >>> 0 || 1;
  for (let i = 0; i < size; i++) {
    x ^= x << 13; x >>>= 0; x ^= x >>> 17; x ^= x << 5; x >>>= 0;
    out[i] = x & 0xff;
  }
  return out;
}

// Segment `seq` of a live channel; its size is unique within the live window and is the `s` key.
const segmentSize = (seq) => 2000 + (seq % 100000);
const segment = (id, seq) => bytes(id * 1000003 + seq, segmentSize(seq));

function categories(section) {
  return (data[section]?.categories || []).map((c) => ({
    category_id: String(c.id), category_name: c.name, parent_id: 0,
  }));
}

function liveStreams() {
  return (data.live?.streams || []).map((s, i) => ({
    num: i + 1, name: s.name, stream_type: 'live', stream_id: s.id, stream_icon: s.icon || '',
    epg_channel_id: null, added: String(s.added || 0), category_id: String(s.category), tv_archive: 0,
  }));
}

function vodStreams() {
  return (data.vod?.streams || []).map((s, i) => ({
    num: i + 1, name: s.name, stream_type: 'movie', stream_id: s.id, stream_icon: s.icon || '',
    rating: String(s.rating || ''), added: String(s.added || 0), category_id: String(s.category),
    container_extension: s.ext || 'mp4',
  }));
}

function seriesList() {
  return (data.series?.items || []).map((s, i) => ({
    num: i + 1, name: s.name, series_id: s.id, cover: s.cover || '', plot: s.plot || '',
    releaseDate: s.releaseDate || '', rating: String(s.rating || ''),
    last_modified: String(s.lastModified || 0), category_id: String(s.category),
  }));
}

function seriesInfo(id) {
  const s = (data.series?.items || []).find((x) => String(x.id) === String(id));
  if (!s) return { info: {}, episodes: {}, seasons: [] };
  const episodes = {};
  for (const season of s.seasons || []) {
    episodes[String(season.season)] = (season.episodes || []).map((e, i) => ({
      id: String(e.id), episode_num: i + 1, title: e.title, container_extension: e.ext || 'mp4',
      season: season.season, info: { plot: e.plot || '' },
    }));
  }
  const seasons = (s.seasons || []).map((x) => ({ season_number: x.season, name: `Temporada ${x.season}` }));
  return { info: { name: s.name, cover: s.cover || '', plot: s.plot || '' }, episodes, seasons };
}

function playerApi(q) {
  const u = user(q.get('username'), q.get('password'));
  const action = q.get('action');
  if (!action) {
    return {
      user_info: {
        username: q.get('username') || '', password: q.get('password') || '', auth: u ? 1 : 0,
        status: u ? 'Active' : 'Disabled',
      },
      server_info: { url: host, port: String(port), server_protocol: 'http' },
    };
  }
  if (!u) return [];
  switch (action) {
    case 'get_live_categories': return categories('live');
    case 'get_live_streams': return liveStreams();
    case 'get_vod_categories': return categories('vod');
    case 'get_vod_streams': return vodStreams();
    case 'get_series_categories': return categories('series');
    case 'get_series': return seriesList();
    case 'get_series_info': return seriesInfo(q.get('series_id'));
    default: return [];
  }
}

function livePlaylist(u, p, id) {
  const now = Math.floor(Date.now() / 1000 / SEGMENT_SECONDS);
  const first = now - WINDOW + 1;
  const lines = ['#EXTM3U', '#EXT-X-VERSION:3', `#EXT-X-TARGETDURATION:${SEGMENT_SECONDS}`,
    `#EXT-X-MEDIA-SEQUENCE:${first}`];
  for (let seq = first; seq <= now; seq++) {
    lines.push(`#EXTINF:${SEGMENT_SECONDS}.0,`, `${id}/${seq}.ts?s=${segmentSize(seq)}`);
  }
  return `${lines.join('\n')}\n`;
}

// The update files, from data.update: { version, minima, apk, apkSize, panel: { version, build },
// chunks, pauseMs }.
const update = data.update || null;
const apkBytes = () => bytes(4242, update.apkSize || 4096);

// GitHub's releases (API and web), from data.github: { tag, apk, apkSize, apiStatus }. No tag: nothing
// published; no apkSize: a release without an APK. apiStatus: what the API answers instead of the
// release (403 and 429 as rate limited).
const github = data.github || {};
const githubApk = () => bytes(4343, github.apkSize || 4096);

function send(res, code, type, body, headers = {}) {
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body), ...headers });
  res.end(body);
}
const json = (res, obj) => send(res, 200, 'application/json', JSON.stringify(obj));

// An APK, sent in data.update.chunks pieces data.update.pauseMs apart, as over a slow network (at once
// when the data says nothing).
function sendApk(req, res, body) {
  res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': body.length });
  const chunks = req.method === 'HEAD' ? 1 : Math.max(1, update?.chunks || 1);
  const size = Math.ceil(body.length / chunks);
  let i = 0;
  const next = () => {
    res.write(body.subarray(i * size, (i + 1) * size));
    if (++i < chunks) setTimeout(next, update.pauseMs || 100); else res.end();
  };
  next();
}

function githubRelease(req, res, owner, repo, what) {
  const web = `http://${req.headers.host}/github/web/${owner}/${repo}/releases`;
  const apk = github.tag && github.apkSize ? github.apk || `app-${github.tag}.apk` : null;
  if (what === 'api') {
    const status = github.apiStatus || 200;
    if (status === 403 || status === 429) {
      return send(res, status, 'application/json', JSON.stringify({ message: 'API rate limit exceeded' }),
        { 'X-RateLimit-Remaining': '0' });
    }
    if (status !== 200) return send(res, status, 'application/json', JSON.stringify({ message: 'Server Error' }));
    const assets = apk ? [{ name: apk, size: githubApk().length, browser_download_url: `${web}/download/${github.tag}/${apk}` }] : [];
    return json(res, github.tag ? { tag_name: github.tag, name: github.tag, assets } : { assets });
  }
  if (what === 'latest') {
    res.writeHead(302, { Location: github.tag ? `${web}/tag/${github.tag}` : web, 'Content-Length': 0 });
    return res.end();
  }
  // releases/download/<tag>/<file>.apk: the web fallback guesses the file's name, so any .apk name
  // under the published tag is its APK.
  if (apk && what.startsWith(`download/${github.tag}/`)) return sendApk(req, res, githubApk());
  return send(res, 404, 'text/plain', 'Not Found');
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, `http://${req.headers.host || 'localhost'}`);
  const path = url.pathname;
  console.log(`${req.method} ${path}${url.search}`);
  let m;
  if (path === '/player_api.php') return json(res, playerApi(url.searchParams));
  if (path === '/api/channels/active') return json(res, { channels: activeChannels() });
  if ((m = path.match(/^\/live\/([^/]+)\/([^/]+)\/(\d+)\.(m3u8|ts)$/))) {
    if (!user(m[1], m[2])) return send(res, 401, 'text/plain', 'Unauthorized');
    return send(res, 200, 'application/vnd.apple.mpegurl', livePlaylist(m[1], m[2], m[3]));
  }
  if ((m = path.match(/^\/live\/([^/]+)\/([^/]+)\/(\d+)\/(\d+)\.ts$/))) {
    if (!user(m[1], m[2])) return send(res, 401, 'text/plain', 'Unauthorized');
    return send(res, 200, 'video/MP2T', segment(Number(m[3]), Number(m[4])));
  }
  if ((m = path.match(/^\/(movie|series)\/([^/]+)\/([^/]+)\/(\w+)\.(\w+)$/))) {
    const auth = req.headers.authorization;
    if (!user(m[2], m[3])) return send(res, 401, 'text/plain', 'Unauthorized');
    console.log(`  authorization: ${auth || '-'}`);
    // A movie or episode that is not in the data has no file, as on a real server.
    const episodes = (data.series?.items || []).flatMap((s) => (s.seasons || []).flatMap((x) => x.episodes || []));
    if (!(m[1] === 'movie' ? data.vod?.streams || [] : episodes).some((x) => String(x.id) === m[4])) {
      return send(res, 404, 'text/plain', 'Not Found');
    }
    return send(res, 200, 'video/mp4', bytes(Number(m[4]) || 7, 4096));
  }
  if (update && path === '/panel/version') {
    const panel = update.panel || {};
    return json(res, { version: panel.version || '', build: panel.build || 0, size: apkBytes().length });
  }
  if (update && (path === '/panel/descargar' || path === `/updates/${update.apk}`)) return sendApk(req, res, apkBytes());
  if (update && path === '/updates/version.json') {
    return json(res, { version: update.version || '', apk: update.apk || '', minima: update.minima || '' });
  }
  if ((m = path.match(/^\/github\/api\/repos\/([^/]+)\/([^/]+)\/releases\/latest$/))) return githubRelease(req, res, m[1], m[2], 'api');
  if ((m = path.match(/^\/github\/web\/([^/]+)\/([^/]+)\/releases\/(latest|download\/[^/]+\/[^/]+\.apk)$/))) {
    return githubRelease(req, res, m[1], m[2], m[3]);
  }
  return send(res, 404, 'text/plain', 'Not Found');
});

// ── Tracker: Socket.IO signalling between the viewers of a channel (namespace /p2p) ──
const io = new Server(server, { cors: { origin: '*' } });
const p2p = io.of('/p2p');
const peers = new Map(); // peerId -> { socket, channelId, segments }

function activeChannels() {
  const out = [];
  for (const [room, members] of p2p.adapter.rooms) {
    if (room.startsWith('channel:') && members.size > 0) {
      out.push({ channelId: room.slice('channel:'.length), viewers: members.size });
    }
  }
  return out;
}

// TURN credentials in the usual time-limited form (user "expiry:peerId", HMAC-SHA1 password), for
// the TURN urls of data.turn; none when the data names no TURN server.
function turnFor(peerId) {
  if (!data.turn) return undefined;
  const caduca = Math.floor(Date.now() / 1000) + (data.turn.ttlSeconds || 86400);
  const username = `${caduca}:${peerId}`;
  const credential = require('crypto').createHmac('sha1', data.turn.secret || '').update(username).digest('base64');
  return { urls: data.turn.urls, username, credential, caduca };
}

p2p.on('connection', (socket) => {
  const peerId = socket.id;
  const leave = () => {
    const me = peers.get(peerId);
    if (!me) return;
    socket.leave(`channel:${me.channelId}`);
    socket.to(`channel:${me.channelId}`).emit('peer-left', { peerId });
    peers.delete(peerId);
    console.log(`tracker: ${peerId} left channel ${me.channelId}`);
  };
  socket.on('register', (msg, ack) => {
    leave();
    const channelId = String(msg?.channelId ?? '');
    const room = `channel:${channelId}`;
    const others = [...peers.entries()].filter(([, p]) => p.channelId === channelId)
      .map(([id, p]) => ({ peerId: id, segments: p.segments }));
    peers.set(peerId, { channelId, segments: msg?.segments || [] });
    socket.join(room);
    socket.to(room).emit('peer-joined', { peerId, segments: msg?.segments || [] });
    console.log(`tracker: ${peerId} joined channel ${channelId} (${others.length} other peers)`);
    // verificacionP2P: the share of peer segments the app checks against the server (data.p2p.verificacion).
    if (typeof ack === 'function') ack({ peerId, peers: others, turn: turnFor(peerId), verificacionP2P: data.p2p?.verificacion });
  });
  socket.on('announce', (msg) => {
    const me = peers.get(peerId);
    if (me) me.segments = msg?.segments || [];
  });
  socket.on('leave', leave);
  socket.on('disconnect', leave);
  for (const kind of ['offer', 'answer', 'candidate']) {
    socket.on(kind, (msg) => {
      if (!msg?.targetPeerId) return;
      p2p.to(msg.targetPeerId).emit(kind, { fromPeerId: peerId, [kind]: msg[kind] });
    });
  }
  socket.on('segment-received', (msg) => console.log(`tracker: ${peerId} got a segment from ${msg?.de}`));
  socket.on('report-peer', (msg) => console.log(`tracker: ${peerId} reports ${msg?.peerId} (segment ${msg?.segmento})`));
  socket.on('turn-request', (msg, ack) => { if (typeof ack === 'function') ack({ turn: turnFor(peerId) }); });
});

server.listen(port, host, () => console.log(`listening on http://${host}:${port}`));
