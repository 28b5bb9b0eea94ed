#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and runs Debian's aapt to make R and the resources apk
# (shared/android-build.md). Run by Maven (exec-maven-plugin) in generate-sources from the project root.
set -euo pipefail
framework=$1
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$target/aars/x"
resdirs=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && out=$target/classes || out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    x=$target/aars/x/$(basename "$aar" .aar)
    if [ ! -e "$x/.done" ] || [ "$aar" -nt "$x/.done" ]; then
      rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      rm -f "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA "$out"/META-INF/MANIFEST.MF
      touch "$x/.done"
    fi
    if [ "$scope" = main ] && [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
      # the old support library (MaterialEditText) declares androidx's resources again with clashing
      # attribute formats: only its R classes are made, from the androidx resources of the same names
      case $(basename "$x") in com.android.support.*) ;; *) resdirs+=(-S "$x/res") ;; esac
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" --extra-packages "$extra" -J "$gen" -F "$target/app.ap_" 2>&1 \
  | { grep -v 'nothing matches overlay file' || true; }
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=ir.valrovo.reader
PROPS
