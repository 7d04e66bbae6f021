#!/bin/bash
# Rewrites src/main/res/values/public.xml and ids.xml from the two hand-written R.java files and the
# resources that exist (app + AARs). Not part of the build: run it after adding a resource file or a new
# "@+id/..." that R.java names:   bash build/gen-public.sh
# Types R.java leaves free (anim, bool, ...) are pinned to unused type ids from 0x02 up (0x01 stays free:
# aapt v1 aborts with "First type is not attr!" if another type gets it).
set -e
cd "$(dirname "$0")/.."; T=target-gen
mvn -B -q -o -Dstyle.color=never -Dainote.target=$T dependency:build-classpath@aars-main dependency:build-classpath@aars-test
bash build/res.sh "$PWD/$T" nopublic
V=src/main/res/values
aapt dump resources $T/resources.ap_ | sed -n 's|.*spec resource 0x7f.\{6\} [^:]*:\([a-z]*\)/\([^:]*\):.*|\1 \2|p' > $T/have.txt
awk '/class [a-z]+ /{for(i=1;i<=NF;i++) if($i=="class") c=$(i+1)} /static int [A-Za-z_0-9]+ = 0x7f/{
  gsub(/[;=]/," "); print c, $4, tolower($5)}' src/main/java/com/telravan/ainote/R.java src/main/java/androidx/recyclerview/R.java |
awk -v P=$V/public.xml -v I=$V/ids.xml 'FNR==NR {n=$2; gsub(/\./,"_",n); real[$1" "n]=$2; if (!($1 in first)) {first[$1]=$2; ts[++k]=$1}; next}
  {used[substr($3,5,2)]=1; key=$1" "$2} (key in real) && !(key in done) {done[key]=1; pin[$1]=1
    pub=pub sprintf("    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", $1, real[key], $3)
    if ($1=="id") ids=ids sprintf("    <item type=\"id\" name=\"%s\" />\n", $2)}
  END {t=2; for (i=1;i<=k;i++) if (!(ts[i] in pin)) { while (used[sprintf("%02x",t)]) t++
      pub=pub sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" />\n", ts[i], first[ts[i]], t); t++ }
    printf "<resources>\n%s</resources>\n", pub > P; printf "<resources>\n%s</resources>\n", ids > I}' $T/have.txt -
echo "wrote $V/public.xml and $V/ids.xml"
