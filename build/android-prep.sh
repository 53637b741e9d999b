#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before compiling, for a Maven build:
#  - unpacks every jar, and classes.jar (+ libs/*.jar) of every AAR, in target/aar into target/classes,
#  - compiles app + library resources with Debian's aapt (v1) into target/android/resources.ap_,
#  - writes R.java for every library package (not the app's own, nor androidx.fragment: those are checked in),
#  - writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_PKG=top.valsatia.mantoudiary
KEEP_R="$APP_PKG androidx.fragment"         # packages whose R.java is checked in
CHECKED_IN_GENERATED="top/valsatia/mantoudiary/data/ListDao_Impl.java"   # hidden from kapt (Room would clash)
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/generated-sources/r $T/android
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/android $T/test-classes/com/android/tools
pkgs=(); res=()
for j in $T/aar/*.jar; do unzip -qo "$j" -d $T/classes; done
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && [[ " $KEEP_R " != *" $pkg "* ]] && pkgs+=("$pkg")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # API-30+ values/drawables reference attrs/resources missing from aapt 1's API-29 framework (android:clipToOutline,
  # @android:color/system_*, @android:dimen/system_*); unqualified fallbacks exist, so drop those dirs (layouts compile fine)
  [ -d "$d/res" ] && find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*/\(values\|drawable\|color\)[^/]*-v3[0-9]' -exec rm -rf {} +
  # aapt 1 can't parse aapt2-only syntax: <id name=".."/> is written as <item type="id" .../>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
     -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '\#<attr name="android:lStar"/>#d' {} +
done
find $T/classes -name module-info.class -delete   # the unpacked jars share one folder, not one module
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
# app res first: leftmost -S wins
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -F $T/android/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
for p in $KEEP_R; do rm -f $T/generated-sources/r/${p//.//}/R.java; done
# kapt sees a copy of src/main/java without the checked-in Room-generated files
rm -rf $T/kapt-src && cp -r src/main/java $T/kapt-src
for f in $CHECKED_IN_GENERATED; do rm -f $T/kapt-src/$f; done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls $T/aar | wc -l) AARs, R for $(echo "$extra" | tr ':' '\n' | wc -l) packages"
