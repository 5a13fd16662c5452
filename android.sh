#!/bin/bash
# Unpacks each AAR (classes into the class output, res/ for aapt), then makes R for the app, the
# library and the androidx packages with resources, and the resource apk that Robolectric loads,
# with Debian's aapt against framework-res. Usage: android.sh BUILD_DIR FRAMEWORK_RES_APK CLASSES_DIR
set -e
out="$1"; framework="$2"; classes="$3"; base="$(cd "$(dirname "$0")" && pwd)"
res=(-S "$base/src/main/res"); pkgs="com.priratra.globallibs"
mkdir -p "$classes" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    # aapt2's <id> tag, which Debian's aapt reads as <item type="id">
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -I "$framework" -J "$out/generated-sources/r" --extra-packages "$pkgs" -F "$out/resources.ap_"
