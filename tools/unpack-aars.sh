#!/usr/bin/env bash
# Puts the AAR dependencies in $1 on the class path: each AAR's classes.jar and libs/*.jar are unpacked into
# the class folder $2. With a third argument, the R class that an Android build would make for each AAR
# (from its R.txt and package name) is written under that source folder, so library code that reads its
# own R loads. A resource that the build linked (README.md) keeps the id it got there: the fourth argument is
# `aapt dump resources` of the linked package. The others get ids of their own, as their resources are not linked.
set -u
aars=$1 classes=$2 rsrc=${3:-} ids=${4:-}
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
        sort -k2,2 -s "$tmp/R.txt" | awk -v pkg="$pkg" -v ids="$ids" '
            BEGIN { print "package " pkg ";\n\npublic final class R {"
                    for (c = 32; c < 127; c++) ord[sprintf("%c", c)] = c
                    # "      spec resource 0x7f010003 com.bradarex.tingnaoai:attr/alpha: flags=…"
                    while (ids != "" && (getline line < ids) > 0)
                        if (split(line, f, " ") >= 4 && f[1] == "spec") { key = f[4]; sub(/^[^:]*:/, "", key); sub(/:$/, "", key); real[key] = f[3] } }
            # An AAR leaves its own ids 0 (the app build numbers them): a linked resource takes its linked id; any
            # other type/name one fixed id outside the app package, the same in every AAR, so view tags keyed by them work.
            function id(type, name,   key, h, i) {
                key = type "/" name
                if (key in real) return real[key]
                h = 0
                for (i = 1; i <= length(key); i++) h = (h * 31 + ord[substr(key, i, 1)]) % 16777213
                return sprintf("0x7e%06x", h) }
            # A styleable array holds its attributes sorted by id, as the resource loader requires; its index
            # fields follow that order.
            function flush(   i, j, t, list) {
                if (array == "") return
                for (i = 1; i < n; i++) for (j = i; j > 0 && sortkey[j - 1] > sortkey[j]; j--) {
                    t = sortkey[j]; sortkey[j] = sortkey[j - 1]; sortkey[j - 1] = t
                    t = attr[j]; attr[j] = attr[j - 1]; attr[j - 1] = t }
                list = ""
                for (i = 0; i < n; i++) list = list (i ? ", " : "") substr(sortkey[i], 10)
                print "        public static int[] " array " = { " list " };"
                for (i = 0; i < n; i++) print "        public static int " array "_" attr[i] " = " i ";"
                array = ""; n = 0 }
            { type = $2; name = $3; $1 = $2 = $3 = ""; value = substr($0, 4)
              if (type != last) { flush(); if (last != "") print "    }"; print "    public static final class " type " {"; last = type }
              if (value ~ /^\{/) { flush(); array = name; n = 0; gsub(/[{} ]/, "", value); m = split(value, element, ",") }
              else if (type == "styleable" && array != "" && index(name, array "_") == 1) {
                  a = substr(name, length(array) + 2); v = element[value + 1]
                  if (v == "0x0" || v == "") v = id("attr", a)
                  sortkey[n] = substr("00000000", 1, 10 - length(v)) substr(v, 3) "|" v
                  attr[n++] = a }
              else print "        public static int " name " = " (value == "0x0" ? id(type, name) : value) ";" }
            END { flush(); if (last != "") print "    }"; print "}" }' > "$dir/R.java"
    fi
    rm -rf "$tmp"
done
