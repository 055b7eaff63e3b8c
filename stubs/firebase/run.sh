#!/bin/sh
# Stand-in for the app's Firebase realtime database: installs the served firebase-server package
# when it is missing, then starts it on 127.0.0.1 (the firebase_url setting of the app).
# The secret signs the backend stand-in's firebase_jwt tokens (its FIREBASE_SECRET, "secret").
# Usage (from anywhere): stubs/firebase/run.sh [PORT] [SECRET]
cd "$(dirname "$0")" || exit 1
if [ ! -x node_modules/.bin/firebase-server ]; then
    npm install --no-audit --no-fund --silent || exit 1
fi
exec node_modules/.bin/firebase-server -p "${1:-5000}" -a 127.0.0.1 -s "${2:-secret}"
