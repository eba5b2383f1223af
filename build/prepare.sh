#!/bin/bash
# Puts the library AARs' classes on the class paths (unpacked into the output folder, which both class paths
# hold), makes R with Debian's aapt from src/main/res and the AARs' res/, and writes Robolectric's test config.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
A=$B/aars
for f in $(find "$A" -name '*.aar'); do
  d=${f%.aar}; [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]; }
done
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
res=() pkgs=()
# support library first, AndroidX res left out (its attributes clash with the support library's)
for m in $(find "$A" -name AndroidManifest.xml | sort | awk '/\/com\/android\/support\//{print 0, $0; next} {print 1, $0}' | sort -s -k1,1n | cut -d' ' -f2); do
  d=$(dirname "$m")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  case "$d" in */androidx/*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$B/resources.ap_" \
  > "$B/test-classes/com/android/tools/test_config.properties"
