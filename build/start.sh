#!/usr/bin/env bash
# Starts the app under Robolectric, its Android host here, against the Parse stand-in (started
# first, with the sample content), and prints what the intro and home screens show.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
bash stubs/parse-server/start.sh
mvn -q -B test-compile exec:exec@start 2>&1 | grep -vE "Robolectric\] WARN|^Invalid ID"
