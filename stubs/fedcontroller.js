// Stands in for the app's "fedController" REST server (the endpoints at the top of
// fedlib/RestAPIClient that FedLibController calls). Plain node http + crypto, state in memory.
// Paths are answered with or without a leading prefix segment (e.g. /systema_release_sa).
// It makes OTPs and prints them here in place of an SMS, keeps accounts, custodian data, uploaded
// folders with their permissions and access requests, signs each uploaded document and each
// vaccine certificate with an ES256 JWS and checks them again, and scores two face images.
// Replies are JSON with "status" ("Success"/"Failure"), "state" ("1"/"0"), "description" and the
// HTTP "statusCode" (RestAPIClient hands the body to the app, not the code).
// Usage: node fedcontroller.js [port]   (env FEDCONTROLLER_PORT, MIN_APP_VERSION, FACE_MATCH_THRESHOLD)
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.argv[2] || process.env.FEDCONTROLLER_PORT || 18081);
const MIN_APP_VERSION = process.env.MIN_APP_VERSION || '1.0';
const FACE_MATCH = Number(process.env.FACE_MATCH_THRESHOLD || 0.9);
const { privateKey, publicKey } = crypto.generateKeyPairSync('ec', { namedCurve: 'P-256' });
const KID = 'fedController#' + crypto.createHash('sha256')
  .update(publicKey.export({ type: 'spki', format: 'der' })).digest('hex').slice(0, 16);

const accounts = {};   // email -> { authCode, refreshToken }
const custodians = {}; // email -> CustodianData as uploaded
const otps = {};       // countryCode + phone -> { otp, expires }
const folders = {};    // shortId -> { shortId, guid, owner, perms: { email: {email, validationTime, permission} }, files: { id: doc } }
const guids = {};      // folder GUID -> shortId
const requests = [];   // RequestAccessDTO-shaped objects
const PERM_NAMES = ['NoPermission', 'ExpiredPermission', 'ReadPermission', 'WritePermission', 'Custodian'];

const lc = (s) => String(s || '').toLowerCase();
const b64url = (buf) => Buffer.from(buf).toString('base64url');
const sha256 = (s) => crypto.createHash('sha256').update(s).digest('hex');
// Canonical JSON: keys sorted at every level, so a digest does not depend on key order.
const canon = (v) => Array.isArray(v) ? '[' + v.map(canon).join(',') + ']'
  : v && typeof v === 'object' ? '{' + Object.keys(v).sort().map((k) => JSON.stringify(k) + ':' + canon(v[k])).join(',') + '}'
  : JSON.stringify(v);
const digestOf = (doc) => { const d = Object.assign({}, doc); delete d.proof; delete d.md5sum; return sha256(canon(d)); };

function sign(payload) {
  const head = b64url(JSON.stringify({ alg: 'ES256', kid: KID }));
  const body = b64url(JSON.stringify(Object.assign({ iat: Math.floor(Date.now() / 1000) }, payload)));
  const sig = crypto.sign('sha256', Buffer.from(head + '.' + body), { key: privateKey, dsaEncoding: 'ieee-p1363' });
  return head + '.' + body + '.' + b64url(sig);
}
function verifyJws(jws) { // -> payload, or null when the signature does not hold
  const p = String(jws || '').split('.');
  if (p.length !== 3) return null;
  const ok = crypto.verify('sha256', Buffer.from(p[0] + '.' + p[1]),
    { key: publicKey, dsaEncoding: 'ieee-p1363' }, Buffer.from(p[2], 'base64url'));
  try { return ok ? JSON.parse(Buffer.from(p[1], 'base64url').toString()) : null; } catch (e) { return null; }
}
const proofOf = (payload) => ({ type: 'JsonWebSignature2020', created: new Date().toISOString(),
  verificationMethod: KID, proofPurpose: 'assertionMethod', jws: sign(payload) });

