#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources phase), after maven-dependency-plugin
# wrote the .aar paths to target/aar/main.txt (compile+runtime scope) and target/aar/all.txt (+test).
#  - unpacks every .aar into target/aar/unpacked/<groupId>_<artifactId>_<version>/
#  - main aars: classes.jar + libs/*.jar  -> target/classes      (compile + test classpath)
#  - test-only aars (e.g. androidx.test:monitor from Robolectric): -> target/test-classes
#  - aapt: R.java for the app package and for every main aar's package (--extra-packages)
#          into target/generated-sources/r, and the binary resource apk target/resources.ap_
#          (read by Robolectric via com/android/tools/test_config.properties).
set -euo pipefail

BASE=$1          # ${project.basedir}
T=$2             # ${project.build.directory}
AAPT=$3          # aapt executable (Debian package "aapt")
FRAMEWORK=$4     # framework-res.apk (Debian package "android-framework-res")
JAR=$5           # ${java.home}/bin/jar

if [ ! -x "$AAPT" ] || [ ! -f "$FRAMEWORK" ]; then
  echo "ERROR: need $AAPT and $FRAMEWORK (Debian: apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

X=$T/aar/unpacked
GEN=$T/generated-sources/r
APK=$T/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml

# aar set changed since the last build (e.g. a version bump)? then drop the classes extracted
# earlier, and the compiler's incremental state, so no stale library class survives.
STAMP=$T/aar/extracted.stamp
if [ -f "$STAMP" ] && ! cat "$T/aar/main.txt" "$T/aar/all.txt" 2>/dev/null | cmp -s - "$STAMP"; then
  echo "aar set changed: cleaning target/classes and target/test-classes"
  rm -rf "$T/classes" "$T/test-classes" "$T/maven-status"
fi
mkdir -p "$X" "$T/classes" "$T/test-classes"

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN < <(read_list "$T/aar/main.txt")
mapfile -t ALL  < <(read_list "$T/aar/all.txt")

# extract <zip> <dir>: unzip if installed (fast), else the JDK's jar tool
if command -v unzip >/dev/null; then extract() { mkdir -p "$2" && unzip -qo "$1" -d "$2"; }
else extract() { mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1"); }; fi
key() {  # local-repo path .../group/dirs/artifactId/version/artifactId-version.aar -> group_artifactId_version
  local f=$1 v a g
  v=$(basename "$(dirname "$f")"); a=$(basename "$(dirname "$(dirname "$f")")")
  g=$(basename "$(dirname "$(dirname "$(dirname "$f")")")")
  echo "${g}_${a}_${v}"
}
is_main() { local m; for m in "${MAIN[@]}"; do [ "$m" = "$1" ] && return 0; done; return 1; }

for aar in "${ALL[@]}"; do
  d=$X/$(key "$aar")
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; extract "$aar" "$d"; touch "$d/.done"
  fi
  if is_main "$aar"; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$dest"
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
cat "$T/aar/main.txt" "$T/aar/all.txt" 2>/dev/null > "$STAMP" || true

res_args=(); pkgs=()
for aar in "${MAIN[@]}"; do
  d=$X/$(key "$aar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(tr '\n\r\t' '   ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt: ${#pkgs[@]} library packages, $(( ${#res_args[@]} / 2 )) library res dirs"
# -S order = overlay priority (first wins): app res, then aars in Maven resolution order.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$APK"
