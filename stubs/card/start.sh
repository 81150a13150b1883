#!/bin/bash
# Starts the smart-card stand-in: installs pcscd and vsmartcard-vpcd if missing, starts pcscd,
# builds the stand-in and puts a Raak card in "Virtual PCD 00 00" and a .NET card in
# "Virtual PCD 00 01". Arguments: which cards to (re)start, default "raak net". Options for a card
# go in RAAK_OPTS / NET_OPTS (e.g. NET_OPTS="--operator true"). Stop with stubs/card/stop.sh.
set -e
cd "$(dirname "$0")"
if ! command -v pcscd >/dev/null || ! dpkg -s vsmartcard-vpcd >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pcscd vsmartcard-vpcd libpcsclite1 >/dev/null
fi
if ! pgrep -x pcscd >/dev/null; then
  (pcscd -f >/tmp/pcscd.log 2>&1 &)
  sleep 2
fi
[ -f target/card-stand-in.jar ] && [ -z "$(find src pom.xml -newer target/card-stand-in.jar -type f)" ] || mvn -q -B package -DskipTests
CARDS="${*:-raak net}"
for c in $CARDS; do
  pidf=/tmp/card-stand-in-$c.pid
  [ -f $pidf ] && kill "$(cat $pidf)" 2>/dev/null || true
  opts=RAAK_OPTS; [ $c = net ] && opts=NET_OPTS
  nohup java -jar target/card-stand-in.jar --card $c ${!opts} >/tmp/card-stand-in-$c.log 2>&1 &
  echo $! > $pidf
done
sleep 2
