#!/usr/bin/env bash
# Developer check: runs tests of the current work tree in a private copy (/tmp/chk-NAME), so that
# several people can test at once.   bash build/test.sh NAME 'TestClass[#method],OtherTest'
set -u
name=$1; tests=$2
top=$(cd "$(dirname "$0")/.." && pwd); dst=/tmp/chk-$name
mkdir -p "$dst/android-libs"
# Only the named test classes are copied (others' tests may be half-written); helpers stay.
only=(); for t in ${tests//,/ }; do t=${t%%#*}; only+=(--include="/src/test/java/**/$t.kt" --include="/src/test/java/**/$t.java"); done
rsync -a --delete --delete-excluded --exclude target --exclude .git "${only[@]}" \
  --exclude='/src/test/java/**/*Test.kt' --exclude='/src/test/java/**/*Test.java' "$top/" "$dst/"
ln -sfn "$top/android-libs/target" "$dst/android-libs/target"
(cd "$dst" && mvn -o -B -pl app test -Dtest="$tests" -Dsurefire.failIfNoSpecifiedTests=false > "$dst.log" 2>&1)
grep -E 'Tests run:|FAIL|ERROR\]|BUILD' "$dst.log" | grep -v 'WARNING' | head -40
echo "(full log: $dst.log; reports: $dst/app/target/surefire-reports; screenshots the tests write go where they say)"
