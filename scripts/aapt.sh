#!/usr/bin/env bash
# Runs aapt on the app's res and each unpacked non-androidx AAR res; writes R.java, resources.ap_ and Robolectric's test_config.
set -e
target=$1 rdir=$2 extra=$3 base=$(pwd)
res=(-S src/main/res)
for dir in "$target"/aar/*/; do
  case $(basename "$dir") in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixleto.thundervpn\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$cfg/test_config.properties"
