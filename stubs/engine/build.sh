#!/bin/bash
# Builds the stand-in 3D engine and packs it, with stand-in scripts, into the engine zip that the
# stand-in server serves: every file padded to the size DravibexConstans.EngineFile requires.
set -euo pipefail
out="$1/files/engine"
work="$1/engine-build"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
rm -rf "$work" && mkdir -p "$work" "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    "$(dirname "$0")/tridad_standin.c" -o "$work/libtridadrra1126_64.so"
truncate -s 5788328 "$work/libtridadrra1126_64.so"
for f in _TriDCommon.lua:357013 _TriDDynamicData.lua:2201 _TriDStartup.lua:555 json.lua:18296; do
    name="${f%%:*}"; size="${f##*:}"
    echo "-- stand-in engine script: the stand-in engine runs no scripts" > "$work/$name"
    truncate -s "$size" "$work/$name"
done
(cd "$work" && python3 -m zipfile -c "$out/tridadrra1126_64.zip" *.so *.lua)
