#!/bin/bash
# Unzips the Android libraries (AARs) that Maven copied to target/aars, puts their classes into
# target/classes, makes Debian's aapt able to read their resources, and links the app's and the
# libraries' resources: R classes go to target/generated-sources/r, the resource table to
# target/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/res-libs" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-libs" "$T/generated-sources/r" "$T/classes" "$T/res-ids/values"
packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$T/classes"
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$T/res-libs/$name"
        res_args+=(-S "$T/res-libs/$name")
        packages+=("$pkg")
    fi
done
# Text fixes that Debian's aapt (v1) needs.
find "$T/res-libs" -path '*/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$T"/res-libs/*/layout* 2>/dev/null | sort -u | sed -E 's#@id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/res-ids/values/ids.xml"
extra=$(IFS=:; echo "${packages[*]}"):com.w38s
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$T/res-ids" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# androidx.core 1.9.0 reads ColorStateListItem_android_lStar, an attribute the framework lacks.
core_r="$T/generated-sources/r/androidx/core/R.java"
sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar=([^;]*);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' "$core_r"
