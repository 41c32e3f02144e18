#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (run by Maven in generate-sources): unpacks the
# AARs that Maven copied to target/aars, puts their classes on the class path, links their res
# with src/main/res into target/resources.ap_ and writes their R classes. The committed R.java
# stays the app's R. Last, it tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [ -f "$t/aars/main/$name.aar" ]; then
        out=$t/classes
        if [ -d "$dir/res" ]; then
            # aapt1 rejects the <id name="x"/> shorthand.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
rm -f $t/generated-sources/r/com/zalleren/mobile/obd2/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zalleren.mobile.obd2
EOF
