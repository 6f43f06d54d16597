#!/usr/bin/env bash
# Resource step of a Maven-only Android build (no SDK, no Gradle): Debian aapt v1 + framework-res (API 29).
#   0. unzips the AARs copied by maven-dependency-plugin (target/aar-files/{main,test})
#   1. puts AAR classes on the class path (classes.jar + libs/*.jar unzipped into target/classes or target/test-classes)
#   2. copies app res + AAR res and rewrites aapt2-only syntax that aapt v1 rejects
#   3. runs aapt once: app R.java + R.txt + resources APK; then per-library R.java from each AAR's R.txt
#   4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# usage: aapt.sh <basedir> <build-dir> <app-package>
set -euo pipefail
BASE=$1 OUT=$2 PKG=$3
HERE=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars TAARS=$OUT/test-aars WORK=$OUT/aapt
GEN=$OUT/generated-sources/r TRES=$OUT/generated-test-resources/robolectric
t0=$SECONDS; stage() { echo "aapt.sh: $1 ($((SECONDS - t0))s)"; }

rm -rf "$WORK" "$GEN" "$TRES" "$AARS" "$TAARS"
mkdir -p "$WORK/res" "$GEN" "$TRES/com/android/tools" "$OUT/classes" "$OUT/test-classes"

# 0+1. unpack AARs (one dir per artifactId), classes onto the class path
unpack() { # $1 = aar-files dir, $2 = aar dir, $3 = classes destination
  local f n j
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    [ "$2" = "$TAARS" ] && [ -d "$AARS/$n" ] && continue   # test copy also holds the main AARs
    unzip -qo "$f" -d "$2/$n"
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
  rm -rf "$3/META-INF/MANIFEST.MF" "$3/module-info.class" "$3/META-INF/versions"
}
unpack "$OUT/aar-files/main" "$AARS" "$OUT/classes"
unpack "$OUT/aar-files/test" "$TAARS" "$OUT/test-classes"
stage "unpacked $(ls "$AARS" | wc -l) main + $(ls "$TAARS" | wc -l) test AARs"

# 2. res copies + fix-ups
cp -r "$BASE/src/main/res" "$WORK/res/_app"
for d in "$AARS"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$WORK/res/$n"; fi
done
# a) <id name="x"/>                      -> <item type="id" name="x"/>   (lifecycle, savedstate, activity, core-viewtree...: "Found tag id where item is expected")
# b) <attr format=".." name="android:x"> -> <attr name="android:x">      (constraintlayout: 'Attribute "android:alpha" has already been defined')
# c) ="@id/x" outside values             -> ="@+id/x"                    (forward refs, appcompat/material layouts: "No resource found that matches the given name")
find "$WORK/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;
'
find "$WORK/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'
stage "res copied and fixed up"

# 3. -S order: app first, then dependents before their dependencies (first match wins in aapt v1), core last
PRIORITY="material appcompat appcompat-resources constraintlayout coordinatorlayout drawerlayout recyclerview viewpager2 fragment activity"
rank() { local i=0 p; for p in $PRIORITY; do i=$((i+1)); [ "$p" = "$1" ] && { echo $i; return; }; done
         case $1 in core) echo 999;; *) echo 500;; esac; }
SARGS=(-S "$WORK/res/_app")
for n in $(for d in "$WORK"/res/*/; do n=$(basename "$d"); [ "$n" = _app ] || echo "$(rank "$n") $n"; done | sort -k1,1n -k2 | cut -d' ' -f2); do
  SARGS+=(-S "$WORK/res/$n")
done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${SARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --output-text-symbols "$WORK" \
  -F "$WORK/app-res.apk" \
  2> >(grep -v -e 'has no default translation' -e '^warning: string .* missing' >&2)
stage "aapt done"
# R for each library package that has resource symbols
LIBS=()
for d in "$AARS"/*/; do
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = "$PKG" ] || LIBS+=("$p=$d/R.txt")
  fi
done
perl "$HERE/gen-lib-r.pl" "$WORK/R.txt" "$GEN" "${LIBS[@]}"

# 4. Robolectric build-system API (keys read by org.robolectric.internal.DefaultManifestFactory in 4.18.1)
cat > "$TRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$WORK/app-res.apk
android_custom_package=$PKG
PROPS
stage "done: $(du -h "$WORK/app-res.apk" | cut -f1) resource apk"
