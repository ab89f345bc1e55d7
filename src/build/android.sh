#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, the build's class path. Then aapt (v1, Debian's) compiles the app's manifest,
# resources and assets with Capacitor's and the AARs' into target/app.ap_, and writes R for
# Capacitor and the libraries (the app keeps its own R.java). Robolectric finds the .ap_ through
# com/android/tools/test_config.properties.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    if [ -d "$d/res" ]; then
        # aapt v1 reads <id name=".."/> only as <item type="id" name=".."/>, and knows no API 31 attributes.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
    -F "$t/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
