#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the Parse stand-in. Installs Debian's
# aapt, android-framework-res and unzip when they are missing, and (re)starts the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
bash stubs/parse-server/start.sh
mvn -B test
