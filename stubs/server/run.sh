#!/bin/sh
# Stand-in for the app's backend, written from the app's calls: builds it when target/ is missing
# or older than its sources, then starts it. Usage (from anywhere): stubs/server/run.sh [PORT] [APPS_JSON] [FIREBASE_SECRET]
PORT="${1:-8233}"
APPS="${2:+$(realpath "$2")}"
[ $# -gt 0 ] && shift
[ $# -gt 0 ] && shift
cd "$(dirname "$0")" || exit 1
if [ ! -d target/classes ] || [ ! -d target/lib ] || [ -n "$(find src pom.xml -newer target/lib -print -quit)" ]; then
    mvn -q -f pom.xml package -DskipTests && touch target/lib || exit 1
fi
exec java -Djava.awt.headless=true -cp 'target/classes:target/lib/*' backend.Main "$PORT" "${APPS:-apps.json}" "$@"
