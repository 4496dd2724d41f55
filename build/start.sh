#!/usr/bin/env bash
# Starts the app under Robolectric, its Android host here, against the Parse stand-in (started
# first, with the sample content), and prints what the intro and home screens show.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -q -B test-compile exec:exec@start 2>&1 | grep -vE "Robolectric\] WARN|^Invalid ID"
