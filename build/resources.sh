#!/bin/sh
# Run by Maven at generate-sources. Maven puts no AAR on a class path and an AAR holds no R, so this
# unpacks each AAR that copy-dependencies left in target/aars (compile ones into target/classes, test
# ones into target/test-classes), then makes R and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
rm -rf target/aar
mkdir -p target/aar target/classes target/test-classes/com/android/tools target/generated-sources/r
res=""
packages=""
for scope in compile test; do
    out=target/classes
    [ $scope = test ] && out=target/test-classes
    for aar in target/aars/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$top/$aar")
        [ -f "$dir/classes.jar" ] && (cd $out && jar xf "$top/$dir/classes.jar")
        if [ $scope = compile ]; then
            [ -d "$dir/res" ] && res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "${packages#:}"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=br.com.pellero.poc.hapvida
PROPS
