#!/usr/bin/env bash
# The resource step: compiles src/main/res and each AAR's res/ with Debian's aapt2, links them against
# Debian's framework-res.apk (plus the framework names it lacks), writes R for the app and each library,
# the resource apk, and the test config through which Robolectric loads them.
# Usage: resources.sh TARGET_DIR APP_PACKAGE
set -euo pipefail
target=$1
package=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/res-build
rm -rf "$work" "$target/generated-sources/r" "$target/aars"
mkdir -p "$work/flat" "$target/generated-sources/r" "$target/classes"

# 0. Unpack each AAR, and put its classes (and libs) on the class path through target/classes.
for file in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$file" .aar)
  mkdir -p "$dir"
  unzip -q -o "$file" -d "$dir"
  # Debian's aapt2 has no <macro>: put each macro's value where it is used, and drop the definitions.
  if grep -rlq '<macro ' "$dir/res" 2>/dev/null; then
    python3 - "$dir/res" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()):
        macros[name] = value
for f in files:
    text = f.read_text()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
    if new != text:
        f.write_text(new)
PY
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
  done
done

# 1. Framework names newer than framework-res.apk (android:lStar, @android:color/system_*, ...), with their real ids.
android_all=$(find "$HOME/.m2/repository/org/robolectric/android-all" -name 'android-all-15-robolectric-14663667-2.jar' | head -n 1)
mkdir -p "$work/android/res/values"
aapt dump resources "$framework" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$work/android/have.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for type in attr color dimen string bool integer; do
    javap -cp "$android_all" -constants "android.R\$$type" 2>/dev/null \
      | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' \
      | while read -r name value; do
          grep -qx "$type/$name" "$work/android/have.txt" && continue
          id=$(printf '0x%08x' "$value")
          echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
          case $type in
            attr) echo "  <attr name=\"$name\" format=\"float|reference|color|dimension|integer|boolean|string\"/>" ;;
            color) echo "  <color name=\"$name\">#ff000000</color>" ;;
            dimen) echo "  <dimen name=\"$name\">0dp</dimen>" ;;
            string) echo "  <string name=\"$name\">$name</string>" ;;
            bool) echo "  <bool name=\"$name\">false</bool>" ;;
            integer) echo "  <integer name=\"$name\">0</integer>" ;;
          esac
        done
  done
  echo '</resources>'
} > "$work/android/res/values/values.xml"
cat > "$work/android/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
aapt package -f -x -M "$work/android/AndroidManifest.xml" -S "$work/android/res" -F "$work/android-extra.apk"

# 2. Compile each AAR's resources, then the app's.
links=()
extra=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$work/flat/$name.zip"
    links+=(-R "$work/flat/$name.zip")
  fi
  if [ -s "$aar/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ -d "$root/src/main/res" ]; then
  aapt2 compile --dir "$root/src/main/res" -o "$work/flat/app.zip"
  links+=(-R "$work/flat/app.zip")
fi

# 3. Link, with the numeric ids that the code names pinned.
extra_packages=$(IFS=:; echo "${extra[*]}")
aapt2 link -o "$target/resources.ap_" \
  -I "$framework" -I "$work/android-extra.apk" \
  --manifest "$root/src/main/AndroidManifest.xml" \
  --java "$target/generated-sources/r" \
  --custom-package "$package" \
  ${extra_packages:+--extra-packages "$extra_packages"} \
  --stable-ids "$root/build/stable-ids.txt" \
  --auto-add-overlay --warn-manifest-validation \
  "${links[@]}"

# 4. Robolectric reads the linked resources through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
EOF
