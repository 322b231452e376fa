#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, where javac
# and surefire read them, and their res/ goes to aapt with the app's and Capacitor's. aapt writes the
# R classes and target/app.ap_ (resources, manifest and assets) that Robolectric loads.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/assets $T/generated-sources/r
res=(-S src/main/res -S $CAP/res) pkgs=
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    [ -d "$d/res" ] || continue
    # aapt 1 knows neither <id name=…> nor API 31's android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's/<id name="\([^"]*\)"[^>]*>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
sed 's/\${applicationId}/com.dalronor.app/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F $T/app.ap_
