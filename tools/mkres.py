#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from the text sources in tools/res.

Run from anywhere: python3 tools/mkres.py

Files written (all loaded from the jar root):
  r1..r6    resource banks: int total length, int count, int offset[count], entry bytes.
            A resource id is (bank << 16) | entry. Unused entries are 0 bytes long.
  l<n>_0    string bank of language n, one writeUTF string per entry (language 0:
            tools/res/strings.txt, then tools/res/strings-career.txt, whose ids override;
            language 1: tools/res/strings-de.txt)
  l<n>_2.bin  the purchase menu rows: u8 count, then (s8 length, UTF-8 bytes) per row, then 0xFF
  p         config values (s8 id, writeUTF value)*; empty: every value comes from the JAD
  samsung.png  the purchase library's splash logo (shown with the JAD's Show-Logo: true)

Art is placeholder: plain PNGs, 34-byte MIDI files and sprites made of coloured rectangles and
lines. Sprite data is one entry per animation, big-endian shorts:
  F, then F frames of
  dur, w, h, cx, cy, K, K x {id, x, y, w, h}, M, M x {type, hi, lo, a, b, c, d}
  anchors x, y are relative to the pivot (cx, cy); shapes are relative to the frame box's
  top-left; type 1 is a line (a, b)-(c, d), type 2 a filled rectangle (a, b, c, d); the colour
  is (hi << 16) | lo.
"""

import os
import struct
import zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(ROOT, 'res')
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')

# Entries per bank: generously past the highest id the code loads (r1 58, r2 108, r3 62, r4 76,
# r5 61, r6 132).
BANK_SIZE = {1: 80, 2: 140, 3: 80, 4: 100, 5: 80, 6: 160}
STRING_COUNT = 182
# Per language n (files l<n>_0 and l<n>_2.bin): its string texts, then its purchase menu rows.
# Language 1 is offered only when the JAD's Platform is 7.
LANGUAGES = [
    (['strings.txt', 'strings-career.txt'], ['Buy full game', 'Payment info', 'Enter unlock code']),
    (['strings-de.txt'], ['Vollversion kaufen', 'Zahlungsinfo', 'Freischaltcode eingeben']),
]


# ---------------------------------------------------------------------------------------------
# PNG and MIDI

def png(w, h, fill, border=None):
    """A w x h RGB image of one colour, with an optional 1-pixel border colour."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            c = fill
            if border is not None and (x == 0 or y == 0 or x == w - 1 or y == h - 1):
                c = border
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        rows += row

    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)

    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows))
            + chunk(b'IEND', b''))


# The smallest Standard MIDI File: one track, one note.
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000C00903C4060803C4000FF2F00')


# ---------------------------------------------------------------------------------------------
# Sprites

def rect(colour, x, y, w, h):
    return (2, colour, x, y, w, h)


def line(colour, x0, y0, x1, y1):
    return (1, colour, x0, y0, x1, y1)


def frame(w, h, cx, cy, shapes=(), anchors=(), dur=100):
    """anchors: (id, x, y, w, h) relative to the pivot."""
    return (dur, w, h, cx, cy, list(anchors), list(shapes))


def sprite(*frames):
    s = [len(frames)]
    for dur, w, h, cx, cy, anchors, shapes in frames:
        s += [dur, w, h, cx, cy, len(anchors)]
        for a in anchors:
            s += list(a)
        s.append(len(shapes))
        for kind, colour, a, b, c, d in shapes:
            s += [kind, (colour >> 16) & 0xFFFF, colour & 0xFFFF, a, b, c, d]
    return struct.pack('>%dh' % len(s), *[v - 65536 if v > 32767 else v for v in s])


