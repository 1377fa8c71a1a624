#!/usr/bin/env bash
# The README's test command: starts the local servers the tests use, builds the app and runs its
# tests (extra arguments go to Maven), then stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh --fresh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B test "$@"
