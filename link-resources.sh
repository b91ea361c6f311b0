#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the classes of the AARs in target/aars into
# target/classes and of those in target/test-aars into target/test-classes, links src/main/res with every
# AAR's res in one call of Debian's aapt into R sources and target/resources.ap_, and tells Robolectric
# where the linked resources and the manifest are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt wants ids declared as items.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
        res+=(-S "$dir/res")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$target/unpacked/classes.jar"
    unzip -qo "$target/unpacked/classes.jar" -d "$target/test-classes"
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
    "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