# Seven-segment glyphs: segments a (top), b, c (right), d (bottom), e, f (left), g (middle).
SEGMENTS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def glyph_rects(segs, colour, w=5, h=9, t=1):
    m = h // 2
    places = {'a': (0, 0, w, t), 'b': (w - t, 0, t, m + 1), 'c': (w - t, m, t, h - m),
              'd': (0, h - t, w, t), 'e': (0, m, t, h - m), 'f': (0, 0, t, m + 1),
              'g': (0, m, w, t)}
    return [rect(colour, *places[s]) for s in segs]


def digits(colour):
    """13 frames: 0-9, 10 blank, 11 '+', 12 '-'; pivot at the top-left, width = advance."""
    frames = [frame(6, 9, 0, 0, glyph_rects(s, colour)) for s in SEGMENTS]
    frames.append(frame(6, 9, 0, 0))
    frames.append(frame(6, 9, 0, 0, [rect(colour, 0, 4, 5, 1), rect(colour, 2, 2, 1, 5)]))
    frames.append(frame(6, 9, 0, 0, [rect(colour, 0, 4, 5, 1)]))
    return sprite(*frames)


def streak_glyphs():
    """11 frames of rectangles, 0-9 and 10 = 'x' symbol; drawn scaled with the caller's colour."""
    frames = [frame(6, 9, 0, 0, glyph_rects(s, 0xFFFFFF)) for s in SEGMENTS]
    frames.append(frame(6, 9, 0, 0, [rect(0xFFFFFF, 1, 3, 1, 1), rect(0xFFFFFF, 3, 3, 1, 1),
                                     rect(0xFFFFFF, 2, 4, 1, 1), rect(0xFFFFFF, 1, 5, 1, 1),
                                     rect(0xFFFFFF, 3, 5, 1, 1)]))
    return sprite(*frames)


def ball(colour):
    """11 frames, one per tilt step (frame 5 upright); pivot at the bottom centre; a line shows
    the direction of the jump."""
    frames = []
    for f in range(11):
        frames.append(frame(14, 14, 7, 14, [rect(colour, 1, 2, 12, 12),
                                            line(0xFFFFFF, 7, 8, 7 + (f - 5) * 2, -4)]))
    return sprite(*frames)


# Ball seat (anchor 0) per kind and variant (0 active left, 1 active right, 2 idle left,
# 3 idle right), taken from the jump start offsets in GameScreen.hitboxTable (in pixels).
SEATS = {0: [(1, -19), (-4, -19), (-1, -34), (0, -34)],
         1: [(0, -27), (-3, -27), (-1, -34), (-1, -34)],
         2: [(-4, -12), (4, -12), (-3, -9), (1, -9)],
         3: [(-1, -26), (-1, -26), (-1, -26), (-1, -26)]}
KIND_COLOURS = {0: (0xE07020, 0xA05018), 1: (0x3070E0, 0x2050A0), 2: (0x30A040, 0x207030),
                3: (0xC040C0, 0x803080)}


def segment(kind, variant):
    """A platform with the seat on its top edge; standing kinds have a post down to the pivot,
    kind 2 hangs from its rope, its pivot being the hanging end."""
    sx, sy = SEATS[kind][variant]
    colour = KIND_COLOURS[kind][0 if variant < 2 else 1]
    if kind == 2:
        h = -sy + 2
        shapes = [rect(colour, 0, 0, 36, 6)]
    else:
        h = -sy
        shapes = [rect(colour, 0, 0, 36, 6), rect(0x604020, 16, 6, 4, h - 6)]
    return sprite(frame(36, h, 18, -sy, shapes, [(0, sx, sy, 0, 0)]))


