#!/usr/bin/env bash
# Starts the stand-ins for the app's servers on this machine, waits until they answer and says
# where they listen:
#   fedController REST server -> stubs/fedcontroller.js
#   CouchDB (replication)     -> pouchdb-server from npm, in memory, with an admin user and password
#   Google Drive (REST v3)    -> stubs/drive.js
# `stubs/start.sh stop` stops what an earlier start started (by the pids it wrote).
# Settings (env): FEDCONTROLLER_PORT (18081), COUCHDB_PORT (15984), COUCHDB_USER (admin),
# COUCHDB_PASSWORD (fedlib-local), COUCHDB_NAME (fedlib), STUBS_RUN_DIR (/tmp/fedlib-stubs),
# DRIVE_PORT (18082).
set -euo pipefail
cd "$(dirname "$0")"
RUN=${STUBS_RUN_DIR:-/tmp/fedlib-stubs}
FC_PORT=${FEDCONTROLLER_PORT:-18081}
DB_PORT=${COUCHDB_PORT:-15984}
DB_USER=${COUCHDB_USER:-admin}
DB_PWD=${COUCHDB_PASSWORD:-fedlib-local}
DB_NAME=${COUCHDB_NAME:-fedlib}
DRIVE_PORT=${DRIVE_PORT:-18082}

stop() {
  for p in "$RUN"/*.pid; do
    if [ -f "$p" ]; then kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; fi
  done
}
if [ "${1:-}" = stop ]; then stop; echo "stand-ins stopped"; exit 0; fi
stop
mkdir -p "$RUN"
[ -d node_modules/pouchdb-server ] || npm ci --no-audit --no-fund >/dev/null

# call METHOD URL: exit 0 once the server answers below 500
call() { node -e "const r=require('http').request(process.argv[2],{method:process.argv[1],auth:process.argv[3],headers:{'Content-Type':'application/json'}},s=>process.exit(s.statusCode<500?0:1));r.on('error',()=>process.exit(1));r.end(process.argv[4]||'')" "$@"; }
wait_for() { for _ in $(seq 60); do call GET "$1" && return 0; sleep 0.5; done; echo "no answer from $1" >&2; stop; exit 1; }

node fedcontroller.js "$FC_PORT" >"$RUN/fedcontroller.log" 2>&1 & echo $! >"$RUN/fedcontroller.pid"
node drive.js "$DRIVE_PORT" >"$RUN/drive.log" 2>&1 & echo $! >"$RUN/drive.pid"
printf '{"admins":{"%s":"%s"},"log":{"file":"%s/couchdb.log"}}\n' "$DB_USER" "$DB_PWD" "$RUN" >"$RUN/couchdb-config.json"
node node_modules/pouchdb-server/bin/pouchdb-server --in-memory --host 127.0.0.1 --port "$DB_PORT" \
  --config "$RUN/couchdb-config.json" --no-stdout-logs >"$RUN/couchdb.out" 2>&1 & echo $! >"$RUN/couchdb.pid"

wait_for "http://127.0.0.1:$FC_PORT/fedController/isAppVersionValid"
wait_for "http://127.0.0.1:$DB_PORT/"
wait_for "http://127.0.0.1:$DRIVE_PORT/drive/v3/files"
call PUT "http://127.0.0.1:$DB_PORT/$DB_NAME" "$DB_USER:$DB_PWD"
call PUT "http://127.0.0.1:$DB_PORT/$DB_NAME/_security" "$DB_USER:$DB_PWD" "{\"members\":{\"names\":[\"$DB_USER\"]}}"
echo "fedController stand-in: http://127.0.0.1:$FC_PORT/fedController/ (log $RUN/fedcontroller.log, OTPs are printed there)"
echo "Drive stand-in: http://127.0.0.1:$DRIVE_PORT/ (log $RUN/drive.log)"
echo "CouchDB stand-in: http://$DB_USER:***@127.0.0.1:$DB_PORT/$DB_NAME (pouchdb-server in memory)"
