#!/usr/bin/env bash
# Copies src/main/java to the compiled source root, leaving out the files named in tools/excluded-sources.txt
# (one path below src/main/java a line; '#' starts a comment that gives the reason).
# usage: select-sources.sh SRC_DIR EXCLUDES OUT_DIR
set -euo pipefail
src=$1 excludes=$2 out=$3
rm -rf "$out"
mkdir -p "$out"
cp -pR "$src"/. "$out"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$excludes" | while read -r f; do
  [ -n "$f" ] && rm -f "$out/$f"
done
exit 0
