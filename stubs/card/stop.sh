#!/bin/bash
# Takes the stand-in cards out (stops their processes); "stop.sh all" also stops pcscd.
for f in /tmp/card-stand-in-*.pid; do [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
[ "$1" = all ] && pkill -x pcscd
exit 0
