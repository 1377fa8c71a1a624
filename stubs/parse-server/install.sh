#!/usr/bin/env bash
# Installs what the local Parse backend needs on a fresh Debian machine (as root): PostgreSQL 15
# with PostGIS, curl, Node.js if missing, and the npm packages of package-lock.json.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq postgresql-15 postgresql-15-postgis-3 curl > /dev/null
command -v npm > /dev/null || apt-get install -y -qq nodejs npm > /dev/null
npm ci --no-audit --no-fund
