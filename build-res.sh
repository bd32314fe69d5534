#!/usr/bin/env bash
# Unzips the AARs that Maven copied, puts their classes in target/classes, and links the app's and
# the libraries' resources with aapt against Debian's framework-res.apk, making R for every package
# and the resource table that Robolectric loads.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/aarfiles/*.aar; do
  n=$(basename $f .aar)
  mkdir -p $T/aar/$n
  (cd $T/aar/$n && unzip -q -o ../../aarfiles/$n.aar)
  [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -q -o ../aar/$n/classes.jar -x 'META-INF/*')
done
# aapt 1 wants <item type="id"/> where some AARs write <id/>.
F=$(grep -rl "<id " $T/aar/*/res || true)
[ -n "$F" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $F
S=""; for d in $T/aar/*/res; do [ -d $d ] && S="$S -S $d"; done
P=$(for d in $T/aar/*/; do grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2; done | sort -u | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
printf "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.teltetix.usbdisplay\n" \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
