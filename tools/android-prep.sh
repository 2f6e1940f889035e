#!/usr/bin/env bash
# Build step run by Maven in generate-sources: extracts the classes of the AAR dependencies
# (target/aar-main.txt, target/aar-test.txt, written by dependency:build-classpath), makes their
# res/ readable for Debian's aapt v1, and runs aapt to generate R (app and libraries) and the
# resource apk that Robolectric reads.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; gen=$target/generated-sources/r; stamp=$target/aapt.stamp
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

unpack() { # $1 aar list, $2 classes dir
  for aar in $(tr ':' ' ' < "$1"); do
    name=$(basename "$aar" .aar); dir=$aars/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
    if [ ! -f "$2/.aar-$name" ]; then
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
      for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$2" -x 'META-INF/*'; done
      touch "$2/.aar-$name"
    fi
  done
}
unpack "$target/aar-main.txt" "$target/classes"
unpack "$target/aar-test.txt" "$target/test-classes"

# aapt only when an input is newer than the last run
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
res_args=(-S "$base/src/main/res"); packages=()
for aar in $(tr ':' ' ' < "$target/aar-main.txt"); do
  dir=$aars/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
out=$target/aapt-out; rm -rf "$out"; mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" -J "$out" --output-text-symbols "$out" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# copy only changed R files, so javac does not recompile everything
(cd "$out" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$out/$f" "$gen/$f"; then mkdir -p "$(dirname "$gen/$f")"; cp "$out/$f" "$gen/$f"; fi
done
touch "$stamp"