function permOf(f, email) { // ReadWritePermission value of email on folder f
  if (lc(email) === lc(f.owner)) return 4;
  const p = f.perms[lc(email)];
  if (!p) return 0;
  if (String(p.validationTime) !== '0' && Number(p.validationTime) < Date.now()) return 1;
  return { READ: 2, WRITE: 3, READ_WRITE: 4, CUSTODIAN: 4 }[p.permission] || 0;
}
function cmpVersion(a, b) {
  const x = String(a).split('.').map(Number), y = String(b).split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    const d = (x[i] || 0) - (y[i] || 0);
    if (d || Number.isNaN(d)) return Number.isNaN(d) ? -1 : d;
  }
  return 0;
}
function pngPixels(buf) { // the bytes of an 8-bit RGB or RGBA PNG (as the app sends faces): { bpp, data }, or null
  if (buf.length < 8 || buf.readUInt32BE(0) !== 0x89504e47) return null;
  let w = 0, h = 0, bpp = 0; const idat = [];
  for (let p = 8; p + 8 <= buf.length; p += 12 + buf.readUInt32BE(p)) {
    const name = buf.toString('ascii', p + 4, p + 8), d = buf.subarray(p + 8, p + 8 + buf.readUInt32BE(p));
    if (name === 'IHDR') { w = d.readUInt32BE(0); h = d.readUInt32BE(4); bpp = d[8] === 8 && !d[12] ? { 2: 3, 6: 4 }[d[9]] : 0; }
    if (name === 'IDAT') idat.push(d);
  }
  if (!bpp) return null;
  const raw = require('zlib').inflateSync(Buffer.concat(idat)), n = w * bpp, out = Buffer.alloc(n * h);
  for (let y = 0; y < h; y++) { // undo each row's filter: none, sub, up, average, Paeth
    for (let x = 0; x < n; x++) {
      const a = x >= bpp ? out[y * n + x - bpp] : 0, b = y ? out[(y - 1) * n + x] : 0, c = x >= bpp && y ? out[(y - 1) * n + x - bpp] : 0;
      const pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
      out[y * n + x] = raw[y * (n + 1) + 1 + x] + [0, a, b, (a + b) >> 1, pa <= pb && pa <= pc ? a : pb <= pc ? b : c][raw[y * (n + 1)]];
    }
  }
  return { bpp, data: out };
}
function faceScore(a, b) { // cosine similarity of the two images' colour histograms (4 levels a channel), 0..1
  const h = (s) => {
    const v = new Array(64).fill(0), px = pngPixels(Buffer.from(s || '', 'base64'));
    for (let i = 0; px && i < px.data.length; i += px.bpp) v[(px.data[i] >> 6) * 16 + (px.data[i + 1] >> 6) * 4 + (px.data[i + 2] >> 6)]++;
    return v;
  };
  const x = h(a), y = h(b);
  let dot = 0, nx = 0, ny = 0;
  for (let i = 0; i < 64; i++) { dot += x[i] * y[i]; nx += x[i] * x[i]; ny += y[i] * y[i]; }
  return nx && ny ? dot / Math.sqrt(nx * ny) : 0;
}
function fileEntry(q) { // the folder and stored document a download names, with the caller's permission
  const f = folders[q.shortId];
  const doc = f && f.files[q.fileId];
  if (!doc) return [404, 'No such file in this folder'];
  const perm = permOf(f, q.email);
  return perm < 2 ? [401, PERM_NAMES[perm]] : [200, doc];
}

