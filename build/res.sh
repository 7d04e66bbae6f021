#!/bin/bash
# Unpacks the AARs (classes into the class dirs, res for aapt), compiles the resources with aapt into
# $T/resources.ap_ and the library R classes, then checks the hand-written R numbers against aapt's.
# Usage: build/res.sh <build dir> [nopublic]   (nopublic: for build/gen-public.sh, without public.xml/ids.xml)
set -e
T=$1; cd "$(dirname "$0")/.."
U=$T/aar; G=$T/generated-sources/r; J=$T/r-aapt
rm -rf "$U" "$G" "$J"; mkdir -p "$U" "$G" "$J" "$T/classes" "$T/test-classes"
main=$(tr ':' '\n' < "$T/aars-main.txt")
S=(-S src/main/res); P=()
if [ "$2" = nopublic ]; then
  mkdir -p "$U/app"; cp -r src/main/res "$U/app/"; rm -f "$U/app/res/values/public.xml" "$U/app/res/values/ids.xml"
  S=(-S "$U/app/res")
fi
for a in $(tr ':' '\n' < "$T/aars-test.txt"); do
  d=$U/$(basename "$a" .aar); unzip -q -o "$a" -d "$d"
  dest=$T/test-classes; grep -qxF "$a" <<< "$main" && dest=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
X=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -m -J "$J" --extra-packages "$X" -F "$T/resources.ap_"
[ "$2" = nopublic ] && exit 0
cp -r "$J"/. "$G"/; rm "$G/com/telravan/ainote/R.java" "$G/androidx/recyclerview/R.java"
# Each int of the hand-written R classes must equal aapt's for the same type/name (names aapt made only).
ints() { awk '/class [a-z]+ /{for(i=1;i<=NF;i++) if($i=="class") c=$(i+1)} /static (final )?int [A-Za-z_0-9]+ ?=/{
  sub(/.*int /,""); gsub(/[ ;]/,""); split($0,kv,"="); print c"/"kv[1], tolower(kv[2])}' "$1" | LC_ALL=C sort -k1,1; }
bad=0
for r in com/telravan/ainote/R.java androidx/recyclerview/R.java; do
  bad=$((bad + $(LC_ALL=C join <(ints "src/main/java/$r") <(ints "$J/$r") | awk '$2 != $3 {print "R mismatch: " $0 > "/dev/stderr"; n++} END {print n+0}')))
done
[ $bad -eq 0 ] || { echo "$bad hand-written R values differ from aapt's (new resource or @+id? run build/gen-public.sh)" >&2; exit 1; }
