#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources); not meant to be run by hand.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}   $3 = framework-res.apk for aapt -I
# Expects target/aar-files/{main,test}/*.aar (maven-dependency-plugin copy-dependencies, includeTypes=aar).
# 1. unpacks each AAR; its classes.jar and libs/*.jar are unzipped into target/classes (main)
#    or target/test-classes (test-only AARs), so Kotlin, javac and Surefire all see them;
# 2. turns the committed R.java files under src/main/java into res/values/public.xml, so aapt
#    assigns exactly the committed ids;
# 3. runs aapt (1) over src/main/res + every AAR's res/ -> target/resources.ap_ (read by
#    Robolectric through com/android/tools/test_config.properties), and writes R.java for each
#    library package (--extra-packages) into target/generated-sources/aapt; aapt's R.java for
#    any package that already has a committed R.java is deleted after its ids were checked.
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
for tool in aapt unzip awk; do
  command -v "$tool" >/dev/null || { echo "android-prep: '$tool' not found (apt-get install aapt unzip)" >&2; exit 1; }
done
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=""
[ -f "$MANIFEST" ] && APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
X=$OUT/aar; GEN=$OUT/generated-sources/aapt; PUB=$OUT/generated-res/public
rm -rf "$X" "$GEN" "$PUB"; mkdir -p "$X" "$GEN" "$PUB/values" "$OUT/classes" "$OUT/test-classes"

# ---- 1. unpack AARs ------------------------------------------------------------------------
: > "$X/entries.txt"
unpack() { # $1=aar  $2=classes dir
  local name d; name=$(basename "$1" .aar); d=$X/$name
  mkdir -p "$d"
  unzip -qo "$1" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -Z1 "$j" | grep -v '/$' | grep -v '^META-INF/MANIFEST.MF$' | sed "s|^|$name |" >> "$X/entries.txt"
    unzip -qo "$j" -d "$2"
  done
}
main_aars=(); test_aars=()
for a in "$OUT"/aar-files/main/*.aar; do [ -f "$a" ] && main_aars+=("$a"); done
for a in "$OUT"/aar-files/test/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$OUT/aar-files/main/$(basename "$a")" ] && continue   # test dir holds every scope
  test_aars+=("$a")
done
for a in "${main_aars[@]}"; do unpack "$a" "$OUT/classes"; done
for a in "${test_aars[@]}"; do unpack "$a" "$OUT/test-classes"; done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"
dups=$(awk '{print $2}' "$X/entries.txt" | sort | uniq -d | head -20)
[ -n "$dups" ] && { echo "android-prep: WARNING: same entry in several AARs (last one wins):"; echo "$dups" | sed 's/^/  /'; }
echo "android-prep: unpacked ${#main_aars[@]} main AARs into target/classes, ${#test_aars[@]} test AARs into target/test-classes"

# ---- 2. public.xml from the committed R.java files -------------------------------------------
find "$BASE/src/main/java" -name R.java | sort > "$X/committed-r.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  while read -r f; do
    awk '/static final class [a-z_]+/ { t=$0; sub(/.*class /,"",t); sub(/[ {].*/,"",t) }
         /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
           l=$0; sub(/.*static (final )?int /,"",l); n=l; sub(/ *=.*/,"",n); v=l; sub(/.*= */,"",v); sub(/ *;.*/,"",v)
           if (v ~ /^0x/) printf "%s %s %s\n", t, n, tolower(v); else printf "%s %s 0x%08x\n", t, n, v+0 }' "$f"
  done < "$X/committed-r.txt" | sort -u | tee "$X/committed-ids.txt" | \
    awk '{ printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }'
  echo '</resources>'
} > "$PUB/values/public.xml"

# ---- 3. aapt ---------------------------------------------------------------------------------
if [ ! -f "$MANIFEST" ]; then
  echo "android-prep: no src/main/AndroidManifest.xml: aapt step skipped (no resource apk, no library R classes)"
  exit 0
fi
res_args=(); pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] || continue
  # aapt 1 does not know the <id name="x"/> shorthand that newer AARs use
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  # Debian's framework-res.apk (API 29) has no android:lStar (API 31): drop its uses
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g; s#[[:space:]]android:lStar="[^"]*"##g' {} +
  res_args+=(-S "$d/res")
done
for d in "$X"/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
app_res=(); [ -d "$BASE/src/main/res" ] && app_res=(-S "$BASE/src/main/res")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${app_res[@]}" -S "$PUB" "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$OUT/resources.ap_" -J "$GEN" ${extra:+--extra-packages "$extra"}
# check committed ids against aapt's table, then drop aapt's copies of committed R classes
aapt dump resources "$OUT/resources.ap_" | awk '/spec resource 0x/ { id=$3; n=$4; sub(/^[^:]*:/,"",n); sub(/:$/,"",n); split(n,a,"/"); gsub(/\./,"_",a[2]); print a[1], a[2], id }' | sort -u > "$X/table-ids.txt"
missing=$(comm -23 "$X/committed-ids.txt" "$X/table-ids.txt" || true)
[ -z "$missing" ] || { echo "android-prep: ids in committed R.java that aapt did not assign:" >&2; echo "$missing" >&2; exit 1; }
while read -r f; do
  rel=${f#"$BASE/src/main/java/"}; rm -f "$GEN/$rel"
done < "$X/committed-r.txt"
echo "android-prep: $OUT/resources.ap_ built; R classes generated for: ${extra//:/ }"