const routes = {
  isAppVersionValid: (q) => cmpVersion(q.appVersion, MIN_APP_VERSION) >= 0 ? {} : [200, 'Invalid app version'],
  isEmailAndAuthPresent: (q) => accounts[lc(q.email)] && accounts[lc(q.email)].authCode ? {} : [200, 'No account with an auth code'],
  isEmailPresent: (q) => {
    const c = custodians[lc(q.email)];
    if (!c && !accounts[lc(q.email)]) return [200, 'Email not registered'];
    return c ? { countryCode: c.mCountryCode, phone: c.mPhoneNumber } : {};
  },
  checkGoogleDriveRefreshToken: (q) => {
    const a = accounts[lc(q.email)];
    return a && a.refreshToken ? { refreshToken: a.refreshToken } : [200, 'No refresh token'];
  },
  checkGoogleDriveServerAuthSentFromClient: (q) => {
    const a = accounts[lc(q.email)];
    return q.serverAuthCode && a && a.authCode === q.serverAuthCode ? {} : [200, 'Auth code not valid'];
  },
  updateGoogleDriveRefreshToken: (q) => {
    if (!q.email || !q.serverAuthCode) return [400, 'email and serverAuthCode needed'];
    accounts[lc(q.email)] = { authCode: q.serverAuthCode, refreshToken: sha256(q.email + ':' + q.serverAuthCode) };
    return {};
  },
  checkFaceRegistration: (q) => {
    const c = custodians[lc(q.email)];
    return c && (c.mIsFace === true || c.mFace) ? {} : [200, 'No face registered'];
  },
  generateOTPNew: (q) => {
    if (!q.phone) return [400, 'phone needed'];
    const otp = String(crypto.randomInt(10000)).padStart(4, '0');
    otps[(q.countryCode || '') + q.phone] = { otp, expires: Date.now() + 5 * 60 * 1000 };
    console.log(`OTP for +${q.countryCode || ''} ${q.phone}: ${otp}`);
    return { description: 'OTP sent' };
  },
  verifyOTPNew: (q) => {
    const key = (q.countryCode || '') + q.phone, e = otps[key];
    if (!e || e.expires < Date.now() || e.otp !== q.otp) return [200, 'OTP does not match'];
    delete otps[key];
    return {};
  },
  uploadCustodianData: (q) => {
    const c = JSON.parse(q.data || '{}');
    if (!c.mEmail) return [400, 'mEmail needed'];
    custodians[lc(c.mEmail)] = c;
    return {};
  },
  downloadCustodianData: (q) => custodians[lc(q.email)] ? { data: custodians[lc(q.email)] } : [200, 'No custodian data'],
  getCustodianPermissionAndExpirationByShortId: (q) => {
    const f = folders[q.shortId];
    return f ? { data: JSON.stringify(Object.values(f.perms)) } : [200, 'Unknown short id'];
  },
  updateCustodianPermissionAndExpirationByShortId: (q) => {
    const f = folders[q.shortId], p = JSON.parse(q.data || '{}');
    if (!f || !p.email) return [404, 'Unknown short id'];
    if (permOf(f, q.email) < 4) return [401, PERM_NAMES[permOf(f, q.email)]];
    if (lc(p.email) === lc(f.owner)) return [403, 'The owner permission can not change'];
    if (q.operation !== 'DELETE' && !/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(p.email)) return [400, 'Invalid email'];
    if (q.operation === 'DELETE') {
      if (!f.perms[lc(p.email)]) return [404, 'No such permission'];
      delete f.perms[lc(p.email)];
    } else {
      f.perms[lc(p.email)] = { email: p.email, validationTime: String(p.validationTime), permission: p.permission };
    }
    return {};
  },
  uploadSystemADataToDrive: (q) => {
    const docs = JSON.parse(q.files || '[]').map((s) => JSON.parse(Buffer.from(s, 'base64').toString()));
    const out = [];
    for (const doc of docs) {
      let f;
      if (doc.type === 'EncounterSystemA') {
        f = folders[doc.mShortId];
        if (!f) { // the first upload of a folder makes it; owner and uploader hold it as custodians
          f = folders[doc.mShortId] = { shortId: doc.mShortId, guid: doc.mId, owner: doc.mEmail || q.email, perms: {}, files: {} };
          for (const p of doc.mCustodianPermissionAndExpiration || []) f.perms[lc(p.email)] = Object.assign({}, p, { validationTime: String(p.validationTime) });
          for (const e of [f.owner, q.userEmail]) if (e && !f.perms[lc(e)]) f.perms[lc(e)] = { email: e, validationTime: '0', permission: 'CUSTODIAN' };
          guids[doc.mId] = doc.mShortId;
        }
      } else {
        f = folders[guids[doc.mEncounterID]];
        if (!f) return [404, 'The folder of ' + doc.mId + ' is not uploaded'];
      }
      const perm = permOf(f, q.userEmail);
      if (perm < 3) return [401, PERM_NAMES[perm]];
      const proof = proofOf({ id: doc.mId, type: doc.type, shortId: f.shortId, digest: digestOf(doc) });
      f.files[doc.mId] = Object.assign({}, doc, { proof });
      out.push({ id: doc.mId, jws: proof.jws });
    }
    return { files: out, jws: out.length ? out[out.length - 1].jws : '' };
  },
  getUploadedFilesInFolder: (q) => folders[q.shortId] ? { files: Object.keys(folders[q.shortId].files) } : [200, 'Unknown short id'],
  downloadSelectedEncounterSystemAFromDrive: (q) => {
    const [code, r] = fileEntry(q);
    if (code !== 200) return [code, r];
    // the folder document goes out with the folder's permissions as they stand now, in the shape the app uploads
    const doc = r.type === 'EncounterSystemA' ? Object.assign({}, r, { mCustodianPermissionAndExpiration: Object.values(folders[q.shortId].perms) }) : r;
    return { data: Buffer.from(JSON.stringify(doc)).toString('base64') };
  },
  // Grants the download only; the app then pulls the record from CouchDB by replication.
  downloadFileByShortIdAndFileIdSystemAFromDrive: (q) => {
    const [code, r] = fileEntry(q);
    return code !== 200 ? [code, r] : { fileId: q.fileId };
  },
  verifyUserData: (q) => {
    const f = folders[q.shortId];
    return f ? { mEmail: f.owner, mId: f.guid, mShortId: f.shortId, mCustodianPermissionAndExpiration: f.perms } : [200, 'Unknown short id'];
  },
  requestEmailId: (q) => folders[q.shortId] ? { email: folders[q.shortId].owner } : [200, 'Unknown short id'],
  requestAccessForEncounter: (q) => {
    const f = folders[q.shortId];
    if (!f) return [404, 'No folder has the short id ' + q.shortId, { color: 'red' }];
    if (permOf(f, q.email) >= 2) return [200, 'You already have access to this folder', { color: 'red' }];
    let r = requests.find((x) => x.mEncounterShortId === f.shortId && lc(x.mDstEmail) === lc(q.email) && x.mApproved === 'PENDING');
    if (!r) requests.push(r = { mSrcEmail: f.owner, mDstEmail: q.email, mEncounterShortId: f.shortId, mApproved: 'PENDING' });
    r.mTimeValid = Math.floor(Date.now() / 1000) + Number(q.duration || 0);
    r.mComment = 'Access requested to folder ' + f.shortId;
    return { description: 'Your request was sent to ' + f.owner, color: 'green' };
  },
  requestAccessList: (q) => ({ data: requests.filter((r) => lc(r.mSrcEmail) === lc(q.email)) }),
  sentAccessList: (q) => ({ data: requests.filter((r) => lc(r.mDstEmail) === lc(q.email)) }),
  requestApprove: (q) => answerRequests(q, 'APPROVED'),
  requestDecline: (q) => answerRequests(q, 'DECLINE'),
  shareListofEncounter: (q) => { // the mail is printed here in place of being sent
    const ids = JSON.parse(q.encounterIds || '[]');
    const found = ids.map((id) => Object.values(folders).map((f) => f.files[id]).find(Boolean)).filter(Boolean);
    if (!ids.length || found.length !== ids.length) return [404, 'Unknown record'];
    console.log(`Mail to ${q.email} from ${q.userEmail}: ` + found.map((d) => `${d.type} ${d.mId}`).join(', '));
    return {};
  },
  verifyFace: (q) => {
    const score = faceScore(q.currentFace, q.storedFace);
    return score >= FACE_MATCH ? { score: score.toFixed(3) } : [200, 'Faces do not match', { score: score.toFixed(3) }];
  },
  generateVaccineCertificate: (q) => {
    const cert = JSON.parse(q.data);
    cert.proof = proofOf({ digest: digestOf(cert) });
    return { data: JSON.stringify(cert) };
  },
  verifyVaccineCertificate: (q) => { // a certificate made above, or an uploaded record with its proof
    const doc = JSON.parse(q.data), claims = verifyJws(doc.proof && doc.proof.jws);
    let ok = false;
    if (claims && claims.id) {
      const f = folders[claims.shortId], stored = f && f.files[claims.id];
      // what was sent must be what was signed; image and face records come without their image, taken from the signed copy
      const sent = stored && stored.mImageData && !doc.mImageData ? Object.assign({ mImageData: stored.mImageData }, doc) : doc;
      ok = !!stored && claims.id === doc.mId && claims.type === doc.type && claims.digest === digestOf(sent);
    } else if (claims) {
      ok = claims.digest === digestOf(doc);
    }
    return ok ? {} : [200, 'Signature or content does not match'];
  },
  replicationComplete: (q) => { console.log('Replicated: ' + q.encounterList); return {}; },
  postReplicationUpdate: (q) => { console.log('Replication update from device ' + q.devId); return {}; },
};

