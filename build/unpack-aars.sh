#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes (classes.jar, libs/*.jar) into the
# android-libs module's classes, their res/ and manifest into one folder per AAR for aapt.
set -euo pipefail
aars=$1 classes=$2 res=$3
stamp=$classes/.aars-unpacked
[ -f "$stamp" ] && [ -z "$(find "$aars" -newer "$stamp" -name '*.aar')" ] && exit 0
mkdir -p "$classes" "$res"
tmp=$(mktemp -d)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$tmp"/* && unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  out=$res/$name && rm -rf "$out" && mkdir -p "$out"
  cp "$tmp"/AndroidManifest.xml "$out"/
  if [ -d "$tmp"/res ] && [ -n "$(ls -A "$tmp"/res)" ]; then
    cp -r "$tmp"/res "$out"/res
    # aapt v1 reads neither API 31's android:lStar nor aapt2's <id name="x"/>.
    find "$out"/res -name '*.xml' -exec sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"[^>]*\/>/d' \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
done
rm -rf "$tmp"
touch "$stamp"
