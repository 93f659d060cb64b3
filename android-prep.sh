#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin copied the AARs to target/aar/<scope>/<groupId>.<artifactId>.aar.
# Needs: unzip, aapt, /usr/share/android-framework-res/framework-res.apk (Debian packages
# unzip, aapt, android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target

# 1. Unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes
#    (test-scope AARs such as androidx.test:monitor into target/test-classes).
for scope in compile test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
  done
done

# 2. aapt (v1): R.java for the app and for every AAR package (--extra-packages), and the
#    binary resources apk. App res first (wins), then the AARs' res as overlays.
res=()
for d in "$T"/aar/compile/*/res; do if [ -d "$d" ]; then res+=(-S "$d"); fi; done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T"/aar/compile/*/AndroidManifest.xml | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# 3. Tell Robolectric where the manifest and the resources apk are.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOP
