#!/usr/bin/env bash
# Links the app's manifest, res and assets in $1/src/main with Debian's aapt (against the framework-res.apk $4) into
# the .ap_ $3 that Robolectric loads, together with the resources of the AARs in $2 named in $5 (names without their
# versions: the AppCompat theme that library screens such as utilcode's need, README.md). The ids aapt gave are written
# to $3.ids (aapt dump resources) for tools/unpack-aars.sh. No -J: the R.java files in the sources stay the app's R
# classes (res/values/public.xml pins their ids).
set -eu
base=$1 aars=$2 out=$3 framework=$4 linked=$5
res=(-S "$base/src/main/res")
for name in $linked; do
    for aar in "$aars/$name"-[0-9]*.aar; do
        dir="$(dirname "$out")/aar-res/$name"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" 'res/*' -d "$dir"
        res+=(-S "$dir/res")
    done
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I "$framework" -F "$out"
aapt dump resources "$out" > "$out.ids"
