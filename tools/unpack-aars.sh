#!/usr/bin/env bash
# Puts the AAR dependencies in $1 on the class path: each AAR's classes.jar and libs/*.jar are unpacked into
# the class folder $2. With a third argument, the R class that an Android build would make for each AAR
# (from its R.txt and package name) is written under that source folder, so library code that reads its
# own R loads. The ids in it are the library's own: its resources are not linked here (README.md).
set -u
aars=$1 classes=$2 rsrc=${3:-}
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null
    done
    if [ -n "$rsrc" ] && [ -s "$tmp/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        dir="$rsrc/${pkg//.//}"
        mkdir -p "$dir"
        sort -k2,2 -s "$tmp/R.txt" | awk -v pkg="$pkg" '
            BEGIN { print "package " pkg ";\n\npublic final class R {"
                    for (c = 32; c < 127; c++) ord[sprintf("%c", c)] = c }
            { type = $2; if (type != last) { if (last != "") print "    }"; print "    public static final class " type " {"; last = type }
              name = $3; $1 = $2 = $3 = ""; value = substr($0, 4)
              if (value ~ /^\{/) print "        public static int[] " name " = " value ";"
              else {
                  # An AAR leaves its own ids 0 (the app build numbers them). Give each type/name one fixed id
                  # outside the app package, the same in every AAR, so view tags keyed by them work.
                  if (value == "0x0") { h = 0; key = type "/" name
                      for (i = 1; i <= length(key); i++) h = (h * 31 + ord[substr(key, i, 1)]) % 16777213
                      value = sprintf("0x7e%06x", h) }
                  print "        public static int " name " = " value ";" } }
            END { if (last != "") print "    }"; print "}" }' > "$dir/R.java"
    fi
    rm -rf "$tmp"
done
