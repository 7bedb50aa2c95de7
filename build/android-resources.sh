#!/usr/bin/env bash
# Called by Maven (generate-sources) after the AARs are copied into target/aars: unpacks them,
# puts each AAR's classes into target/classes, and links the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and the R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=com.prilefen.voiceroom
rm -rf "$target/aar-res" "$target/aar-unpacked"
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar-unpacked/$name"
  mkdir -p "$aar"
  (cd "$aar" && jar xf "../../aars/$name.aar")
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && jar xf "../aar-unpacked/$name/classes.jar")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -d "$aar/res" ] && [ -n "$package" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$aar/res" "$target/aar-res/$name/"
    res_args+=(-S "$target/aar-res/$name/res")
    packages="$packages:$package"
  fi
done
rm -rf "$target/classes/META-INF"

# This aapt (API 29) reads no <id/> element in values files and knows no android:lStar (API 31);
# the attribute is renamed so that its R field keeps the name the AARs' code reads.
if [ -d "$target/aar-res" ]; then
  find "$target/aar-res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"[[:space:]]*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
fi

# Nor the "microphone" service type (API 30): Robolectric reads the manifest itself, aapt a copy.
sed 's/microphone|//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
