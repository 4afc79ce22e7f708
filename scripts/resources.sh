#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the support AARs' classes into the build and
# has Debian's aapt make R (with final ids) for the app and every AAR package, and the resource
# package that Robolectric loads (test_config.properties).
# Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    mkdir -p "$aars/$name"
    unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$aars/$name" 2>/dev/null || true
done
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    case $name in
        androidx.test*) out=$target/test-aar-classes ;;
        *) out=$target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
