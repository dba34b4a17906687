#!/bin/bash
# Run by the pom in generate-sources, after dependency:copy-dependencies has put every AAR in target/aar/.
# 1) unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so javac and surefire see them;
# 2) aapt: R.java for the app and for each AAR's package, and target/resources.ap_ for Robolectric.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }
cd "$(dirname "$0")/target"
rm -rf generated-sources/r && mkdir -p classes generated-sources/r
res=(-S ../src/main/res)
pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then res+=(-S "$d"/res); fi
  pkgs+=("$(grep -o -m1 '\bpackage="[^"]*"' "$d"/AndroidManifest.xml | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I $FW \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
rm -rf aar classes/META-INF/MANIFEST.MF  # copy-dependencies copies afresh next time, so no AAR of an older version stays behind
