#!/usr/bin/env bash
# The README's start command: brings the servers up, launches the app's launcher activity under
# Robolectric, prints what the screen shows and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B -q test -Dtest=LaunchTest -Dsurefire.failIfNoSpecifiedTests=false
sed -n '/^Screen of/,$p' target/surefire-reports/com.belnovo.guildbook.LaunchTest-output.txt
