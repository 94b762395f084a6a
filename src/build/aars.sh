#!/bin/sh
# Build step: Maven puts no AAR on a class path. This unpacks the classes.jar of every AAR that
# Maven copied into $1 into the class folder $2, and writes each library's R class under $3 from
# its R.txt: each name gets one value in the 0x7f range, the same in every library, (the libraries use them as view tags),
# styleable indices and arrays keep theirs.
set -e
aars=$1 classes=$2 out=$3
mkdir -p "$classes" "$out"
for a in "$aars"/*.aar; do
    d=${a%.aar}
    mkdir -p "$d"
    (cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml)
    if [ -f "$d/classes.jar" ]; then (cd "$classes" && jar xf "$d/classes.jar"); fi
done
ls "$aars"/*/R.txt >/dev/null 2>&1 || exit 0
awk -v out="$out" '
function finish() { if (f != "") { if (type != "") print "    }" > f; print "}" > f; close(f) } }
FNR == 1 {
    finish()
    m = FILENAME; sub(/R\.txt$/, "AndroidManifest.xml", m)
    pkg = ""
    while ((getline l < m) > 0) if (match(l, /package="[^"]+"/)) pkg = substr(l, RSTART + 9, RLENGTH - 10)
    close(m)
    dir = pkg; gsub(/\./, "/", dir); dir = out "/" dir
    system("mkdir -p \"" dir "\"")
    f = dir "/R.java"; type = ""
    print "package " pkg ";\n\npublic final class R {" > f
}
{
    if ($2 != type) { if (type != "") print "    }" > f; type = $2; print "    public static final class " type " {" > f }
    if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); print "        public static final int[] " $3 " = " v ";" > f }
    else if (type == "styleable") print "        public static final int " $3 " = " $4 ";" > f
    else {
        if (!((type, $3) in ids)) ids[type, $3] = 2133852160 + (++n)
        printf "        public static final int %s = 0x%08x;\n", $3, ids[type, $3] > f
    }
}
END { finish() }
' "$aars"/*/R.txt
