#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes onto the class paths) and runs
# aapt to make R and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
for scope in compile test; do
  out=$t/classes
  if [ "$scope" = test ]; then out=$t/test-classes; fi
  mkdir -p "$out"
  for aar in "$t"/aar/"$scope"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    d=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$scope" = compile ] && [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.transition:android.support.compat:android.support.v7.recyclerview:android.support.customtabs:android.support.v7.cardview:android.support.mediacompat:android.support.coordinatorlayout
