#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that maven-dependency-plugin
# listed, makes R classes and one resource apk with Debian's aapt, and writes the class paths and
# Robolectric's test_config.properties.  Usage: android.sh <target dir> <framework-res.apk> <project dir>
set -euo pipefail
target=$1; framework=$2
root=$3
cp="$target/cp"; aars="$target/aars"; gen="$target/generated-sources/r"
mkdir -p "$aars" "$gen"
jars_of() { # prints the class jars of the AARs named in list file $1, one a line
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="$aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
    [ -f "$dir/classes.jar" ] && echo "$dir/classes.jar"
    ls "$dir"/libs/*.jar 2>/dev/null || true
  done
}
main_aar_jars=$(jars_of "$cp/main-aars.txt" | paste -sd: -)
test_aar_jars=$(jars_of "$cp/test-aars.txt" | paste -sd: -)

# Library resources, rewritten where aapt v1 can't read AAPT2's forms.
res_args=(); packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fixed="$dir/res-aapt"
    if [ ! -d "$fixed" ]; then
      cp -r "$dir/res" "$fixed"
      find "$fixed" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    res_args+=(-S "$fixed")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
rm -rf "$gen" && mkdir -p "$gen" "$target/r-symbols"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$target/r-symbols" -F "$target/resources.ap_"
# core reads the framework's lStar (API 31), which API 29's framework-res lacks.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i -E 's#(public static final int ColorStateListItem_lStar\s*=\s*[0-9]+;)#\1\n    public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#' "$core_r"
fi

{
  echo "main.classpath=$(cat "$cp/main-jars.txt"):$main_aar_jars"
  echo "test.classpath=$(cat "$cp/test-jars.txt"):$test_aar_jars"
  echo "test.aar.jars=${test_aar_jars//:/,}"
} > "$cp/classpath.properties"
config="$target/robolectric-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.torvoza.app
PROPS
