#!/usr/bin/env bash
# What Maven can't do for an Android app: puts each AAR's classes on the class path, makes R and the
# resource package in one aapt run, tells Robolectric where they are, and builds the stand-in native
# libraries of the face SDK (stubs/native) for this machine.
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    mkdir -p "$out"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelronor.mdpafacedetector
PROPS
mkdir -p $T/native
for lib in face_detect_rename nllvm1625036635; do
    gcc -shared -fPIC stubs/native/empty.c -o $T/native/lib$lib.so
done
