// Stand-in for the meeting servers (MCU signalling, P2P signalling, old signalling, participant list,
// content sharing) for local runs and tests. Written from the project's own callers only.
// Listens on 127.0.0.1, port from env PORT (default 3030). Socket.IO paths: "/socket.io" (MCU),
// "/webconf2/socket.io" (P2P), "/webconf/socket.io" (old); plain HTTP for the participant list,
// the content images and the /control/* requests that stand in for a web participant.
'use strict';
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = process.env.PORT === undefined ? 3030 : Number(process.env.PORT);
const clients = new Map(); // call id -> client
const shares = new Map(); // room -> { n, timer }
const FINGERPRINT = crypto.createHash('sha256').update(crypto.randomBytes(64)).digest('hex')
  .toUpperCase().match(/../g).join(':');

const log = (kind, msg) => console.log(`[${kind}] ${msg}`);
const port = () => httpServer.address().port;

function parse(data) {
  if (typeof data !== 'string') return data && typeof data === 'object' ? data : {};
  try { return JSON.parse(data) || {}; } catch (e) { return {}; }
}

// JWT "header.payload.signature": only the payload is read, {room, name, bandwidth}.
function decodeToken(token) {
  try {
    const p = JSON.parse(Buffer.from(String(token).split('.')[1], 'base64url').toString('utf8'));
    return p && p.room !== undefined && p.room !== null ? p : null;
  } catch (e) { return null; }
}

function send(c, event, data) {
  log(c.kind, `${event} to ${c.id}`);
  c.socket.emit(event, data);
}

// The present clients of c's room other than c, of c's kind unless allKinds.
function others(c, allKinds) {
  return [...clients.values()].filter(o => o !== c && o.present && o.room === c.room && (allKinds || o.kind === c.kind));
}

function inRoom(room) {
  return [...clients.values()].filter(o => o.present && o.room === room);
}

// A call id as the server gave it, or as a P2P client named itself in "from".
function find(id) {
  return id && (clients.get(id) || [...clients.values()].find(o => o.alias === id));
}

function leave(c) {
  if (!c.present) return;
  c.present = false;
  if (c.kind === 'old') others(c).forEach(o => send(o, 'absent', { client: c.id }));
  else others(c).forEach(o => send(o, 'userleft', { callid: c.id, id: c.id, name: c.name, type: 'userleft' }));
}

function removeCalls(c, data) {
  (parse(data).callids || []).map(find).filter(t => t && t.room === c.room).forEach(t => {
    send(t, 'endcall', { room: t.room });
    t.socket.disconnect(true);
  });
}

// Offer/answer/ice/attendance: to the peer named in "to" (P2P: only there), else to the room.
function relay(c, event, data) {
  const m = parse(data);
  if (c.kind === 'p2p' && m.from) c.alias = m.from;
  const to = find(m.to);
  m.from = c.id;
  const targets = to && to !== c && to.room === c.room ? [to] : c.kind === 'p2p' ? [] : others(c);
  targets.forEach(o => send(o, event, m));
}

function authData(c) {
  return {
    callid: c.id, confid: c.room, vmr: parseInt(c.room, 10) || 0,
    contentSharing: shares.has(c.room) ? 1 : 0, iceServers: [],
  };
}

// The answer to an offer: each m-line answered with the same media, port, proto and payload types.
function answerSdp(offer) {
  const out = ['v=0', `o=- ${Date.now()} 2 IN IP4 127.0.0.1`, 's=-', 't=0 0'];
  const sections = [];
  for (const l of String(offer || '').split(/\r?\n/).filter(Boolean)) {
    if (l.startsWith('m=')) sections.push({ m: l, attrs: [] });
    else if (sections.length) sections[sections.length - 1].attrs.push(l);
    else if (l.startsWith('a=group:')) out.push(l);
  }
  const ufrag = crypto.randomBytes(3).toString('hex');
  const pwd = crypto.randomBytes(12).toString('hex');
  const flip = { sendonly: 'recvonly', recvonly: 'sendonly' };
  const mids = sections.map((s, i) => {
    const pts = s.m.split(' ').slice(3);
    const mid = (s.attrs.find(a => a.startsWith('a=mid:')) || `a=mid:${i}`).slice(6);
    const dir = ['sendrecv', 'sendonly', 'recvonly', 'inactive'].find(d => s.attrs.includes(`a=${d}`)) || 'sendrecv';
    out.push(s.m, 'c=IN IP4 127.0.0.1', `a=mid:${mid}`, `a=ice-ufrag:${ufrag}`, `a=ice-pwd:${pwd}`,
      `a=fingerprint:sha-256 ${FINGERPRINT}`, 'a=setup:active', `a=${flip[dir] || dir}`);
    if (s.attrs.includes('a=rtcp-mux')) out.push('a=rtcp-mux');
    for (const pt of pts) {
      out.push(...s.attrs.filter(a => a.startsWith(`a=rtpmap:${pt} `) || a.startsWith(`a=fmtp:${pt} `)));
    }
    return mid;
  });
  return { sdp: out.join('\r\n') + '\r\n', mids };
}