def small(colour, w=6, h=6, dur=100):
    return frame(w, h, w // 2, h // 2, [rect(colour, 0, 0, w, h)], dur=dur)


def one_shot(colour, w, h, dur=500):
    """Shown once, then an empty last frame, so it vanishes when finished."""
    return sprite(small(colour, w, h, dur), frame(w, h, w // 2, h // 2, dur=1))


def hills():
    """backdropSprites[0]: three ranges of three frames; the last frame of each range has anchor 0."""
    frames = []
    for r, colour in enumerate((0xC89060, 0xB07850, 0x986040)):
        for j in range(3):
            top = 40 - 10 * j
            anchors = [(0, 0, 0, 0, 0)] if j == 2 else []
            frames.append(frame(46, 69, 0, 0, [rect(colour, 0, top, 23, 69 - top),
                                               rect(colour, 23, top + 10, 23, 59 - top)], anchors))
    return sprite(*frames)


def sprites():
    """Sprite data by resource id."""
    s = {}
    layouts = {0: (65585, 65572, 131180, 196615), 1: (65559, 65586, 131157, 131179),
               2: (327722, 327722, 196659, 196659), 3: (196663, 196670, 131156, 131149)}
    for kind, ids in layouts.items():
        for variant, rid in enumerate(ids):
            s[rid] = segment(kind, variant)

    for rid, colour in zip((65594, 131077, 131078, 131079, 131080, 131081, 131082),
                           (0xE02020, 0x20C0E0, 0xE0E020, 0x20E060, 0xE060E0, 0xFFFFFF, 0x404040)):
        s[rid] = ball(colour)

    # Miss markers: frames 0 and 1 are lines for the first and second miss, drawn rotated.
    for rid in (131083, 131084, 131085):
        s[rid] = sprite(frame(16, 24, 8, 24, [line(0xFF3030, 5, 0, 5, 12)]),
                        frame(16, 24, 8, 24, [line(0xFF3030, 11, 0, 11, 12)]))

    # Landing rating: poor, good, perfect.
    s[131090] = one_shot(0x808080, 8, 4, 400)
    s[131096] = one_shot(0x20E020, 12, 4, 400)
    s[131105] = one_shot(0xFFE020, 16, 4, 400)

    s[131120] = hills()
    # Sky band edge: one rectangle across the pivot; anchors 1 and 0 are its left and right ends.
    s[131141] = sprite(frame(64, 46, 32, 23, [rect(0xFFFFFF, 0, 20, 64, 6)],
                             [(0, 32, -3, 0, 6), (1, -32, -3, 0, 6)]))
    s[131142] = sprite(frame(8, 2, 4, 1, [line(0xFFFFFF, 0, 1, 7, 1)]))
    s[131148] = sprite(frame(8, 2, 4, 1, [line(0xFFFFFF, 0, 1, 7, 1)]))

    # Heads of active kind 0 and 1 segments.
    for rid in (196616, 196622, 196623, 196629):
        s[rid] = sprite(frame(8, 8, 4, 8, [rect(0x302010, 0, 0, 8, 8)]))
    # Rope ends of kind 2: the top piece (anchors 1 and 2) and the bottom piece (anchors 2 and 3).
    for rid in (196630, 196633):
        s[rid] = sprite(frame(16, 4, 8, 0, [rect(0x302010, 0, 0, 16, 4)],
                              [(1, -6, 2, 0, 0), (2, 6, 2, 0, 0)]))
    s[196634] = sprite(frame(16, 4, 8, 14, [rect(0x302010, 0, 0, 16, 2)],
                             [(2, -6, -14, 0, 0), (3, 6, -14, 0, 0)]))
    # Flag over the first and the goal column; pivot at the bottom of the pole.
    s[196636] = sprite(frame(12, 16, 0, 16, [line(0x000000, 0, 0, 0, 15), rect(0xFF2020, 1, 0, 10, 6)]))

    s[196639] = digits(0xFFFFFF)
    s[393321] = digits(0xFFE020)
    s[196652] = streak_glyphs()
    # Trail under the ball while a streak lasts; shorter as the streak runs out.
    s[196653] = sprite(*[frame(4, 24, 2, 0, [line(0xFFE020, 2, 2, 2, 2 + 4 * (5 - f))]) for f in range(6)])
    # Perfect-landing burst.
    s[196654] = sprite(small(0xFFFFFF, 12, 12, 100), small(0xFFE020, 20, 20, 100),
                       frame(20, 20, 10, 10, dur=1))

    # Score bar: tip (two looping animations), background, fill, and the HUD frame whose anchors
    # place the bar (0), the level-45 score (1), the bonus icon (2) and the bonus count (3).
    s[262215] = sprite(frame(3, 10, 1, 0, [rect(0xFFFFFF, 0, 0, 3, 10)], dur=200),
                       frame(3, 10, 1, 0, [rect(0xFFE020, 0, 0, 3, 10)], dur=200))
    s[327706] = sprite(frame(3, 10, 1, 0, [rect(0xFFE020, 0, 0, 3, 10)], dur=200),
                       frame(3, 10, 1, 0, [rect(0xFFFFFF, 0, 0, 3, 10)], dur=200))
    s[262220] = sprite(frame(104, 10, 52, 0, [rect(0x402010, 0, 0, 104, 10), rect(0x806040, 2, 2, 100, 6)]))
    s[327685] = sprite(frame(104, 10, 52, 0, [rect(0xFFC020, 2, 2, 100, 6)]))
    s[327686] = sprite(frame(104, 10, 52, 0, [rect(0xFFFFFF, 2, 2, 100, 6)],
                             [(0, -50, 2, 100, 6), (1, -15, 2, 30, 9), (2, 61, 5, 10, 10),
                              (3, 68, 1, 18, 9)]))

    # Heart after an extra jump: five variants (by tilt), each shown once.
    for n, rid in enumerate((393346, 393347, 393333, 393342, 393345)):
        s[rid] = sprite(frame(8, 8, 4 + 2 * (n - 2), 20, [rect(0xFF4080, 0, 0, 8, 8)], dur=300),
                        frame(8, 8, 4 + 2 * (n - 2), 26, [rect(0xFF80A0, 0, 0, 8, 8)], dur=300))
    # Bonus icon (also the popup icon).
    s[393343] = sprite(frame(10, 10, 5, 5, [rect(0x2060FF, 0, 0, 10, 10), rect(0xFFFFFF, 4, 2, 2, 6),
                                            rect(0xFFFFFF, 2, 4, 6, 2)]))
    # "+1" rising over the ball after a bonus; shown once for a second.
    s[393348] = sprite(frame(12, 9, 6, 20, [rect(0x2060FF, 0, 4, 5, 1), rect(0x2060FF, 2, 2, 1, 5),
                                           rect(0x2060FF, 9, 0, 1, 9)], dur=1000))
    return s


# ---------------------------------------------------------------------------------------------
# Level data (GameScreen.loadLevel)

def levels():
    blocks = {}
    records = {}
    order = []
    cur = None
    for raw in open(os.path.join(RES, 'levels.txt')):
        w = raw.split('#')[0].split()
        if not w:
            continue
        if w[0] == 'block':
            i, width, rows = int(w[1]), int(w[2]), int(w[3])
            blocks[i] = bytes([width, rows]) + bytes(width * rows)
        elif w[0] == 'level':
            v = dict(zip(w[2::2], w[3::2]))
            cur = {'tilt': [int(t) for t in w[3:6]], 'pw': int(v['pw']), 'ph': int(v['ph']),
                   'par': int(v['par']), 'cols': [], 'events': []}
            records[int(w[1])] = cur
            order.append(int(w[1]))
        elif w[0] == 'cols':
            cur['cols'] += [[int(p) for p in c.split(':')] for c in w[1:]]
        elif w[0] == 'event':
            cur['events'].append([int(p) for p in w[1:]])

    count = max(order) + 1
    d = bytes([count]) + struct.pack('>I', 0)
    for i in range(count):
        d += blocks.get(i, b'\0\0')
        if i not in records:
            d += struct.pack('>H', 0)
            continue
        r = records[i]
        d += struct.pack('>H', 1) + b'\0' + bytes(r['tilt'])
        d += struct.pack('>HHH', r['pw'], r['ph'], r['par'])
        d += bytes([len(r['cols'])])
        for c in r['cols']:
            d += bytes(c)
        for slot in range(3):
            d += bytes([len(r['events'])])
            for typ, msg, column, p1, p2 in r['events']:
                d += bytes([typ, msg, 0, column, p1, p2])
    return d


# ---------------------------------------------------------------------------------------------
# Banks

def bank(entries):
    """entries: list of bytes; the header is total, count and absolute offsets."""
    pos = 8 + 4 * len(entries)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return struct.pack('>II', pos, len(entries)) + struct.pack('>%dI' % len(entries), *offsets) + b''.join(entries)


def write_utf(s):
    b = s.encode("utf-8")   # the same as modified UTF-8 for text without NUL or characters past U+FFFF
    return struct.pack('>H', len(b)) + b


def read_strings(name, table):
    path = os.path.join(RES, name)
    if not os.path.exists(path):
        return
    for raw in open(path, encoding='utf-8'):
        raw = raw.rstrip('\r\n')
        if not raw or raw.startswith('#'):
            continue
        key, _, text = raw.partition('\t')
        table[int(key)] = text


def main():
    res = {}
    res[65536] = levels()
    res[65537] = png(120, 40, 0xE8DC28, 0x35270B)    # title
    res[65538] = png(120, 80, 0x3E7DC4, 0xFFFFFF)    # splash 2
    res[65539] = png(120, 80, 0x265398, 0xFFFFFF)    # splash 1
    for rid in (65546, 65547, 65548, 65549):         # title, level, menu and pause music
        res[rid] = MIDI
    res[65553] = png(12, 12, 0xFFFFFF, 0x420E02)     # menu soft-key icon
    res[65555] = png(100, 30, 0xE8DC28, 0x35270B)    # About banner
    res[65557] = png(24, 24, 0xFFE020, 0x420E02)     # sound query picture
    res[131086] = png(23, 6, 0x40A030)               # ground edges, even and odd columns
    res[131088] = png(23, 6, 0x309028)
    for rid, colour in ((131114, 0x9CC8E8), (131116, 0xB8D8A0), (131118, 0xD8C8A8)):
        res[rid] = png(23, 23, colour)               # career backgrounds
    for n, rid in enumerate((393217, 393219, 327729, 327731, 327733, 327735, 327737, 327739, 327741)):
        shade = 0x806040 + 0x080808 * n
        res[rid] = png(23, 23, shade, shade - 0x202020)   # one-tile sheets, sections 0..8
    res[393228] = png(32, 32, 0x90C0D6, 0x80B0C6)    # menu background tile
    res.update(sprites())

    os.makedirs(OUT, exist_ok=True)
    for n, size in BANK_SIZE.items():
        entries = [b''] * size
        for rid, data in res.items():
            if rid >> 16 == n:
                entries[rid & 0xFFFF] = data
        with open(os.path.join(OUT, 'r%d' % n), 'wb') as f:
            f.write(bank(entries))

    for n, (sources, rows) in enumerate(LANGUAGES):
        strings = {}
        for name in sources:
            read_strings(name, strings)
        count = max(STRING_COUNT, max(strings) + 1)
        with open(os.path.join(OUT, 'l%d_0' % n), 'wb') as f:
            f.write(bank([write_utf(strings.get(i, '')) for i in range(count)]))
        rows = [r.encode('utf-8') for r in rows]
        with open(os.path.join(OUT, 'l%d_2.bin' % n), 'wb') as f:
            f.write(bytes([len(rows)]) + b''.join(bytes([len(r)]) + r for r in rows) + b'\xff')

    with open(os.path.join(OUT, 'p'), 'wb') as f:
        pass
    with open(os.path.join(OUT, 'samsung.png'), 'wb') as f:
        f.write(png(96, 32, 0xFFFFFF))


if __name__ == '__main__':
    main()
