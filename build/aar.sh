#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied to target/aars: their classes go onto the classpath
# (test aars into test-classes), their resources through Debian's aapt with the app's, which writes
# both R classes, the aars' R classes and the binary resources that Robolectric reads.
set -e
t=$1
root=$(cd "$t/.." && pwd)
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/$scope/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/$out"; done
    # aapt v1 rejects <id name="x"/> in values
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g'
  done
done
pkgs=com.galritro.apac.common
res=""
for d in "$t"/aar/main/*; do
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -d "$d/res" ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" $res -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
cfg="$t/test-classes/com/android/tools"
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galritro.apac.massmanagement\n' \
  "$root/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$cfg/test_config.properties"
