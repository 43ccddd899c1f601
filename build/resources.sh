#!/bin/bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aar/main: each one's classes.jar
# into target/classes, its res/ into a folder of its own (test-only ones: classes into target/test-classes); then Debian's aapt makes R and
# target/resources.ap_ from src/main/res and the libraries' res.
set -e
framework="$1"
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar/res"
resargs=()
packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -f "$target/aar/main/$name.aar" ] && [ ! -d "$target/aar/test-$name" ]; then
    mkdir -p "$target/aar/test-$name" "$target/test-classes"
    unzip -q -o "$aar" classes.jar -d "$target/aar/test-$name"
    unzip -q -o "$target/aar/test-$name/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${resargs[@]}" ${extra:+--extra-packages "$extra"} -I "$framework" -F "$target/resources.ap_"
