#!/bin/bash
# The test command: starts every stand-in the tests need (each stubs/*/start.sh builds and starts
# its own), then builds the product and runs its tests.
set -e
cd "$(dirname "$0")"
for s in stubs/*/start.sh; do bash "$s"; done
mvn -B verify
