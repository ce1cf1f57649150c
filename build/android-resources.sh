#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path and
# links the app's resources and theirs with aapt: R classes into $2, the resources into
# target/resources.ap_, and Robolectric's test_config.properties that points at them.
set -e
target=$1; gen=$2; root=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$root/src/main/res"); pkgs=com.garlavo.media.tint
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  case "$name" in androidx.test*) classes="$target/test-classes";; *) classes="$target/classes";; esac
  if [ ! -f "$dir/.done" ]; then
    mkdir -p "$dir" "$classes"; unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$gen" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" --extra-packages "$pkgs"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.garlavo.android.sportsnet
PROPS
