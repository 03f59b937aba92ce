#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aar-files: its classes go to target/classes (so they are on the
# compile and test class paths), its res/ to aapt. Then generates R.java (final ids) and target/resources.ap_
# with Debian's aapt from src/main/res, the manifest and the AARs' res. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/aars target/classes target/generated-sources/r
for file in target/aar-files/*.aar; do
  dir=target/aars/$(basename "$file" .aar)
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
    done
  fi
done
res_args=(-S src/main/res)
packages=()
for aar in target/aars/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  # The android.support AARs are there for Glide's classes only; their res duplicate AndroidX's.
  grep -q 'package="android.support' "$aar/AndroidManifest.xml" && continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
