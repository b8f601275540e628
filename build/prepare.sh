#!/usr/bin/env bash
# Maven's initialize step: unpacks the AARs' classes, makes the models and the native brain,
# and builds the resource package and the libraries' R classes with Debian's aapt. The start
# command's JVM takes the tests' Robolectric arguments from target/robolectric.args.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar
mkdir -p $T/classes $T/test-classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $A/*.aar $A/test/*.aar; do
  d=${aar%.aar}; out=$T/classes; [[ $aar == $A/test/* ]] && out=$T/test-classes
  [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d" classes.jar AndroidManifest.xml R.txt 'res/*' || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
done
# Debian's framework-res.apk (API 29) lacks android:lStar, which androidx.core declares.
# Its aapt also knows ids only as items.
find $A -path '*/res/values/values.xml' -exec sed -i '/android:lStar/d; s#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
cp -r src/main/assets/. $T/assets/
bash brain/build.sh
/usr/bin/python3 models/make_sface.py $T/assets/sface.onnx
[ -s src/main/assets/shoe-embedder.tflite ] || : > $T/assets/shoe-embedder.tflite
res=(); pkgs=()
for d in $A/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The same framework-res lacks android:dataExtractionRules (API 31): aapt reads a copy without it.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f --auto-add-overlay -0 tflite -0 onnx -0 gguf -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -F $T/resources.ap_ -m -J $T/generated-sources/r --extra-packages "$extra"
# The app keeps its own R.java; only the libraries' R classes are generated.
rm -f $T/generated-sources/r/uk/tellevia/littlerover/R.java
echo "${ROBOLECTRIC_ARGS:-}" > $T/robolectric.args
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.tellevia.littlerover
PROPS
