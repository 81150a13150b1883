#!/bin/bash
# Stops the XML sign/verify server stand-in started by start.sh.
pidf=/tmp/evapi-server-stand-in.pid
[ -f $pidf ] && kill "$(cat $pidf)" 2>/dev/null
rm -f $pidf
exit 0
