#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs, puts their classes beside the
# app's, and has Debian's aapt build R (for the app and each AAR with resources) and the resource
# APK that Robolectric reads, from src/main/res and the AARs' res. Argument: framework-res.apk.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
unpack() {  # unpack AAR_DIR CLASSES_DIR
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
    done
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
      # aapt2's short <id name=".."/> is <item type="id" name=".."/> to Debian's aapt.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$t/aar" "$t/classes"
unpack "$t/aar-test" "$t/test-classes"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
  -A src/main/assets -m -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"
