#!/usr/bin/env bash
# Unpacks the AARs in target/aars, links the app's and their resources with Debian's aapt into
# target/resources.apk and compiles their R classes into target/classes. Run by Maven in target/.
set -e
framework=$1
base=$(cd .. && pwd)
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) knows neither the <id> shorthand nor android:lStar.
        [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/android:lStar/d' "$dir/res/values/values.xml"
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -F resources.apk -J generated-sources/r --extra-packages "$extra"
javac -nowarn -d classes $(find generated-sources/r -name '*.java')
# Robolectric finds the manifest and the linked resources through this file.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
    "$(pwd)/resources.apk" > test-classes/com/android/tools/test_config.properties
