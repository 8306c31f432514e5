#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <target>/aar: their classes go to <target>/classes (the
# compile and test class path), their resources are linked with src/main/res by Debian's aapt2
# into <target>/resources.ap_ (what Robolectric loads), and R.java is generated for the app and for
# each library whose R.txt is not empty.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/flat" "$T/classes" "$T/generated-sources/r"
pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$T/flat/$(basename "$d").zip"; fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
# Debian's framework-res.apk is API 29: the newer framework attributes that the libraries use are
# declared, with their public ids, in a link-time-only package "android".
aapt2 compile --dir scripts/android-extras/res -o "$T/android-extras.zip"
aapt2 link -x -o "$T/android-extras.apk" --manifest scripts/android-extras/AndroidManifest.xml "$T/android-extras.zip"
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -I "$FW" -I "$T/android-extras.apk" --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "$T"/flat/*.zip -R "$T/app-res.zip"
