#!/usr/bin/env bash
# Android steps the Maven build can't do by itself.
#   unpack TARGET: each AAR copied to TARGET/aar-files goes to TARGET/aars/NAME; its classes to TARGET/classes,
#                  as do those of TARGET/aar-classes-only (with their libs/*.jar), where no AndroidX class has the same name.
#   resources TARGET: aapt makes every R (the app's two packages and each library's) and the resource package
#                     Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$2
case $1 in
unpack)
  rm -rf "$target/aars"; mkdir -p "$target/aars" "$target/classes"
  for aar in "$target"/aar-files/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
  done
  for aar in "$target"/aar-classes-only/*.aar; do
    for jar in $(unzip -Z1 "$aar" | grep -E '^(classes|libs/.*)\.jar$'); do
      unzip -q -o -p "$aar" "$jar" > "$target/classes-only.jar"
      unzip -q -n "$target/classes-only.jar" -d "$target/classes"
    done
  done ;;
resources)
  aars="$root/libs/target/aars"
  args=() packages=()
  for dir in "$aars"/*/; do
    # Amplitude's event-explorer layouts use forward @id references that this aapt refuses; the app never opens them.
    if [ -d "$dir/res" ] && [ "$(basename "$dir")" != android-sdk ]; then args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
  packages+=(com.contentwatch.ghoti.cp2.parent)
  mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
  assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ru.escapetech.zift.parent
PROPS
  ;;
esac
