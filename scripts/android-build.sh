#!/usr/bin/env bash
# Run by Maven in generate-sources, with the build folder (target/) as its argument: unpacks the
# AARs that maven-dependency-plugin copied into target/aars, puts their classes on the class path
# (target/classes; the test-only ones in target/test-classes), unpacks the viewpagerindicator apklib (its sources are a source root),
# and runs Debian's aapt over the app's res/ and the libraries' res/ to make the R classes and
# the resource APK that Robolectric reads through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$base/target}"
aars="$target/aars"
unpacked="$target/aar-unpacked"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$unpacked" "$target/generated-sources/r"

manifest_package() {
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
    fi
done
for aar in "$aars"/test/*.aar; do
    dir="$unpacked/test-$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

apklib="$target/apklib/viewpagerindicator"
rm -rf "$apklib" && mkdir -p "$apklib"
unzip -q -o "$aars/viewpagerindicator.apklib" -d "$apklib"
# Only the sources the app uses are compiled: CirclePageIndicator and the interface it implements
# (the library's IcsLinearLayout does not compile against SDK 35).
find "$apklib/src" -name '*.java' ! -name CirclePageIndicator.java ! -name PageIndicator.java -delete
res_args+=(-S "$apklib/res")
packages+=("$(manifest_package "$apklib/AndroidManifest.xml")")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gigato.market
PROPS
