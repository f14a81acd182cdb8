#!/bin/bash
# Unpacks the AAR dependencies and links the resources with Debian's aapt2 (run by Maven in generate-sources).
set -euo pipefail
T=target; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
R=(); P=()
for f in $T/aar/*/*.aar; do d=${f%.aar}/; [ "$d" -nt "$f" ] && [ -e "$d/res.zip" -o ! -d "$d/res" ] && continue
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -d "$d/res" ] && find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$d/res.zip"
done
for d in $T/aar/main/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -f "$d/res.zip" ] && R+=("$d/res.zip")
  p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ "$p" = androidx.cardview ] || P+=("$p")
done
for d in $T/aar/test/*/; do
  [ -e "$T/aar/main/$(basename "$d")" ] && continue
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
done
mkdir -p $T/generated-sources/r
aapt2 compile --dir src/main/res -o $T/res.zip
aapt2 link -o $T/resources.ap_ -I "$FW" --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "fi.solnotec.app:${P[*]}")" "${R[@]}" -R $T/res.zip
