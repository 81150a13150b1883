#!/bin/bash
# Stops the XML sign/verify server stand-in started by start.sh (returns once it is gone).
pidf=/tmp/evapi-server-stand-in.pid
if [ -f $pidf ]; then
  pid="$(cat $pidf)"
  kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  rm -f $pidf
fi
exit 0
