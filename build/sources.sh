#!/usr/bin/env bash
# Build step of app: copies src/main/java into target/java-src, leaving out the files listed in
# build/excluded.txt (each with its reason; the README names them), for kotlinc and javac.
set -euo pipefail
top=$1; target=$2
mkdir -p "$target/java-src"
rsync -a --delete --delete-excluded --exclude-from=<(sed -e 's/[[:space:]]*#.*//' -e '/^$/d' -e 's|^|/|' "$top/build/excluded.txt") \
  "$top/src/main/java/" "$target/java-src/"
