#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs aapt: R.java and the resource apk that
# Robolectric reads, plus its test_config.properties. Called by exec-maven-plugin (pom.xml).
# Arguments: project dir, build dir (target), local Maven repository.
set -euo pipefail
base=$1 target=$2 repo=$3
pkg=com.qh.yyw
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

res_dirs=() extra=()
unpack() { # list file, class output dir
  [ -s "$1" ] || return 0
  for aar in $(tr ':' '\n' < "$1" | grep -v '^$'); do
    rel=${aar#"$repo"/}
    dir="$target/aar/$(dirname "$rel" | tr '/' '.')"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qq -o "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; } # 11: an empty jar
    done
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
      lib_pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${lib_pkg//./\/}/R\\$"; then
        extra+=("$lib_pkg")
      fi
    fi
  done
}
unpack "$target/aar-main.txt" "$target/classes"
unpack "$target/aar-test.txt" "$target/test-classes"

extra_arg=()
if [ ${#extra[@]} -gt 0 ]; then extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${extra_arg[@]}" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_"

cfg="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=$pkg
EOF