function answerRequests(q, answer) { // the owner (or a custodian) answers a requester's pending requests
  const ids = JSON.parse(q.shortIds || '[]');
  let n = 0;
  for (const r of requests) {
    const f = folders[r.mEncounterShortId];
    if (!ids.includes(r.mEncounterShortId) || lc(r.mDstEmail) !== lc(q.requesterEmail) || r.mApproved !== 'PENDING' || !f || permOf(f, q.email) < 4) continue;
    r.mApproved = answer;
    if (answer === 'APPROVED') f.perms[lc(r.mDstEmail)] = { email: r.mDstEmail, validationTime: String(r.mTimeValid * 1000), permission: 'READ' };
    n++;
  }
  return n ? {} : [404, 'No pending request'];
}

function parseBody(req, body) {
  const type = req.headers['content-type'] || '';
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(type);
  const q = {};
  if (m) { // multipart/form-data as OkHttp's MultipartBody writes it
    for (const part of body.toString('utf8').split('--' + (m[1] || m[2]))) {
      const i = part.indexOf('\r\n\r\n'), name = /name="([^"]*)"/.exec(part.slice(0, i));
      if (i >= 0 && name) q[name[1]] = part.slice(i + 4).replace(/\r\n$/, '');
    }
  } else if (body.length) {
    const s = body.toString('utf8');
    if (s.trim().startsWith('{')) Object.assign(q, JSON.parse(s));
    else Object.assign(q, parseQuery(s));
  }
  return q;
}
function parseQuery(s) { // as a web server reads a query: '+' is a space
  const q = {}, dec = (x) => decodeURIComponent(x.replace(/\+/g, ' '));
  for (const kv of s.split('&').filter(Boolean)) {
    const i = kv.indexOf('=');
    q[dec(i < 0 ? kv : kv.slice(0, i))] = i < 0 ? '' : dec(kv.slice(i + 1));
  }
  return q;
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const [path, query] = req.url.split('?');
    const m = /^(?:\/[^/]+)?\/fedController\/(\w+)$/.exec(path);
    let code = 200, reply;
    try {
      const route = m && routes[m[1]];
      if (!route) { code = 404; reply = { description: 'No such endpoint' }; }
      else {
        const r = route(Object.assign(parseQuery(query || ''), parseBody(req, Buffer.concat(chunks))));
        if (Array.isArray(r)) { code = r[0]; reply = Object.assign({ status: 'Failure', state: '0', description: r[1] }, r[2]); }
        else reply = Object.assign({ status: 'Success', state: '1', description: 'OK' }, r);
      }
    } catch (e) { code = 400; reply = { status: 'Failure', state: '0', description: String(e.message) }; }
    console.log(`${req.method} ${path} -> ${code} ${reply.state}`);
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(Object.assign(reply, { statusCode: code })));
  });
}).listen(PORT, '127.0.0.1', () => console.log(`fedController stand-in listening on http://127.0.0.1:${PORT}`));
