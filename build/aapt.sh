#!/usr/bin/env bash
# Makes R.java (the app's and each library's) and the resource package that Robolectric reads, with
# Debian's aapt, from the app's resources and those of the AARs unpacked under target/aar.
# Usage: build/aapt.sh <target dir> <framework-res.apk> <java home>
set -euo pipefail
target=$1
framework=$2
java_home=$3
while IFS= read -r aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && "$java_home/bin/jar" xf "$aar")
    fi
done < <(find "$target/aar" -name '*.aar')
args=()
packages=()
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    if [ -d "$dir/res" ]; then
        args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
    fi
done < <(find "$target/aar" -name AndroidManifest.xml | sort)
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
