#!/bin/sh
# Stand-in for the missing native NGL library, written from the app's calls: builds libngl.so
# (System.loadLibrary("ngl") in io.vec.ngl.NGL) from ngl.c with gcc for this machine.
# Usage: stubs/ngl/build.sh [OUTDIR]   (default: target/native of the project)
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libngl.so" "$here/ngl.c" -lpthread
