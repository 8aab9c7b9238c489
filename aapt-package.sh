#!/usr/bin/env bash
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources
# after dependency:copy-dependencies has copied every AAR to <aar-dir>/<groupId>.<artifactId>.aar:
#   1. unzip each AAR to <aar-dir>/<name>/ and its classes.jar (and libs/*.jar) into <classes-dir>
#   2. aapt (v1): R.java for the app package and for every AAR package that has resources
#      -> <r-dir>; the binary resource APK that Robolectric loads -> <apk>
# Usage: aapt-package.sh <aar-dir> <classes-dir> <r-dir> <apk>   (run from the module dir)
set -euo pipefail
AARS=$1 CLASSES=$2 RDIR=$3 APK=$4
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$CLASSES"
res=() pkgs=()
for file in "$AARS"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar"
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"
  done
  # an R class for the AAR's package, unless its R.txt says it sees no resources at all
  if [ ! -f "$aar/R.txt" ] || [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)")
  fi
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  # AARs are made for aapt2, which is laxer than aapt v1; rewrite three aapt2-only forms:
  #  <id name="x"/> -> <item type="id" name="x"/>;  <attr format=".." name="android:x"/> in a
  #  styleable -> <attr name="android:x"/>;  a forward "@id/x" in a layout -> "@+id/x"
  find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$aar/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$RDIR"
mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$RDIR" \
  -F "$APK"
