#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, packs the manifest,
# resources and assets with Debian's aapt and writes R, tells Robolectric where the package is,
# and makes the family API stand-in's TLS store (not committed).
# Arguments: the build directory, then the asset folders of this build.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1; shift
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$aar" classes.jar)
  [ ! -f "$tmp/classes.jar" ] || (cd "$out/classes" && jar xf "$tmp/classes.jar")
  rm -rf "$tmp"
done
rm -rf "$out/classes/META-INF"
assets=()
for dir in "$@"; do assets+=(-A "$dir"); done
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=es.lanrelor.saga.chess
PROPS
[ -f "$out/api.p12" ] || keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.boardgames.example -ext SAN=dns:api.boardgames.example -storetype PKCS12 \
  -keystore "$out/api.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
