#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that copy-dependencies put in
# target/aars (classes onto the class path, res/ to aapt), makes R and the resource package with
# Debian's aapt, and writes the config through which Robolectric finds the app. Installs Debian's
# aapt, android-framework-res and unzip first when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt

unpack() { # $1 aar folder, $2 classes folder
    for aar in "$1"/*.aar; do
        d=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
            done
        fi
        echo "$d"
    done
}

res_args=()
packages=()
for d in $(unpack $T/aars $T/classes); do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
unpack $T/aars-test $T/test-classes >/dev/null

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_args[@]}" \
    -J $T/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=org.taltanor.taltanor_android
CONF
