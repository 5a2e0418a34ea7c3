#!/usr/bin/env python3
"""Reads the project's R.java files and writes res/values/public.xml pinning every id they give.

Usage: rids.py SRC_DIR OUT_PUBLIC_XML
"""
import re, sys, pathlib

src, out = pathlib.Path(sys.argv[1]), pathlib.Path(sys.argv[2])
ids = {}
for path in sorted(src.rglob("R.java")):
    kind = None
    for line in path.read_text().splitlines():
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        if m and kind:
            value = int(m.group(2), 0)
            old = ids.setdefault((kind, m.group(1)), value)
            if old != value:
                sys.exit(f"{path}: {kind}/{m.group(1)} is {value:#x} here and {old:#x} elsewhere")
out.parent.mkdir(parents=True, exist_ok=True)
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
    lines.append(f'    <public type="{kind}" name="{name}" id="0x{value:08x}" />')
lines.append("</resources>")
out.write_text("\n".join(lines) + "\n")
