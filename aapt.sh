#!/bin/sh
# Puts the AARs' classes on the classpath and makes R and target/resources.ap_ with Debian's aapt2.
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat
mkdir -p $T/aar $T/flat $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/lstar/res/values

# android:lStar (API 31) is missing from framework-res (API 29): a tiny apk for package android defines it.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/lstar.zip
aapt2 link -x -o $T/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/lstar.zip

RES=""; PKGS=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  mkdir -p $d && (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && jar xf $j); done
  if [ -d $d/res ]; then
    aapt2 compile --dir $d/res -o $T/flat/$n.zip
    RES="$RES -R $T/flat/$n.zip"
  fi
  if [ -s $d/R.txt ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF

aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FW -I $T/lstar.apk \
  --auto-add-overlay $RES -R $T/flat/app.zip --java $T/generated-sources/r --extra-packages ${PKGS#:}

cat > $T/test-classes/com/android/tools/test_config.properties <<E
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ditdots.carstocks
E
