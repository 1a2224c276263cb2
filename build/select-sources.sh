#!/usr/bin/env bash
# Links every source of src/main/java into OUT except those listed in build/excluded-sources.txt
# (or the list given as 3rd argument; one path relative to src/main/java per line, "  # reason" after it): the files that don't compile yet.
set -euo pipefail
base=$1 out=$2 list=${3:-$1/build/excluded-sources.txt}
rm -rf "$out"; mkdir -p "$out"
cd "$base/src/main/java"
find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort \
  | grep -vxF -f <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | grep . || echo /dev/null) \
  | while read -r f; do mkdir -p "$out/$(dirname "$f")"; ln -s "$PWD/$f" "$out/$f"; done
echo "select-sources: $(find "$out" -type l | wc -l) files in the build, $(grep -c . "$list" || true) left out"
