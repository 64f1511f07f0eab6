#!/usr/bin/env bash
# Start command: builds if needed, starts the backend stand-in (stubs/backend) at https://modsite.example:8443,
# then the stand-in game client with the mod, reading the player's input lines from standard input.
# Game directory: run/game; the website's folder: run/site (edit it while the game runs).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
run="$root/run"
port="${BACKEND_PORT:-8443}"
if [ ! -f "$root/mod/target/brivarex-1.2.2.jar" ] || [ ! -f "$root/stubs/backend/target/stub-backend-1.2.2.jar" ]; then
    mvn -B -q -f "$root/pom.xml" -DskipTests install >&2
fi
mkdir -p "$run/site/packs/resource" "$run/site/packs/datapack" "$run/site/plus" "$run/game/config" "$run/backend"
if [ ! -f "$run/classpath.txt" ]; then
    mvn -B -q -f "$root/mod/pom.xml" dependency:build-classpath -Dmdep.includeScope=compile \
        -Dmdep.outputFile="$run/classpath.txt" >&2
fi
printf '127.0.0.1 localhost modsite.example\n' > "$run/hosts"
java -cp "$root/stubs/backend/target/stub-backend-1.2.2.jar" stub.backend.BackendServer \
    --site "$run/site" --data "$run/backend" --port "$port" > "$run/backend.log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 1 100); do [ -f "$run/backend/truststore.p12" ] && grep -q "^Backend:" "$run/backend.log" && break; sleep 0.2; done
config="$run/game/config/brivarex.json"
[ -f "$config" ] || printf '{\n  "apiBaseUrl": "https://modsite.example:%s"\n}\n' "$port" > "$config"
java -Djava.system.class.loader=net.fabricmc.loader.impl.launch.MixinClassLoader \
    -Djavax.net.ssl.trustStore="$run/backend/truststore.p12" -Djavax.net.ssl.trustStorePassword=brivarex-stub \
    -Djdk.net.hosts.file="$run/hosts" \
    -cp "$root/mod/target/brivarex-1.2.2.jar:$(cat "$run/classpath.txt")" \
    net.fabricmc.loader.impl.launch.Launcher --gameDir "$run/game" --username "${PLAYER_NAME:-Player}" \
    --uuid "${PLAYER_UUID:-8667ba71-b85a-4004-af54-457a9734eed7}"
