#!/bin/sh
# Stand-in for an AirPlay receiver on the phone's Wi-Fi LAN (see Receiver.java): runs it with the
# served jmdns 3.4.1 that the app's build fetched into the local Maven repository.
# Usage (from anywhere, inside the LAN namespace of stubs/with-lan.sh):
#   stubs/airplay/run.sh ADDRESS NAME [--refuse]
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "${M2_REPO:-$HOME/.m2/repository}/javax/jmdns/jmdns/3.4.1/jmdns-3.4.1.jar" "$here/Receiver.java" "$@"
