#!/bin/bash
# Starts the stand-ins in stubs/ on this machine (the app's backend on 127.0.0.1:8233, as the
# api_base_url setting in src/main/res/values/config.xml names), runs the command it is given,
# stops them again and exits with the command's status.
# Usage: stubs/with-standins.sh mvn -B test
cd "$(dirname "$0")/.."
mkdir -p target
bash stubs/server/run.sh 8233 > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null; pkill -P $backend 2>/dev/null' EXIT
for i in $(seq 1 120); do
    curl -s -o /dev/null http://127.0.0.1:8233/api/apps && break
    kill -0 $backend 2>/dev/null || { cat target/backend.log; exit 1; }
    sleep 1
done
"$@"
