#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (called by Maven in
# generate-sources). Arguments: the project folder and Capacitor's src/main folder.
set -euo pipefail
BASE="$1"; CAP="$2"; T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/test-aar-classes" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/classes" "$T/aar-res" "$T/test-aar-classes" "$T/generated-sources/r" "$T/assets"

# $1: the AAR, $2: where its classes go; prints the AAR manifest's package.
acik() {
  local d; d=$(mktemp -d)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    local r="$T/aar-res/$(basename "$1" .aar)"
    cp -r "$d/res" "$r"
    # aapt v1 takes ids only as <item type="id">; API-29 framework res has no android:lStar.
    find "$r" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1
  rm -rf "$d"
}

PAKETLER="com.getcapacitor.android"
for a in "$T"/aars/main/*.aar; do
  p=$(acik "$a" "$T/classes")
  [ -n "$p" ] && [ -d "$T/aar-res/$(basename "$a" .aar)" ] && PAKETLER="$PAKETLER:$p"
done
for a in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || acik "$a" "$T/test-aar-classes" >/dev/null
done

cp -r "$CAP/assets/." "$T/assets/"
cp -r "$BASE/src/main/assets/." "$T/assets/"
RES=(-S "$BASE/src/main/res" -S "$CAP/res")
for r in "$T"/aar-res/*; do RES+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -A "$T/assets" -I "$FW" -J "$T/generated-sources/r" --extra-packages "$PAKETLER" \
  -F "$T/ravza.ap_"
# androidx.core's bytecode reads ColorStateListItem_android_lStar: give it lStar's index.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static\2 int ColorStateListItem_android_lStar=\3;#' {} +

# Robolectric reads the binary resources, manifest and assets from here.
mkdir -p "$T/test-aar-classes/com/android/tools"
cat > "$T/test-aar-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/ravza.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.calnelia.ravza
P
