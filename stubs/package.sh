#!/bin/sh
# Build step, not app code: packages the app's manifest, resources and assets with Debian's aapt into
# the resource package that Robolectric loads, and builds a signed release of the same app at a higher
# version for the update stand-in (stubs/host/ControlApi.kt serves it). It also takes the classes out of
# androidx.test:monitor's AAR for the test class path.
set -e
fw=$1
out=$2
mkdir -p "$out/aapt"
python3 -c 'import sys, zipfile; zipfile.ZipFile(sys.argv[1]).extract("classes.jar", sys.argv[2])' "$out/monitor/monitor.aar" "$out/monitor"
# Debian's framework-res is API 29: it has no android:dataExtractionRules (API 31) and no
# foregroundServiceType systemExempted (API 34) to link against, so the packaged copy leaves them out.
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f -M "$out/aapt/AndroidManifest.xml" -S src/main/res -A src/main/assets -I "$fw" -F "$out/resources.ap_"
python3 stubs/ids.py "$out/resources.ap_"
aapt package -f -M "$out/aapt/AndroidManifest.xml" -S src/main/res -A src/main/assets -I "$fw" \
  --version-code 12 --version-name 1.2.3 --replace-version -F "$out/release-unsigned.apk"
python3 stubs/ids.py "$out/release-unsigned.apk"
openssl pkcs8 -topk8 -nocrypt -in stubs/keys/release.key -outform DER -out "$out/release.pk8"
apksigner sign --key "$out/release.pk8" --cert stubs/keys/release.pem --out "$out/release.apk" "$out/release-unsigned.apk"
