#!/bin/sh
# Unpacks the AARs onto the class path and makes R and resources.ap_ with Debian's aapt.
set -e
out=$1
aar=$out/aar
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/test-classes"
res=""
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  unzip -o -q "$f" -d "$d"
  unzip -o -q "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$d/res" ] && res="$res -S $d/res"
done
for f in "$aar"/test/*.aar; do
  unzip -o -q "$f" classes.jar -d "${f%.aar}"
  unzip -o -q "${f%.aar}/classes.jar" -d "$out/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:com.mobeta.android.dslv:de.hdodenhof.circleimageview \
  -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
