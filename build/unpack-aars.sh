#!/usr/bin/env bash
# Unpacks every AAR copied by the libs module: classes into target/classes (this module's jar), res/ and the manifest
# under target/aars/<name>/ for aapt. Run by Maven (libs module); $1 is the module's target folder.
set -euo pipefail
t="$1"
mkdir -p "$t/classes" "$t/aars"
for aar in "$t"/aar-files/*.aar; do
  n=$(basename "$aar" .aar)
  d="$t/aars/$n"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && unzip -qo "$j" -x 'META-INF/*' || true)
  done
done
# androidx.core >= 1.9 declares android:lStar (API 31), unknown to Debian's framework-res (API 29): rename that one attr.
for v in "$t"/aars/core-1.*/res/values/values.xml; do
  [ -f "$v" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$v"
done
# Debian's aapt (API 29) knows no <id name=".."/> tag in values: write it as <item type="id" .../>.
find "$t"/aars/*/res -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
exit 0
