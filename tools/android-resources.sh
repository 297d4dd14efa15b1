#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the aars that the build copied to
# target/aars, puts their classes on the classpath, and compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and R.java, as Robolectric reads them.
set -e
target=$1
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
resdirs=""
packages="dev.veldania.split"
for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
            for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
            # aapt 10 (API 29) reads neither <id name=".."/> nor android:lStar
            for values in "$dir"/res/values*/*.xml; do
                [ -e "$values" ] || continue
                sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' "$values"
            done
        fi
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            resdirs="$resdirs -S $dir/res"
            if [ -s "$dir/R.txt" ]; then
                packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
            fi
        fi
    done
done
# aapt 10 (API 29) does not know android:dataExtractionRules (API 31); Robolectric reads the manifest itself
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$target/AndroidManifest.xml" -S src/main/res $resdirs -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main/assets)
android_custom_package=dev.veldania
EOF