const handlers = {
  mcu(c, s) {
    send(c, 'authsuccess', authData(c));
    others(c).forEach(o => send(o, 'userjoined', { callid: c.id, id: c.id, name: c.name }));
    s.on('offer', (data) => {
      const { sdp, mids } = answerSdp(parse(data).sdp);
      send(c, 'answer', { type: 'answer', sdp });
      const base = 20000 + crypto.randomInt(40000);
      mids.forEach((mid, i) => send(c, 'ice', {
        candidate: `candidate:1 1 udp 2122260223 127.0.0.1 ${base + i} typ host`, sdpMLineIndex: i, sdpMid: mid,
      }));
    });
    s.on('ice', () => { c.iceReceived++; });
    s.on('userinput', (data) => { c.userinput.push(parse(data)); });
    s.on('checkcontentpresent', () => { if (shares.has(c.room)) send(c, 'startviewcontent', { room: c.room }); });
    s.on('exit', () => leave(c));
    s.on('endcall', () => leave(c));
    s.on('removecalls', (data) => removeCalls(c, data));
  },
  p2p(c, s) {
    send(c, 'authsuccess', authData(c));
    others(c).forEach(o => send(o, 'userjoined', { callid: c.id, type: 'userjoined', name: c.name }));
    ['offer', 'answer', 'ice'].forEach(ev => s.on(ev, (data) => relay(c, ev, data)));
    s.on('exit', () => leave(c));
    s.on('removecalls', (data) => removeCalls(c, data));
  },
  old(c, s) {
    const joined = { callid: c.id, id: c.id, name: c.name };
    send(c, 'joined', joined);
    others(c).forEach(o => send(o, 'joined', joined));
    ['offer', 'answer', 'ice', 'attendance'].forEach(ev => s.on(ev, (data) => relay(c, ev, data)));
  },
};

function attach(path, kind) {
  new Server(httpServer, { path, serveClient: false, destroyUpgrade: false }).on('connection', (s) => {
    const q = s.handshake.query;
    const t = decodeToken(q.token || q.authkey || q.webtoken);
    if (!t) {
      log(kind, 'connection without a readable token: disconnected');
      s.disconnect(true);
      return;
    }
    const c = {
      id: crypto.randomBytes(6).toString('hex'), kind, socket: s, room: String(t.room),
      name: String(t.name === undefined ? '' : t.name), bandwidth: t.bandwidth, present: true,
      since: new Date(), iceReceived: 0, userinput: [],
    };
    clients.set(c.id, c);
    log(kind, `connect ${c.id} room ${c.room} name ${c.name}`);
    s.onAny((event) => log(kind, `${event} from ${c.id}`));
    s.on('disconnect', (reason) => {
      log(kind, `disconnect ${c.id} (${reason})`);
      leave(c);
      clients.delete(c.id);
    });
    handlers[kind](c, s);
  });
}

const CRC = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
// A solid 160x90 RGB PNG whose colour follows the slide number.
function slidePng(n) {
  const w = 160, h = 90;
  const rgb = [(n * 70) % 256, (n * 130 + 80) % 256, (n * 200 + 160) % 256];
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array.from({ length: w * 3 }, (_, i) => rgb[i % 3]))]);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function startShare(room) {
  stopShare(room, false);
  const share = { n: 0 };
  shares.set(room, share);
  inRoom(room).filter(o => o.kind === 'mcu').forEach(o => send(o, 'startviewcontent', { room }));
  share.timer = setInterval(() => {
    share.n++;
    const content = { confid: room, publicip: `${HOST}:${port()}`, filename: `slide-${share.n}.png` };
    inRoom(room).filter(o => o.kind === 'mcu').forEach(o => send(o, 'jpeg', content));
  }, 1000);
}

function stopShare(room, tell) {
  const share = shares.get(room);
  if (!share) return false;
  clearInterval(share.timer);
  shares.delete(room);
  if (tell) inRoom(room).filter(o => o.kind === 'mcu').forEach(o => send(o, 'stopviewcontent', { room }));
  return true;
}

function participants(q) {
  const me = find(q.get('callid'));
  const room = me ? me.room : q.get('room');
  const list = room === null ? [] : inRoom(room).map(o => ({
    userhash: crypto.createHash('md5').update(o.name).digest('hex'),
    callid: o === me ? q.get('callid') : o.id,
    connect_time: o.since.toISOString(), protocol: o.kind, with: o.socket.conn.transport.name,
    name: o.name, profilepic: '', number_short: o.room,
  }));
  return { status: room !== null, participants: list };
}

function status() {
  const rooms = {};
  for (const o of clients.values()) {
    const r = rooms[o.room] = rooms[o.room] || { sharing: shares.has(o.room), slide: (shares.get(o.room) || {}).n || 0, clients: [] };
    r.clients.push({ callid: o.id, alias: o.alias, kind: o.kind, name: o.name, bandwidth: o.bandwidth, present: o.present,
      iceReceived: o.iceReceived, userinput: o.userinput });
  }
  return { port: port(), rooms };
}

function onHttp(req, res) {
  const url = new URL(req.url, `http://${HOST}`);
  const q = url.searchParams;
  const room = q.get('room');
  const json = (code, body) => {
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  log('http', `${req.method} ${req.url}`);
  const slide = url.pathname.match(/^\/([^/]+)\/slide-(\d+)\.png$/);
  if (slide) {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    return res.end(slidePng(Number(slide[2])));
  }
  switch (url.pathname) {
    case '/participants': return json(200, participants(q));
    case '/control/status': return json(200, status());
    case '/control/share':
    case '/control/stopshare':
    case '/control/endcall':
      if (room === null) return json(400, { ok: false, error: 'room missing' });
      if (url.pathname === '/control/share') startShare(room);
      else if (url.pathname === '/control/stopshare') return json(200, { ok: stopShare(room, true), room });
      else {
        stopShare(room, false);
        inRoom(room).forEach(o => send(o, 'endcall', { room }));
      }
      return json(200, { ok: true, room, clients: inRoom(room).length });
    default: return json(404, { ok: false, error: 'not found' });
  }
}

const httpServer = http.createServer(onHttp);
attach('/socket.io', 'mcu');
attach('/webconf2/socket.io', 'p2p');
attach('/webconf/socket.io', 'old');
httpServer.listen(PORT, HOST, () => log('http', `listening on http://${HOST}:${port()}`));
