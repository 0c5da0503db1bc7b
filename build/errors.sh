#!/usr/bin/env bash
# Compiles every source (the `all` profile) into a private build folder and prints the errors.
# usage: build/errors.sh [grep pattern for the paths to show]   (BUILD_DIR picks the folder)
cd "$(dirname "$0")/.."
dir=${BUILD_DIR:-/tmp/errors-$USER-$$}
mvn -B -o -Dall -DbuildDir="$dir" compile > "$dir.log" 2>&1
grep -E '^\[ERROR\] /.*\.java' "$dir.log" | sed 's|^\[ERROR\] '"$PWD"'/||' | sort -u > "$dir.errors"
echo "errors: $(wc -l < "$dir.errors")  (log: $dir.log)"
[ -n "${1:-}" ] && grep -E "$1" "$dir.errors"
grep -q 'BUILD SUCCESS' "$dir.log" && echo "BUILD SUCCESS"
true
