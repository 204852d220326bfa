#!/usr/bin/env bash
# Links the app's resources with each AAR's (aapt v1 against Debian's framework-res.apk): writes the
# libraries' R classes to the generated folder and the linked resources.ap_ that Robolectric reads.
# The app keeps its committed R.java, so aapt's app-package R.java is dropped.
set -euo pipefail
manifest=$1 appres=$2 aarres=$3 gen=$4 apk=$5 testres=$6 assets=$7
rm -rf "$gen" && mkdir -p "$gen" "$(dirname "$apk")"
args=() pkgs=()
for d in "$aarres"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 24 --target-sdk-version 35 \
  -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$assets" -S "$appres" "${args[@]}" --extra-packages "$extra" -J "$gen" -F "$apk"
rm -f "$gen"/app/privavik/R.java
mkdir -p "$testres/com/android/tools"
cat > "$testres/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$(realpath "$apk")
android_custom_package=app.privavik
android_merged_assets=$(realpath "$assets")
PROPS
# Tests also start Compose's empty ComponentActivity, which ui-test-manifest's AAR would merge in: they
# read a second link of the same resources with that activity in the manifest.
mkdir -p "$testres/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$manifest" > "$testres/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay --non-constant-id --min-sdk-version 24 --target-sdk-version 35 \
  -M "$testres/test-manifest/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$assets" -S "$appres" "${args[@]}" -F "$testres/test-manifest/resources.ap_"
sed -i -e "s|^android_merged_manifest=.*|android_merged_manifest=$testres/test-manifest/AndroidManifest.xml|" \
  -e "s|^android_resource_apk=.*|android_resource_apk=$testres/test-manifest/resources.ap_|" \
  "$testres/com/android/tools/test_config.properties"
