#!/bin/bash
# Builds the native signing-server library stand-in (vSecIdSrvJni.c) into
# build/libvSecIdSrvJni.so with gcc, the JDK's JNI headers and OpenSSL (libssl-dev, installed if
# missing). Nothing to start: Java loads it from -Djava.library.path=stubs/native-api/build.
set -e
cd "$(dirname "$0")"
if ! dpkg -s libssl-dev >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libssl-dev >/dev/null
fi
[ build/libvSecIdSrvJni.so -nt vSecIdSrvJni.c ] && exit 0
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o build/libvSecIdSrvJni.so vSecIdSrvJni.c -lcrypto
