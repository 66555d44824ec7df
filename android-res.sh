#!/usr/bin/env bash
# Android resources and AAR classes for a plain Maven build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources:  bash android-res.sh <basedir> <build dir>
# Needs: Debian packages aapt, android-framework-res, unzip.
#  1. unpacks each AAR listed in target/aars.txt (compile scope) and target/test-aars.txt
#     (test scope), both written by maven-dependency-plugin:build-classpath;
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#     so the classes are on the compile and test class paths of kotlinc, javac and surefire;
#  3. rewrites three aapt2-only constructs in the unpacked AAR resources that aapt v1 rejects;
#  4. runs aapt v1: R.java for the app package and for every AAR package whose classes use
#     their own R, plus a resource APK (target/resources.ap_);
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
export LC_ALL=C
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt
TESTCFG=$OUT/generated-test-resources/aapt/com/android/tools

for tool in "$AAPT" unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# the app's sources: src/main/java less the first-commit files left out (not-compiled.txt)
rm -rf "$OUT/app-src"; mkdir -p "$OUT/app-src"
cp -r "$BASE/src/main/java/." "$OUT/app-src/"
(cd "$OUT/app-src" && grep -v '^#' "${NOT_COMPILED:-$BASE/not-compiled.txt}" | sed '/^$/d' | xargs -r rm -f)

# unpack <list file> <aar dir> <classes dir>: one folder per AAR, in the order Maven lists them
unpack() {
  local list=$1 dir=$2 classes=$3 aar d n=0
  rm -rf "$dir"; mkdir -p "$dir" "$classes"
  [ -s "$list" ] || return 0
  while IFS= read -r aar || [ -n "$aar" ]; do   # the list has no final newline
    [ -n "$aar" ] || continue
    n=$((n + 1))
    d=$dir/$(printf '%03d' "$n")-$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
    done
  done < <(tr ':' '\n' < "$list")
}
unpack "$OUT/aars.txt" "$OUT/aars" "$OUT/classes"
unpack "$OUT/test-aars.txt" "$OUT/test-aars" "$OUT/test-classes"

# aapt v1 rejects three things that AGP 4+ writes into AAR resources; rewrite them (same meaning):
#   <id name="x"/>                     -> <item type="id" name="x"/>   (lifecycle 2.3, savedstate 1.1)
#   <attr format=".." name="android:x" -> <attr name="android:x"       (constraintlayout 2.x)
#   "@id/x" forward reference in files -> "@+id/x"                     (material 1.3+ layouts)
if compgen -G "$OUT/aars/*/res" >/dev/null; then
  find "$OUT"/aars/*/res -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  find "$OUT"/aars/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
fi

# R classes: the app package (from the manifest) and each AAR package that some AAR class
# references as <package>/R$<type>.
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PACKAGE=$(pkg_of "$MANIFEST")
aar_pkgs=$(for m in "$OUT"/aars/*/AndroidManifest.xml; do [ -f "$m" ] && pkg_of "$m"; done | sort -u)
used_pkgs=$(for j in "$OUT"/aars/*/classes.jar; do [ -f "$j" ] && unzip -p "$j" '*.class'; done \
  | grep -aoE '[A-Za-z0-9_$/]+/R\$[a-z]+' | sed 's#/R\$.*##' | tr / . | sort -u || true)
extra=$(comm -12 <(echo "$aar_pkgs") <(echo "$used_pkgs") | grep -vx "$APP_PACKAGE" | paste -sd: - || true)

args=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$OUT/resources.ap_")
if [ -d "$BASE/src/main/res" ]; then args+=(-S "$BASE/src/main/res"); fi
for r in "$OUT"/aars/*/res; do
  if [ -d "$r" ] && [ -n "$(ls -A "$r")" ]; then args+=(-S "$r"); fi
done
if [ -d "$BASE/src/main/assets" ]; then args+=(-A "$BASE/src/main/assets"); fi
if [ -n "$extra" ]; then args+=(--extra-packages "$extra"); fi
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" "${args[@]}"

mkdir -p "$TESTCFG"
cat > "$TESTCFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
if [ -d "$BASE/src/main/assets" ]; then echo "android_merged_assets=$BASE/src/main/assets" >> "$TESTCFG/test_config.properties"; fi
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java files, $(ls -d "$OUT"/aars/*/ 2>/dev/null | wc -l) AARs, $(ls -d "$OUT"/test-aars/*/ 2>/dev/null | wc -l) test AARs"
