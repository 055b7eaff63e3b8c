#!/bin/bash
# Starts the stand-ins in stubs/ on this machine (the app's backend on 127.0.0.1:8233 and the
# realtime database on 127.0.0.1:5000, as the settings in src/main/res/values/config.xml name
# them), runs the command it is given, stops them again and exits with the command's status.
# Usage: stubs/with-standins.sh mvn -B test
cd "$(dirname "$0")/.."
mkdir -p target
bash stubs/server/run.sh 8233 > target/backend.log 2>&1 &
backend=$!
bash stubs/firebase/run.sh 5000 > target/firebase.log 2>&1 &
firebase=$!
trap 'kill $backend $firebase 2>/dev/null' EXIT
for i in $(seq 1 300); do
    curl -s -o /dev/null http://127.0.0.1:8233/api/apps && curl -s -o /dev/null http://127.0.0.1:5000/ && break
    kill -0 $backend 2>/dev/null || { cat target/backend.log; exit 1; }
    kill -0 $firebase 2>/dev/null || { cat target/firebase.log; exit 1; }
    sleep 1
done
"$@"
