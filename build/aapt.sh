#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt, from src/main/res, src/main/assets and the
# aars that maven-dependency-plugin copied to target/aar. Their classes go to target/classes, as an
# app package holds them, and Robolectric finds the package through test_config.properties.
set -euo pipefail
juuri=$(cd "$(dirname "$0")/.." && pwd)
t=$juuri/target
rm -rf "$t/aar-auki" "$t/generated-sources/r"
mkdir -p "$t/aar-auki" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
resurssit=(-S "$juuri/src/main/res")
paketit=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-auki/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  (cd "$t/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  # This aapt links neither <id name="…"/> nor the attribute android:lStar.
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ]; then resurssit+=(-S "$d/res"); fi
  # Each aar with ids of its own reads them from its package's R at run time.
  if [ -s "$d/R.txt" ]; then
    paketit+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$juuri/src/main/AndroidManifest.xml" "${resurssit[@]}" -A "$juuri/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${paketit[*]}")" \
  -J "$t/generated-sources/r" -F "$t/luin.ap_"
# The app's own R.java stands in src/main/java with the same ids (res/values/public.xml).
rm "$t/generated-sources/r/fi/jallelia/luin/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/luin.ap_
android_merged_manifest=$juuri/src/main/AndroidManifest.xml
android_merged_assets=$juuri/src/main/assets
android_custom_package=fi.jallelia.luin
END
