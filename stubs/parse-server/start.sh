#!/usr/bin/env bash
# Starts the local Parse backend (run as root on Debian): the PostgreSQL 15 cluster (created if
# missing), the guildbook role and database with PostGIS, then parse-server (index.js) in the
# background on http://localhost:1337/parse. Does nothing when the server already runs.
# With --fresh the database and the stored files are emptied first. stop.sh undoes it.
set -euo pipefail
cd "$(dirname "$0")"
RUN=${GB_PARSE_DIR:-/tmp/guildbook-parse}
mkdir -p "$RUN"
export GB_PARSE_DIR=$RUN

if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    echo "parse-server already running, pid $(cat "$RUN/server.pid")"
    exit 0
fi

pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
if ! pg_lsclusters -h | grep -q '^15 *main .*online'; then
    pg_ctlcluster 15 main start
    touch "$RUN/pg-started"
fi
sql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "${1:-}" = "--fresh" ]; then
    sql -c 'DROP DATABASE IF EXISTS guildbook'
    rm -rf "$RUN/files"
fi
[ "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'guildbook'")" = 1 ] \
    || sql -c "CREATE ROLE guildbook LOGIN PASSWORD 'guildbook'"
[ "$(sql -c "SELECT 1 FROM pg_database WHERE datname = 'guildbook'")" = 1 ] \
    || sql -c 'CREATE DATABASE guildbook OWNER guildbook'
sql -d guildbook -c 'CREATE EXTENSION IF NOT EXISTS postgis'

[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node index.js > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
for _ in $(seq 1 60); do
    if curl -sf http://localhost:1337/parse/health > /dev/null; then
        echo "parse-server started on http://localhost:1337/parse, pid $(cat "$RUN/server.pid"), log $RUN/server.log"
        exit 0
    fi
    kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break
    sleep 1
done
echo "parse-server did not start; see $RUN/server.log:" >&2
tail -n 20 "$RUN/server.log" >&2
exit 1
