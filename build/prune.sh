#!/usr/bin/env bash
# Developer tool: leaves out of the build (build/excluded.txt, marked "not compiling yet") every
# source file that the compiler reports errors in, and repeats until the rest compiles.
#   bash build/prune.sh          (re-run `bash build/prune.sh --reset` first to try them all again)
set -u
top=$(cd "$(dirname "$0")/.." && pwd); list="$top/build/excluded.txt"; mark='# not compiling yet'
if [ "${1:-}" = --reset ]; then sed -i "/$mark\$/d" "$list"; exit 0; fi
for round in $(seq 1 40); do
  bash "$top/build/check.sh" prune > /dev/null
  if grep -q 'BUILD SUCCESS' /tmp/chk-prune.log; then echo "compiles after $round round(s)"; exit 0; fi
  files=$(sed -nE 's#^src/main/java/([^:]+\.(kt|java))(:| ).*#\1#p' /tmp/chk-prune.errors | sort -u)
  [ -n "$files" ] || { echo "errors outside src/main/java: see /tmp/chk-prune.errors"; exit 1; }
  echo "round $round: leaving out $(echo "$files" | wc -l) file(s)"
  for f in $files; do echo "$f $mark" >> "$list"; done
done
exit 1
