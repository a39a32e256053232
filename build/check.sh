#!/usr/bin/env bash
# Developer check: compiles the current work tree in a private copy (/tmp/chk-NAME), so that several
# people can compile at once, and prints the compiler's errors with repo-relative paths.
#   bash build/check.sh NAME [grep-pattern]     (android-libs must be installed: mvn -B install -pl android-libs -am)
set -u
name=$1; pat=${2:-.}
top=$(cd "$(dirname "$0")/.." && pwd); dst=/tmp/chk-$name
mkdir -p "$dst/android-libs"
rsync -a --delete --exclude target --exclude .git "$top/" "$dst/"
ln -sfn "$top/android-libs/target" "$dst/android-libs/target"
(cd "$dst" && mvn -o -B -pl app compile > "$dst.log" 2>&1)
grep -E '^\[ERROR\] /[^:]+(: \(|\.java:\[)|: error: ' "$dst.log" | sed -E "s|$dst/||; s|app/target/java-src/|src/main/java/|; s|^\[ERROR\] ||" | grep -E "$pat" | sort -u > "$dst.errors"
echo "$(wc -l < "$dst.errors") errors matching '$pat' (full log: $dst.log)"
head -n 400 "$dst.errors"
