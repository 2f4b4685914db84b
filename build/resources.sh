#!/bin/bash
# Unpacks the AARs onto the class path and builds the resource apk that Robolectric loads.
# Usage: resources.sh <target dir> <framework-res.apk>
set -e
target=$1; framework=$2; base=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p classes gen test-classes/com/android/tools
res=(); packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" -F covery.ap_ -J gen
rm -f gen/com/quadanex/covery/R.java
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/covery.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.quadanex.covery
PROPS
