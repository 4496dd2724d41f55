#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the Parse stand-in, which it (re)starts.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -B test
