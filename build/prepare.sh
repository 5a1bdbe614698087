#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes on the class path, links the resources with Debian's aapt2
# and writes Robolectric's test_config.properties.
# Arguments: build folder, target SDK.
set -euo pipefail
BD=$1; TARGET_SDK=${2:-30}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
SRC=$ROOT/src/main/java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Project classes of an earlier build are cleared, so nothing stale stays on the class path.
rm -rf "$BD/test-classes" "$BD"/classes/com/{gardavio/android/armada,android/fluyt,dorvitec,utility}

# 2. Each AAR: unpack once, and put its classes (and libs) into target/classes.
mkdir -p "$BD/aar" "$BD/classes" "$BD/aapt/flat"
for aar in "$BD"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$BD/aar/$name
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$BD/aapt/flat/$name.zip"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$BD/classes"
    done
    rm -rf "$BD/classes/META-INF"
    touch "$dir/.done"
  fi
done

# 3. Resources: the project's res overlays the AARs'; R for each package whose code uses an unqualified R,
#    and for each AAR with resources. compat/R.java's ids are pinned; its package is never generated.
MANIFEST=$BD/aapt/AndroidManifest.xml
sed "s/@TARGET_SDK@/$TARGET_SDK/g" "$ROOT/src/main/AndroidManifest.xml" > "$MANIFEST"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -f "$BD/aapt/flat/app.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$BD/aapt/flat/app.zip"
awk -v pkg="$PKG" '
  /public static final class [a-z_]+ /{ t=$5 }
  t!="styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
    n=$5; v=$7; sub(/;/,"",v); printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v }
' "$SRC/com/gardavio/android/armada/compat/R.java" > "$BD/aapt/stable-ids.txt"
extra=com.gardavio.android.armada:com.dorvitec.business:com.dorvitec.webcomponent
overlays=()
for d in "$BD"/aar/*/; do
  name=$(basename "$d")
  [ -e "$BD/aapt/flat/$name.zip" ] && overlays+=(-R "$BD/aapt/flat/$name.zip")
  if [ -s "$d/R.txt" ] && [ -e "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra="$extra:$p"
  fi
done
assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
rm -rf "$BD/generated-sources/r"; mkdir -p "$BD/generated-sources/r"
aapt2 link -o "$BD/aapt/resources.ap_" -I "$FRAMEWORK" --manifest "$MANIFEST" --auto-add-overlay \
  "${overlays[@]}" -R "$BD/aapt/flat/app.zip" "${assets[@]}" --java "$BD/generated-sources/r" \
  --extra-packages "$extra" --stable-ids "$BD/aapt/stable-ids.txt" --no-version-vectors
rm -rf "$BD/generated-sources/r/com/gardavio/android/armada/compat"

# 4. Robolectric reads the linked manifest and resources.
mkdir -p "$BD/robolectric-config/com/android/tools"
cat > "$BD/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$BD/aapt/resources.ap_
PROPS
