#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# the AAR dependencies into target/aar-files/main (compile+runtime) and target/aar-files/test.
#   1. unzips each AAR into target/aar/<groupId.artifactId-version>/ and patches its res/ for aapt v1
#   2. unzips its classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test AARs, e.g. androidx.test:monitor), so javac and surefire see them
#   3. runs Debian's aapt (v1) over src/main/res + every AAR's res/ against the API 29
#      framework-res.apk, writing
#        target/generated-sources/aapt/**/R.java  app package + every library package (--extra-packages)
#        target/resources.ap_                     binary manifest + resources.arsc + compiled XML,
#                                                 given to Robolectric as android_resource_apk
set -euo pipefail
base=${1:?usage: aar-prepare.sh BASEDIR BUILDDIR}; out=${2:?usage: aar-prepare.sh BASEDIR BUILDDIR}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "needs Debian's aapt and $fw: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

mkdir -p "$out/tmp"          # java.io.tmpdir of the test JVM (see surefire's argLine)
resdirs=(); pkgs=()
for scope in main test; do
  [ -d "$out/aar-files/$scope" ] || continue
  if [ "$scope" = main ]; then dest=$out/classes; else dest=$out/test-classes; fi
  mkdir -p "$dest"
  for aar in "$out/aar-files/$scope"/*.aar; do
    name=$(basename "$aar" .aar); dir=$out/aar/$name
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> (lifecycle-runtime, lifecycle-viewmodel, savedstate),
        # and reads <attr format=".." name="android:x"/> in a declare-styleable as a redefinition
        # of the framework attribute (constraintlayout 2.0.1: android:alpha, android:translationX/Y/Z)
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        # aapt2 resolves @id/x declared further down a layout; aapt v1 needs @+id/x (material 1.4.0)
        find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
      fi
    fi
    if [ ! "$dest/.$name" -nt "$aar" ]; then  # once per AAR, not on every build
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
      done
      touch "$dest/.$name"
    fi
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
    # every library whose code refers to resources (non-empty R.txt) needs its own R class
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

gen=$out/generated-sources/aapt
# nothing to do when no resource changed since the last run (several builds may share target/)
if [ -d "$gen" ] && [ -f "$out/resources.ap_" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" \
    "$base/src/main/AndroidManifest.xml" -newer "$out/resources.ap_" 2>/dev/null | head -1)" ]; then exit 0; fi
tmp=$(mktemp -d "$out/aapt.XXXX")
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(IFS=:; echo "${pkgs[*]}")
# the first -S (the app's) wins over the libraries; --auto-add-overlay lets the other -S dirs add resources
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$fw" \
  --extra-packages "$extra" \
  -J "$tmp" \
  -F "$tmp/resources.ap_"
mv "$tmp/resources.ap_" "$out/resources.ap_"
rm -rf "$gen"; mkdir -p "$(dirname "$gen")"; mv "$tmp" "$gen"
