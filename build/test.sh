#!/usr/bin/env bash
# Builds the app and runs every test, with the app's server addresses pointed at the stand-in
# (stubs/server/stub_server.py) on this machine. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${STUB_PORT:-18731}
LOG=$(mktemp)
python3 stubs/server/stub_server.py --port "$PORT" > "$LOG" 2>&1 &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true; rm -f "$LOG"' EXIT
for _ in $(seq 50); do grep -q listening "$LOG" && break; sleep 0.2; done
# The update address is left on a port nothing serves until a test starts a stand-in there.
mvn -B verify -Dtts.relay.url="http://127.0.0.1:$PORT" -Dbackup.server.url="http://127.0.0.1:$PORT" \
    -Dupdate.server.url="http://127.0.0.1:18732" "$@"
