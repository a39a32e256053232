#!/usr/bin/env bash
# Build step of app: Debian's aapt makes R (for the app and every AAR package) and resources.ap_ from
# src/main/res and the AARs' res dirs that android-libs unzipped (R also for the file searcher
# module, com.telmevik.filesearcher, whose R the code names); then it writes the test config that
# Robolectric reads to find the merged manifest and the binary resources.
set -euo pipefail
top=$1; target=$2
libs="$top/android-libs/target/aars"
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
res=(); while read -r d; do res+=(-S "$d"); done < "$libs/res-dirs.txt"
pkgs=$(sort -u "$libs/packages.txt" | grep -v '^com.landarix.mprinter$' | paste -sd: -)
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$top/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs:com.telmevik.filesearcher" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.landarix.mprinter
PROPS
