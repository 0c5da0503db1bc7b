#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes.jar and libs/*.jar into the class folders, res for aapt),
# then runs Debian's aapt to make the R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/android $T/aar-unpacked
unpack() { # $1 = folder of AARs, $2 = class folder
  find "$T/aars/$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
    [ "$1" = test ] && [ -f "$T/aars/main/${aar#$T/aars/test/}" ] && continue
    d=$T/aar-unpacked/$(echo "${aar#$T/aars/}" | tr '/' '_')
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
  done
}
unpack main $T/classes
unpack test $T/test-classes
RES=(-S src/main/res)
PKGS=com.minetia.minni.core:com.minetia.core
for d in $T/aar-unpacked/main_*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -d "$d/res" ]; then PKGS="$PKGS:$p"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets -I $FW \
  -J $T/generated-sources/r -F $T/android/resources.ap_ --extra-packages "$PKGS"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/android/resources.ap_
android_custom_package=com.minni.com
P
