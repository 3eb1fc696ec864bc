#!/usr/bin/env bash
# Run by Maven in target/ (generate-sources): puts the classes of the AARs in aar/ on the class
# path, and builds with Debian's aapt the resources apk that Robolectric loads (this library's
# manifest with the AARs' resources) and their R classes in gen/.
set -euo pipefail
rm -rf aar-x gen && mkdir -p aar-x gen classes test-classes/com/android/tools
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=classes
  case $aar in aar/androidx.test.*) out=test-classes;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
done
# Debian's aapt reads no <id name=".."/>, and its framework-res (API 29) has no android:lStar.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' aar-x/*/res/values*/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-x/*/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --extra-packages "$packages" $(printf -- '-S %s ' aar-x/*/res)
# androidx.core reads the field that dropping android:lStar took away.
sed -i -E 's/(int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' gen/androidx/core/R.java
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
