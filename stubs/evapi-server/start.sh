#!/bin/bash
# Starts the XML sign/verify server stand-in (for com.obvetec.pki.evapi.xml.EVAPI) in the background
# on 127.0.0.1, port EVAPI_PORT (default 18443, the port in conf/test.conf): builds it if needed,
# stops an earlier instance (pid in /tmp), returns once it listens. Stop with stubs/evapi-server/stop.sh.
set -e
cd "$(dirname "$0")"
PORT="${EVAPI_PORT:-18443}"
pidf=/tmp/evapi-server-stand-in.pid
log=/tmp/evapi-server-stand-in.log
[ -f target/evapi-server-stand-in.jar ] && [ -z "$(find src pom.xml -newer target/evapi-server-stand-in.jar -type f)" ] || mvn -q -B package -DskipTests
if [ -f $pidf ]; then
  pid="$(cat $pidf)"
  kill "$pid" 2>/dev/null || true
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  rm -f $pidf
fi
nohup java -jar target/evapi-server-stand-in.jar "$PORT" >$log 2>&1 &
echo $! > $pidf
for i in $(seq 150); do
  grep -q listening $log && exit 0
  kill -0 "$(cat $pidf)" 2>/dev/null || break
  sleep 0.2
done
echo "evapi server stand-in did not start; see $log" >&2
cat $log >&2
exit 1
