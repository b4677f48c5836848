#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and runs
# Debian's aapt once over the app's and the AARs' resources: R into target/generated-sources/r,
# the resource package that Robolectric loads into target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
res=() packages=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir="target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -m -J target/generated-sources/r -F target/resources.ap_
