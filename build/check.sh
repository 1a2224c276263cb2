#!/usr/bin/env bash
# Kotlin check of the build without kapt (kapt crashes on sources with errors), in a build directory of
# its own (/tmp/build-NAME), so that several people can check at once. Prints the errors with
# src/main/java paths and writes them to /tmp/build-NAME.errors.
#   build/check.sh NAME                  check what build/excluded-sources.txt lets in
#   build/check.sh NAME path.kt ...      also let these listed files in (paths relative to src/main/java)
set -uo pipefail
cd "$(dirname "$0")/.."
name=${1:?usage: build/check.sh NAME [file.kt ...]}; shift
dir=/tmp/build-$name list=/tmp/build-$name.list
mkdir -p "$dir"
cp build/excluded-sources.txt "$list"
for f in "$@"; do grep -vF "$f" "$list" > "$list.tmp" || true; mv "$list.tmp" "$list"; done
mvn -B -o -q -DbuildDir="$dir" -Dkapt.phase=none -Dexcluded.list="$list" compile > "/tmp/build-$name.log" 2>&1
rc=$?
grep -E '^\[ERROR\] /' "/tmp/build-$name.log" | sed -e 's/^\[ERROR\] //' -e "s#$dir/src-main/#src/main/java/#" -e 's#\x1b\[[0-9;]*m##g' > "/tmp/build-$name.errors"
n=$(wc -l < "/tmp/build-$name.errors")
if [ "$rc" -ne 0 ] && [ "$n" -eq 0 ]; then tail -40 "/tmp/build-$name.log"; fi
head -200 "/tmp/build-$name.errors"
echo "check $name: exit $rc, $n errors (all in /tmp/build-$name.errors, log /tmp/build-$name.log)"
