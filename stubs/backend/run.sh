#!/usr/bin/env bash
# Stand-in for the mod's web service: builds (if needed) and starts the stub backend.
# Usage: stubs/backend/run.sh [--site DIR] [--data DIR] [--port N]   (defaults: site/, data/ here, port 8443)
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/classes/stub/backend/BackendServer.class ] || [ -n "$(find src -newer target/classes/stub/backend/BackendServer.class -name '*.java')" ]; then
    mvn -B -q package -DskipTests
fi
exec java -cp target/classes stub.backend.BackendServer --site site --data data --port 8443 "$@"
