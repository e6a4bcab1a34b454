#!/usr/bin/env bash
# Unpacks each AAR's classes (classes.jar, libs/*.jar) into target/aar-classes and target/classes and runs Debian's aapt over
# src/main/res and the AARs' res/ folders: R.java for com.telnero.ecard and each AAR's package (final ids),
# and the binary resource package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-classes $T/generated-sources/r $T/aars
for aar in $(find $T/aar-files -name '*.aar' | sort); do
  dir=$T/aars/${aar#$T/aar-files/}
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
done
res=(-S src/main/res)
pkgs=()
for man in $(find $T/aars -name AndroidManifest.xml | sort); do
  dir=$(dirname "$man")
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)")
  fi
done
cp -r $T/aar-classes/. $T/classes/
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FRAMEWORK_RES" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telnero.ecard
PROPS
