#!/usr/bin/env python3
"""Writes the content files from tables.txt (run from anywhere):
src/main/resources/priterio-info.dat (shipped) and stubs/priterio-info-update.dat (newer, for the stand-in).
Layout (Java DataOutput): UTF version, UTF ignored, UTF provider, UTF partner, then the tables country,
platform, product, each as int rows, int cols, rows*cols UTF filled row by row."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))


def utf(s):
    b = s.encode("ascii")
    return struct.pack(">H", len(b)) + b


def build(update):
    versions, header, tables, current = None, None, [], None
    for line in open(os.path.join(HERE, "tables.txt"), encoding="ascii"):
        line = line.rstrip("\n")
        if not line or line.startswith("#"):
            continue
        f = line.split("\t")
        if f[0] == "version":
            versions = f[1:]
        elif f[0] == "header":
            header = f[1:]
        elif f[0] == "table":
            current = []
            tables.append(current)
        elif not f[0].startswith("+"):
            current.append(f)
        elif update:
            current.append([f[0][1:]] + f[1:])
    out = utf(versions[1 if update else 0]) + b"".join(utf(h) for h in header)
    for rows in tables:
        cols = len(rows[0]) if rows else 2
        assert all(len(r) == cols for r in rows), rows
        out += struct.pack(">ii", len(rows), cols) + b"".join(utf(c) for r in rows for c in r)
    assert out[0] == 0
    return out


for update, path in ((False, "src/main/resources/priterio-info.dat"), (True, "stubs/priterio-info-update.dat")):
    with open(os.path.join(ROOT, path), "wb") as f:
        f.write(build(update))
    print("wrote", path)
