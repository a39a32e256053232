#!/usr/bin/env bash
# Build step of android-libs: jetifies the androidx AARs, unzips every AAR under target/aars/, merges
# their classes.jar and libs/*.jar into target/classes, and lists their res dirs and manifest packages
# (target/aars/res-dirs.txt, target/aars/packages.txt) for the app's aapt step.
set -euo pipefail
target=$1
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/aar-repo/jetified" "$target/classes"
for a in "$target"/androidx/*.aar; do
  out="$target/aar-repo/jetified/$(basename "$a")"
  [ "$out" -nt "$a" ] || java -cp "$target/jetifier/*" "$here/jetify.java" "$a" "$out"
done
rm -rf "$target/aars"; mkdir -p "$target/aars"
: > "$target/aars/res-dirs.txt"; : > "$target/aars/packages.txt"
find "$target/aar-repo" -name '*.aar' | sort | while read -r a; do
  rel=${a#"$target/aar-repo/"}; name=$(echo "${rel%.aar}" | tr '/' '_')
  dir="$target/aars/$name"; mkdir -p "$dir"
  unzip -q -o "$a" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then echo "$dir/res" >> "$target/aars/res-dirs.txt"; fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aars/packages.txt"
done
