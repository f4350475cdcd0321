#!/usr/bin/env python3
"""Moves the color type to id 1 in aapt's output, as the app's resource ids have it.

Debian's aapt always gives the (here empty) attr type id 1, so public.xml cannot place color
there. This swaps the two type ids in resources.arsc and in the generated R.java.
"""
import struct
import sys
import zipfile

apk_path, r_path = sys.argv[1], sys.argv[2]


def pool_strings(data, at):
    count, _, flags, strings_start = struct.unpack_from("<IIII", data, at + 8)
    header = struct.unpack_from("<H", data, at + 2)[0]
    names = []
    for i in range(count):
        offset = at + strings_start + struct.unpack_from("<I", data, at + header + 4 * i)[0]
        if flags & 0x100:
            offset += 2 if data[offset] & 0x80 else 1
            length = data[offset]
            offset += 1
            names.append(data[offset:offset + length].decode())
        else:
            length = struct.unpack_from("<H", data, offset)[0]
            names.append(data[offset + 2:offset + 2 + 2 * length].decode("utf-16-le"))
    return header, names


def patch(arsc):
    data = bytearray(arsc)
    package = 12 + struct.unpack_from("<I", data, 16)[0]
    package_header = struct.unpack_from("<H", data, package + 2)[0]
    type_pool = package + struct.unpack_from("<I", data, package + 268)[0]
    header, names = pool_strings(data, type_pool)
    attr, color = names.index("attr") + 1, names.index("color") + 1
    # The type name of id n is entry n - 1 of the pool: swap the two entries' offsets.
    a, c = type_pool + header + 4 * (attr - 1), type_pool + header + 4 * (color - 1)
    data[a:a + 4], data[c:c + 4] = data[c:c + 4], data[a:a + 4]
    at = package + package_header
    end = package + struct.unpack_from("<I", data, package + 4)[0]
    while at < end:
        kind, _, size = struct.unpack_from("<HHI", data, at)
        if kind in (0x0201, 0x0202) and data[at + 8] in (attr, color):
            data[at + 8] = color if data[at + 8] == attr else attr
        at += size
    return bytes(data), attr, color


with zipfile.ZipFile(apk_path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(apk_path, "w") as target:
    for info, content in entries:
        if info.filename == "resources.arsc":
            content, attr, color = patch(content)
        target.writestr(info, content)
with open(r_path, encoding="utf-8") as f:
    r = f.read()
r = r.replace("=0x7f%02x" % color, "=0x7f%02x" % attr)
with open(r_path, "w", encoding="utf-8") as f:
    f.write(r)
