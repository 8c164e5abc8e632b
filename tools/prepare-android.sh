#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to target/aars/{main,test},
# put their classes on the class path (target/classes, target/test-classes),
# and run Debian's aapt (v1) to produce R.java files + a binary resource APK
# that Robolectric loads through com/android/tools/test_config.properties.
# usage: prepare-android.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/android/assets" "$T/classes" "$T/test-classes" "$T/robolectric-config/com/android/tools"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    # aars/test holds every AAR (main ones too): handle each AAR once
    [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
    d="$T/aar/$name"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aar-res/$name"
      RES_ARGS+=(-S "$T/aar-res/$name")
    fi
  done
done

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# aapt v1 compatibility fixes, applied to the copies only:
#  - <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
find "$T/aar-res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
#  - android: attributes newer than the framework-res.apk we link against (API 29 here; e.g. android:lStar,
#    API 31, in androidx.core's ColorStateListItem styleable) make aapt fail ("unable to find attribute").
#    Drop them from styleables and from XML files; the matching R.styleable.*_android_lStar field is then absent.
"$AAPT" dump resources "$FW" 2>/dev/null | grep -oE 'android:attr/[A-Za-z_]+' | sed 's#android:attr/##' | sort -u > "$T/android/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z_]+"|android:[A-Za-z_]+=)' "$T/aar-res" | sed -E 's/name="android:|android:|"|=//g' | sort -u \
  | comm -23 - "$T/android/framework-attrs.txt" > "$T/android/dropped-attrs.txt" || true
while read -r a; do
  [ -n "$a" ] || continue
  echo "prepare-android: dropping android:$a (not in $(basename "$FW"))"
  grep -rlE "android:$a\b" "$T/aar-res" | xargs -r sed -i -E \
    -e "/<attr name=\"android:$a\"[[:space:]]*\/>/d" -e "s/[[:space:]]android:$a=\"[^\"]*\"//g"
done < "$T/android/dropped-attrs.txt"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  --extra-packages "$EXTRA"

cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "prepare-android: $(ls "$T/aar" | wc -l) AARs, $(find "$T/generated-sources/r" -name R.java | wc -l) R.java files"
