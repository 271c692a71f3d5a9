#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that it copied under target/, puts
# their classes on the class paths, and packages the app's resources with Debian's aapt, which also
# writes the R classes of the libraries. The app's own R.java is committed (res/values/public.xml
# pins its ids), so aapt's copy of it is dropped.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=()
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t"/aar-"$scope"/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the short <id name="x"/> form that newer AARs write.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# API 31+ framework attributes used by the AARs or the manifest, which API 29's framework lacks,
# declared with their real ids in a small extra "android" package.
extra=$t/android-extra
mkdir -p "$extra/res/values"
cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$extra/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra.apk"

rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$extra.apk" -S src/main/res "${res[@]}" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
rm "$t/generated-sources/r/it/telnelix/tunnel/R.java"

# Robolectric reads the packaged resources through this file on the test class path.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=it.telnelix.tunnel
EOF
