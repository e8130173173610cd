#!/usr/bin/env bash
# Builds the stand-in for the native library callrecnative (callrecnative.c beside this script)
# into <out>/libcallrecnative.so for the machine it runs on. Needs gcc and Debian's libopus-dev,
# libopusenc-dev, libopusfile-dev (.ci/run installs them); JNI headers from the JDK of javac.
set -euo pipefail
out=${1:-target/native}
src=$(dirname "$0")/callrecnative.c
so=$out/libcallrecnative.so
[ -f "$so" ] && [ "$so" -nt "$src" ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags libopusenc opusfile opus) \
  "$src" -o "$so" $(pkg-config --libs libopusenc opusfile opus) -lm
