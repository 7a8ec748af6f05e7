#!/usr/bin/env bash
# Puts the AARs that Maven copied into TARGET/aar to use: their classes go where javac and the
# tests see them (androidx.test's on the tests' class path only), and aapt makes the R classes of
# this project and of the AARs, and the resource package that Robolectric loads.
set -euo pipefail
target=$(realpath "$1")
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$name" in
        androidx.test*) classes="$target/test-aar-classes" ;;
        *) classes="$target/classes"
           [ -d "$dir/res" ] && resources+=(-S "$dir/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
done
mkdir -p "$target/generated-sources/aapt" "$target/aapt"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_"
