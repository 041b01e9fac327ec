#!/usr/bin/env bash
# Runs in Maven's generate-sources: puts the AARs' classes on the class paths and compiles the
# app's resources with the AARs' ones into target/uzel.apk, generating the libraries' R classes.
# The committed R.java stays; the build fails when aapt gives one of its fields another id.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar-x" "$GEN" "$T/aapt"
mkdir -p "$T/aar-x" "$GEN" "$T/aapt" "$T/classes" "$T/test-classes"

unpack() { # aar, class dir
  local d="$T/aar-x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_args=() packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  d="$T/aar-x/$(basename "$aar" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | while read -r f; do
      sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|android:lStar=|android_lStar=|g' "$f"
    done
    res_args+=(-S "$d/res")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# aapt 10 knows the attributes of API 29 only
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^studio\.belromex\.uzel$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$GEN" -F "$T/uzel.apk" --output-text-symbols "$T/aapt"
rm "$GEN/studio/belromex/uzel/R.java"

# every field of the committed R.java that names a resource keeps its id
awk -v txt="$T/aapt/R.txt" '
  BEGIN { while ((getline l < txt) > 0) { split(l, f, " "); if (f[1] == "int") id[f[2] "/" f[3]] = f[4] } }
  /public static final class/ { type = $4; next }
  /public static int/ {
    name = $4; value = $6; sub(/;/, "", value)
    if ((type "/" name) in id && id[type "/" name] != value) { print "R.java: " type "/" name " is " value ", aapt gave " id[type "/" name]; bad = 1 }
  }
  END { exit bad }' src/main/java/studio/belromex/uzel/R.java
