#!/bin/bash
# The native-api stand-in is a library loaded by Java, not a process: nothing to stop.
exit 0
