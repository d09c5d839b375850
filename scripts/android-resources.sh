#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds the resource table and every R class with aapt
# (Debian's aapt and android-framework-res). Run by Maven in generate-sources, from the project folder.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$target/classes"; }
    done
    if [ -d "$dir/res" ]; then
      # aapt (v1) reads neither <id name="x"/> nor the android:lStar attribute.
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d'
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}:com.jallador.core")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
