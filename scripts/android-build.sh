#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX/library AARs onto the class
# path, links the app's resources with aapt (R.java + resource apk), writes Robolectric's
# test_config.properties and builds the mp3lame JNI stand-in from stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/aar $t/native

unpack() { # $1 aar dir, $2 classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    # aapt v10 rejects the short <id name="x"/> form
    if [ -d "$d/res" ]; then
      (grep -rl '<id name=' "$d/res" || true) | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    fi
  done
}
unpack $t/aars/main $t/classes
for aar in $t/aars/test/*.aar; do
  if [ -e "$t/aars/main/$(basename "$aar")" ]; then rm -f "$aar"; fi
done
unpack $t/aars/test $t/test-classes

rm -rf $t/classes/META-INF $t/test-classes/META-INF
res_args=(-S src/main/res)
pkgs=()
for aar in $t/aars/main/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $t/generated-sources/aapt -F $t/android-resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/android-resources.apk
android_custom_package=com.brabezo.april30.android
EOF

# The mp3lame JNI stand-in (stubs/mp3lame) for this machine's JVM, found by the tests and the start
# through -Djava.library.path=target/native.
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/mp3lame/mp3lame.c -lmp3lame \
  -o $t/native/libmp3lame.so
