#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aars (their classes go to target/classes)
# and makes R from the app's res/ and theirs with Debian's aapt.
set -e
aars=target/aars
mkdir -p target/classes target/generated-sources/r
res="" pkgs=""
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -s "$dir/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J target/generated-sources/r -F target/resources.ap_
