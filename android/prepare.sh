#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/<scope>/ into
#  - classes on the class path: compile-scope AARs -> target/classes, test-scope -> target/test-classes
#  - a linked resource APK (target/android/resources.ap_) built by Debian's aapt2
#  - R.java for every library package that has resources (target/generated-sources/android-r)
#  - com/android/tools/test_config.properties for Robolectric (target/test-classes)
# Usage: prepare.sh <project basedir> <project build directory>
set -euo pipefail
BASE=$1
T=$2
AAPT2=${AAPT2:-$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)}
# aapt2 -I: Debian's framework-res.apk (package android-framework-res)
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# unzip if present, else the JDK's jar tool
extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$(realpath "$1")"); fi
}
[ -x "$AAPT2" ] || { echo "prepare.sh: no aapt2 (apt-get install -y aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "prepare.sh: no $FRAMEWORK (apt-get install -y android-framework-res)" >&2; exit 1; }

W=$T/android
GEN=$T/generated-sources/android-r
rm -rf "$W" "$GEN"
mkdir -p "$W/aar" "$W/flat" "$GEN" "$T/classes" "$T/test-classes"

overlays=()
pkgs=()
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    n=$(basename "$aar" .aar)
    d=$W/aar/$n
    mkdir -p "$d"
    extract "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$out"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      # android:lStar is newer than Debian's framework (API 29)
      find "$d/res" -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>||g' -e 's| android:lStar="[^"]*"||g' {} +
      "$AAPT2" compile --dir "$d/res" -o "$W/flat/$n.zip"
      overlays+=(-R "$W/flat/$n.zip")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

"$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
"$AAPT2" link -I "$FRAMEWORK" --manifest "$MANIFEST" \
  --auto-add-overlay "${overlays[@]}" -R "$W/flat/app.zip" \
  --java "$W/java" --extra-packages "$extra" \
  --output-text-symbols "$W/R.txt" \
  -o "$W/resources.ap_"

# The app's own R class is hand-written (src/main/java); keep only the library R classes.
rm -f "$W/java/${APP_PKG//.//}/R.java"
find "$W/java" -type d -empty -delete
cp -r "$W/java/." "$GEN/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "prepare.sh: $(ls "$T/aar/compile" "$T/aar/test" 2>/dev/null | grep -c '\.aar$') AARs, R for: $extra"
