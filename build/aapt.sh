#!/usr/bin/env bash
# Makes R (the app's and, through --extra-packages, each AAR's) and the resources APK with Debian's aapt, from
# src/main/res, src/main/AndroidManifest.xml and the res/ of the AARs that the libs module unpacked.
# Also writes Robolectric's test_config.properties. Run by Maven (app module): $1 = project root, $2 = app target folder.
set -euo pipefail
root="$1"; t="$2"
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] && command -v aapt >/dev/null || { echo "aapt.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
args=(); pkgs=()
for d in "$root"/libs/target/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$t/generated-sources/r" "$t/generated-test-resources/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$root/src/main/assets"
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.belvafen.circle.app
P
