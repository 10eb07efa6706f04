// Stands in for Google Drive's REST service (v3): the part DriveServiceHelper uses through the
// served google-api-services-drive client. files.list with the q queries it sends (terms
// name = '…', mimeType = '…', trashed = false and '…' in parents, joined by "and"); files.create
// of a folder or empty file (metadata) and of a file with content (the client's resumable upload:
// metadata first, then the bytes); files.get of metadata, or of the content with alt=media (also
// under /download/, where the client asks for it).
// Each account has its own files; the Bearer token names the account (the GoogleAuthUtil stand-in
// in stubs/java hands the signed-in account's e-mail as its token). Plain node http, state in memory.
// Usage: node drive.js [port]   (env DRIVE_PORT)
'use strict';
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');

const PORT = Number(process.argv[2] || process.env.DRIVE_PORT || 18082);
const FOLDER = 'application/vnd.google-apps.folder';
const drives = {};   // account -> { fileId: { id, name, mimeType, parents, content (Buffer, files only) } }
const uploads = {};  // upload_id -> { account, meta, chunks, total }

const md5 = (buf) => crypto.createHash('md5').update(buf).digest('hex');
const fail = (code, message) => { const e = new Error(message); e.code = code; throw e; };

function resource(f) { // the File resource as Drive gives it; md5Checksum and size only for content
  const r = { kind: 'drive#file', id: f.id, name: f.name, mimeType: f.mimeType, parents: f.parents, trashed: false };
  return f.content ? Object.assign(r, { md5Checksum: md5(f.content), size: String(f.content.length) }) : r;
}

function create(files, meta, content) {
  const parents = meta.parents && meta.parents.length ? meta.parents : ['root'];
  for (const p of parents) {
    if (p !== 'root' && !(files[p] && files[p].mimeType === FOLDER)) fail(404, `File not found: ${p}.`);
  }
  const f = { id: crypto.randomBytes(12).toString('hex'), name: meta.name || 'Untitled',
    mimeType: meta.mimeType || 'application/octet-stream', parents };
  if (f.mimeType !== FOLDER) f.content = content || Buffer.alloc(0);
  files[f.id] = f;
  return resource(f);
}

// q: terms joined by "and"; a value is quoted with ' and escapes ' and \ with a backslash
const TERM = /\s*(?:(\w+)\s*=\s*(?:'((?:[^'\\]|\\.)*)'|(true|false))|'((?:[^'\\]|\\.)*)'\s+in\s+parents)\s*(and\b|$)/y;
function filter(q) {
  const tests = [];
  const unq = (s) => s.replace(/\\(.)/g, '$1');
  TERM.lastIndex = 0;
  for (let m; TERM.lastIndex < q.length;) {
    const at = TERM.lastIndex;
    if (!(m = TERM.exec(q))) fail(400, `Invalid Value: q at ${at}`);
    const [, field, str, bool, parent, and] = m;
    if (parent !== undefined) tests.push((f) => f.parents.includes(unq(parent)));
    else if (field === 'name' && str !== undefined) tests.push((f) => f.name === unq(str));
    else if (field === 'mimeType' && str !== undefined) tests.push((f) => f.mimeType === unq(str));
    else if (field === 'trashed' && bool !== undefined) tests.push(() => bool === 'false');
    else fail(400, `Invalid Value: q term ${field}`);
    if (!and) break;
  }
  return (f) => tests.every((t) => t(f));
}

function handle(req, url, body) {
  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  if (!auth) fail(401, 'Request is missing required authentication credential.');
  const files = drives[auth[1]] = drives[auth[1]] || {};
  const q = url.searchParams;
  const path = url.pathname;
  let m;
  if (req.method === 'GET' && path === '/drive/v3/files') {
    return { kind: 'drive#fileList', incompleteSearch: false, files: Object.values(files).filter(filter(q.get('q') || '')).map(resource) };
  }
  if (req.method === 'GET' && (m = /^(?:\/download)?\/drive\/v3\/files\/([^/]+)$/.exec(path))) {
    const f = files[decodeURIComponent(m[1])] || fail(404, `File not found: ${m[1]}.`);
    if (q.get('alt') !== 'media') return resource(f);
    if (!f.content) fail(403, 'Only files with binary content can be downloaded.');
    return f.content;
  }
  if (req.method === 'POST' && path === '/drive/v3/files') return create(files, body.length ? JSON.parse(body) : {});
  if (req.method === 'POST' && path === '/upload/drive/v3/files' && q.get('uploadType') === 'resumable') {
    const id = crypto.randomBytes(8).toString('hex');
    uploads[id] = { account: auth[1], meta: body.length ? JSON.parse(body) : {}, chunks: [],
      total: Number(req.headers['x-upload-content-length'] || NaN) };
    return { location: `http://127.0.0.1:${PORT}/upload/drive/v3/files?uploadType=resumable&upload_id=${id}` };
  }
  if (req.method === 'PUT' && path === '/upload/drive/v3/files' && (m = uploads[q.get('upload_id')])) {
    if (m.account !== auth[1]) fail(403, 'The upload belongs to another account.');
    m.chunks.push(body);
    const range = /bytes (?:\*|\d+-(\d+))\/(\d+|\*)/.exec(req.headers['content-range'] || '');
    const total = range && range[2] !== '*' ? Number(range[2]) : m.total;
    const got = Buffer.concat(m.chunks);
    if (range && range[1] !== undefined && got.length < total) return { incomplete: got.length };
    delete uploads[q.get('upload_id')];
    return create(files, m.meta, got);
  }
  fail(404, `No such endpoint: ${req.method} ${path}`);
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, `http://127.0.0.1:${PORT}`);
    let code = 200, reply, headers = { 'Content-Type': 'application/json; charset=UTF-8' };
    try {
      let body = Buffer.concat(chunks);
      if (req.headers['content-encoding'] === 'gzip') body = zlib.gunzipSync(body);
      reply = handle(req, url, body);
      if (Buffer.isBuffer(reply)) headers = { 'Content-Type': 'application/octet-stream' };
      else if (reply.location) { headers.Location = reply.location; reply = {}; }
      else if (reply.incomplete !== undefined) { code = 308; headers.Range = `bytes=0-${reply.incomplete - 1}`; reply = {}; }
    } catch (e) {
      code = e.code || 400;
      reply = { error: { code, message: e.message, errors: [{ domain: 'global', reason: code === 404 ? 'notFound' : 'invalid', message: e.message }] } };
    }
    console.log(`${req.method} ${url.pathname}${url.search} -> ${code}`);
    res.writeHead(code, headers);
    res.end(Buffer.isBuffer(reply) ? reply : JSON.stringify(reply));
  });
}).listen(PORT, '127.0.0.1', () => console.log(`Drive stand-in listening on http://127.0.0.1:${PORT}/`));
