#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs were copied to target/aar-files.
# Does what Maven can't do for Android code: puts the AARs' classes into target/classes, links the
# AARs' resources with the app's (aapt2, against Debian's framework-res.apk) into the resource APK
# that Robolectric loads, compiles the libraries' R classes and writes Robolectric's test_config.
# The app's R.java stays hand-written: its ids are pinned here with --stable-ids.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/gen" "$T/lstar" "$T/assets"
mkdir -p "$T/aar" "$T/flat" "$T/gen" "$T/lstar/res/values" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

links=() packages=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    links+=(-R "$T/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Two attrs of API 31 are missing from Debian's framework-res.apk (API 29): lStar, which the AARs
# use, and the manifest's dataExtractionRules. A tiny package "android" declares them at their real ids.
cat > "$T/lstar/res/values/attrs.xml" <<EOF
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>
EOF
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
aapt2 compile --dir "$T/lstar/res" -o "$T/lstar/res.zip"
aapt2 link -o "$T/lstar/lstar.apk" --manifest "$T/lstar/AndroidManifest.xml" "$T/lstar/res.zip"

# Stable ids from the hand-written R.java: "package:type/name = 0x7f......"
R=src/main/java/com/velraria/deviceontheclocknow/R.java
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6);
                           print "com.velraria.deviceontheclocknow:" type "/" name " = " $6 }' "$R" > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/app.ap_" -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$T/flat/app.zip" --stable-ids "$T/stable-ids.txt" \
  --java "$T/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"

rm -rf "$T/gen/com/velraria"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_custom_package=com.velraria.deviceontheclocknow
EOF
