#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, compiles the resources with Debian's aapt (R.java for the app and each AAR) and
# writes the file through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")"
raiz=$(pwd)
t=$raiz/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/android" "$t/aar/x"

desempaquetar() { # $1 = AAR, $2 = carpeta de clases
    local d=$t/aar/x/$(basename "$1" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qqo "$jar" -d "$2" || [ $? -eq 11 ]
    done
}

recursos=(); paquetes=()
for aar in "$t"/aar/main/*.aar; do
    desempaquetar "$aar" "$t/classes"
    d=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$d/res" ] && recursos+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || desempaquetar "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --custom-package com.brirovia.headup ${extra:+--extra-packages "$extra"} -F "$t/android/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=com.brirovia.headup
EOF
