#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpack every AAR that copy-dependencies put in target/aar: classes.jar and libs/*.jar go into
#     target/classes (so Kotlin, javac and the tests see them), res/ is compiled with aapt2;
#  2. link the library resources and src/main/res with Debian's aapt2 against framework-res.apk,
#     pinning every id of the checked-in R.java files (--stable-ids), and generate the R classes
#     of the library packages;
#  3. fail when a linked id differs from the checked-in R.java;
#  4. write com/android/tools/test_config.properties, which tells Robolectric where the manifest
#     and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
app_r_files="src/main/java/com/welvonix/app/R.java src/main/java/androidx/recyclerview/R.java src/main/java/com/eightbitlab/blurview/R.java"

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$t/aar-x" "$t/res-compiled" "$t/r-java" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/res-compiled" "$t/r-java" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

# 1. AARs
libraries=()
overlays=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res-compiled/$name.zip"
    overlays+=(-R "$t/res-compiled/$name.zip")
  fi
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then
    case "$pkg" in androidx.recyclerview|com.welvonix.app) ;; *) libraries+=("$pkg=$dir/R.txt") ;; esac
  fi
done

# 2. stable ids from the checked-in R classes: "com.welvonix.app:type/name = 0x7f......"
awk '
  /public static final class [a-z_]+/ { type = $5; next }
  type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; value = $6; sub(/;/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    printf "com.welvonix.app:%s/%s = 0x%08x\n", type, name, value
  }' $app_r_files | sort -u > "$t/stable-ids.txt"

app_res=()
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o "$t/res-compiled/app.zip"
  app_res=(-R "$t/res-compiled/app.zip")
fi
aapt2 link -o "$t/resources.ap_" -I "$framework" \
  --manifest src/main/AndroidManifest.xml --stable-ids "$t/stable-ids.txt" \
  --auto-add-overlay --non-final-ids "${overlays[@]}" "${app_res[@]}" \
  --min-sdk-version 24 --target-sdk-version 35 \
  --java "$t/r-java" --output-text-symbols "$t/R.txt"

# Library R classes; the app, recyclerview and blurview R classes are checked in.
python3 scripts/library_r.py "$t/R.txt" "$t/generated-sources/r" "${libraries[@]}"

# 3. every linked id that the checked-in R classes name keeps its value
awk '
  /^com.welvonix.app:/ { split($1, a, ":"); want[a[2]] = $3; next }
  { key = $2 "/" $3; if ($2 == "style") gsub(/_/, ".", key) }
  $1 == "int" && (key in want) && want[key] != $4 { printf "id changed: %s %s -> %s\n", key, want[key], $4; bad = 1 }
  END { exit bad }' "$t/stable-ids.txt" "$t/R.txt"

# 4. Robolectric's view of the app
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.welvonix.app
EOF
