# Build step, not app code: Debian's aapt (version 1) always gives type id 1 to attr, while R.java,
# which stays as it is, numbers the types color 1, drawable 2, mipmap 3, style 4, xml 5. This renumbers
# the types in a packaged APK to R.java's ids and rewrites every reference to them.
import re, struct, sys, zipfile

WANT = ['color', 'drawable', 'mipmap', 'style', 'xml']


def type_names(buf, package):
    at = package + struct.unpack_from('<I', buf, package + 268)[0]
    _, header, _, count, _, flags, start, _ = struct.unpack_from('<HHIIIIII', buf, at)
    names = []
    for index in range(count):
        o = at + start + struct.unpack_from('<I', buf, at + header + 4 * index)[0]
        if flags & 0x100:  # UTF-8: character count, byte count, then the bytes
            o += 2 if buf[o] & 0x80 else 1
            n = buf[o]; o += 1
            names.append(bytes(buf[o:o + n]).decode())
        else:
            n = struct.unpack_from('<H', buf, o)[0]
            names.append(bytes(buf[o + 2:o + 2 + 2 * n]).decode('utf-16-le'))
    return names, at + header


def renumber(table):
    buf = bytearray(table)
    package = 12 + struct.unpack_from('<I', buf, 16)[0]
    names, offsets = type_names(buf, package)
    order = [n for n in WANT if n in names] + [n for n in names if n not in WANT]
    new_id = {names.index(n) + 1: order.index(n) + 1 for n in names}
    old = [struct.unpack_from('<I', buf, offsets + 4 * i)[0] for i in range(len(names))]
    for i, n in enumerate(order):
        struct.pack_into('<I', buf, offsets + 4 * i, old[names.index(n)])
    keys = package + struct.unpack_from('<I', buf, package + 276)[0]
    at = keys + struct.unpack_from('<I', buf, keys + 4)[0]
    while at < len(buf):
        kind, _, size = struct.unpack_from('<HHI', buf, at)
        if kind in (0x0201, 0x0202):  # type and type spec chunks carry the type id
            buf[at + 8] = new_id[buf[at + 8]]
        at += size
    return references(bytes(buf), new_id), new_id


def references(data, new_id):
    # A Res_value that refers into this package: size 8, res0 0, reference or attribute, entry, type, 0x7f.
    return re.sub(rb'(\x08\x00\x00[\x01\x02].{2})(.)\x7f',
                  lambda m: m.group(1) + bytes([new_id.get(m.group(2)[0], m.group(2)[0])]) + b'\x7f',
                  data, flags=re.S)


def main(path):
    with zipfile.ZipFile(path) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    table, new_id = renumber(next(data for info, data in entries if info.filename == 'resources.arsc'))
    with zipfile.ZipFile(path, 'w') as target:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = table
            elif info.filename.endswith('.xml'):
                data = references(data, new_id)
            target.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
