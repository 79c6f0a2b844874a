#!/bin/bash
# Unpacks the AAR dependencies for a plain Maven build: their classes go to target/classes, and
# Debian's aapt makes R for the app and every AAR package from src/main/res and the AARs' res/.
set -e
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -n "$dir/classes.jar" -d "$target/classes" -x "META-INF/*" >/dev/null || [ $? = 11 ]
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -n "$jar" -d "$target/classes" -x "META-INF/*" >/dev/null || [ $? = 11 ]; }
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
rm -f "$target/app.ap_"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/app.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
[ -f "$target/app.ap_" ] || { echo "aapt wrote no $target/app.ap_"; exit 1; }
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
