#!/usr/bin/env bash
# Stops what start.sh started: parse-server, and the PostgreSQL 15 cluster only if start.sh
# started it.
set -uo pipefail
RUN=${GB_PARSE_DIR:-/tmp/guildbook-parse}
if [ -f "$RUN/server.pid" ]; then
    pid=$(cat "$RUN/server.pid")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
        echo "parse-server stopped (pid $pid)"
    fi
    rm -f "$RUN/server.pid"
fi
if [ -f "$RUN/pg-started" ]; then
    pg_ctlcluster 15 main stop && echo "PostgreSQL 15 stopped"
    rm -f "$RUN/pg-started"
fi
