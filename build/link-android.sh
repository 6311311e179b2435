#!/usr/bin/env bash
# Does what the Android Gradle plugin would: links the app's resources with those of the AARs that
# Maven unpacked (Debian's aapt), writes the libraries' R classes, puts the AARs' classes on the
# class path and tells Robolectric where the linked app is.
# Usage: build/link-android.sh TARGET_DIR (called by Maven in generate-sources).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}/
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    # An AAR's classes.jar, and the jars in its libs/, are its code.
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir"res ]; then
        # Debian's aapt reads no <id name="x"/> tag: write those as <item type="id"/>.
        find "$dir"res -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res_args+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
    fi
done

# The app's resources come first and win. The app's own R is the committed
# src/main/java/com/beltanex/mobile/R.java (res/values/public.xml keeps its ids); each library with
# resources gets a copy of the generated R in its own package (this aapt writes --extra-packages
# all to one file).
rm -rf "$gen" "$target/r" && mkdir -p "$gen" "$target/r"
aapt package -f --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$target/android-link.jar" \
    -F "$target/app.ap_" \
    -J "$target/r"
r_java=$(find "$target/r" -name R.java)
for package in "${packages[@]}"; do
    mkdir -p "$gen/${package//.//}"
    sed "s/^package .*;/package $package;/" "$r_java" > "$gen/${package//.//}/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.beltanex.mobile
PROPS
