#!/usr/bin/env bash
# Puts the AARs' classes on the class path and has Debian's aapt make R for the app and for
# every library with resources, plus the resource apk that Robolectric loads.
# Usage: bash tools/android-resources.sh <capacitor src/main>
set -euo pipefail
capacitor=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes" \
  "$out/test-classes/com/android/tools"

res_args=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
unpack() { # aar directory, classes directory
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 10 can't read aapt2's <id name/> or API 31's android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$out/aars" "$out/classes"
unpack "$out/test-aars" "$out/test-classes"

cp -r "$capacitor/assets/." "$out/assets/"
cp -r src/main/assets/. "$out/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$framework" "${res_args[@]}" -A "$out/assets" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# androidx.core's bytecode reads ColorStateListItem_android_lStar, dropped above.
find "$out/generated-sources/r" -name R.java -exec sed -i -E \
  's#^(\s*)public static int ColorStateListItem_lStar=(.*);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' {} +

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=app.life.host
PROPS
