#!/bin/bash
# Called by exec-maven-plugin in generate-sources.  $1 = target dir, $2 = framework-res.apk
#  - merges classes.jar of main AARs into target/classes, of test AARs into target/test-classes
#  - aapt: R.java for the app + every library package (--extra-packages), resources.ap_ for Robolectric
#  - writes com/android/tools/test_config.properties (how Robolectric finds manifest + resources)
set -euo pipefail
T=$1; FW=$2; B=$(cd "$T/.." && pwd); A=$T/aars
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"
X=$T/aars-x   # one dir per AAR: classes.jar, res/, AndroidManifest.xml, R.txt
rm -rf "$X"; mkdir -p "$X"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$A/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$scope/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  done
done
# library packages + res dirs (main + test AARs, so that ui-test etc. R classes exist too)
pkgs=(); resargs=()
for d in "$X"/main/*/ "$X"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt1 (Debian, Android 10) does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # framework-res.apk from Debian is API 29: drop qualifiers for API >= 30 (their android: attrs are unknown)
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    resargs+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# Robolectric (binary resources mode) reads the manifest from resources.ap_, so package the test manifest
# (= app manifest + activities that AAR manifests would merge in, e.g. ui-test-manifest's ComponentActivity)
MANIFEST=$B/src/main/AndroidManifest.xml; [ -f "$B/src/test/AndroidManifest.xml" ] && MANIFEST=$B/src/test/AndroidManifest.xml
run_aapt() {
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$MANIFEST" -S "$B/src/main/res" "${resargs[@]}" \
    -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/android/resources.ap_" --output-text-symbols "$T/android" 2> "$T/android/aapt.log"
}
# styleables of newer AARs reference framework attrs newer than API 29 (android:lStar, ...): drop those refs, retry
for try in 1 2 3 4 5 6; do
  run_aapt && break
  bad=$(sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' "$T/android/aapt.log" | sort -u)
  [ -n "$bad" ] && [ $try -lt 6 ] || { cat "$T/android/aapt.log" >&2; exit 1; }
  for a in $bad; do
    echo "aapt: dropping styleable refs to android:$a" >&2
    grep -rl --include='*.xml' "android:$a\"" "$X" | xargs -r sed -i -E "s#<attr name=\"android:$a\"[^>]*/>##g"
  done
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/test/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=de.valtara.simplenextcloud
P
