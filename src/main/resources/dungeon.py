#!/usr/bin/env python3
"""Writes Dungeon.dat and Rooms.dat beside this script, in the layout that
DungeonCanvas.loadDungeon, loadLevel and readMonster read (big-endian, as
java.io.DataInputStream). Run:  python3 src/main/resources/dungeon.py

Six rooms of 8x6 tiles, 3 layers (a jump peaks in layer 2), tiles 100 units.
Room id = y * ROOMS_PER_ROW + x of its place in the dungeon grid.
Cell index = layer * 48 + y * 8 + x.

Legend, layer 0 (every non-wall tile has the floor command 4 first):
  #  wall tile: command 5/6/7/8 on the edge facing the room (all 3 layers),
     wall panel object 0/8/16/24 on layer 0
  D  door: command = its kind (0..3, 26, 27), pillar object 45..48 by side;
     layers 1 and 2 keep a plain wall there
  .  floor     @  start     H  ladder (11, object 41)   C  low ceiling (10)
  L  lava (13)              W  heal pool (14, fountain object 55)
  +  health potion (15)     1-5  treasures (16-20)      G S B  gold, silver,
  q  bolts (24)             a-i  scroll, trigger row 0-8  bronze key (21-23)
Layer 1 (only room 0 has one besides the walls):  =  platform (4 + 10),
  an item letter there is an item lying on the platform.
Item objects: 15..23 -> 49..54, 61..63; bolts 24 -> 64; scroll 25 -> 65.
"""
import os
import struct

ROOMS_PER_ROW = 6
START = (2, 2, 0)                       # tile x, tile y, layer in room 0
W, H, LAYERS, TILE = 8, 6, 3, 100
LOCK = {'gold': 0, 'silver': 1, 'bronze': 2, 'free': 3}

ROOMS = {   # id: (name, layer 0 rows, layer 1 rows or None)
    0: ("start hall", ["########",
                       "#H.dq..#",
                       "#.@....D",
                       "#......#",
                       "#a...CC#",
                       "###D####"],
                      ["########",
                       "#=1    #",
                       "#      #",
                       "#      #",
                       "#      #",
                       "########"]),
    1: ("bone hall", ["########",
                      "#c....G#",
                      "D......#",
                      "#......#",
                      "#g....2#",
                      "###D####"], None),
    7: ("fire pits", ["###D####",
                      "#3b....#",
                      "#W.....D",
                      "#.LL...#",
                      "#+..f.S#",
                      "########"], None),
    8: ("antechamber", ["########",
                        "#...4..#",
                        "D......D",
                        "#....e.#",
                        "#h.B...#",
                        "########"], None),
    9: ("armour hall", ["########",    # the cutscene puts the armour at 6,2
                        "#......#",
                        "D......#",
                        "#......#",
                        "#......#",
                        "########"], None),
    36: ("last hall", ["###D####",
                       "#......#",
                       "#....5.#",
                       "#......#",
                       "#..i...#",
                       "########"], None),
}

# Door rows in pairs: door 2k opens into door 2k+1 and back.
# (room, tile x, tile y, kind, lock); the player comes out in front of the
# other door of the pair, on the side its kind faces.
DOORS = [
    (0, 7, 2, 1, 'free'),    (1, 0, 2, 3, 'free'),
    (1, 3, 5, 2, 'gold'),    (7, 3, 0, 0, 'gold'),
    (7, 7, 2, 1, 'silver'),  (8, 0, 2, 3, 'silver'),
    (8, 7, 2, 26, 'free'),   (9, 0, 2, 27, 'free'),   # armour cutscene
    (0, 3, 5, 2, 'bronze'),  (36, 3, 0, 0, 'bronze'),
]

# Monsters per room, in order. Types: 3 skeleton, 0 ghost, 1 spare.
# zone = (maxX, minX, maxY, minY) in tiles, as updateMonsters passes the four
# bytes to clearOfPlayer; only used by a chaser (no path).
MONSTERS = {
    1: [dict(type=3, path=[(450, 150), (450, 450)], speed=4, health=100),
        dict(type=0, path=[(550, 350)], speed=3, health=120, zone=(7, 1, 5, 1))],
    7: [dict(type=1, path=[(550, 350)], speed=3, health=100, zone=(7, 4, 5, 1))],
}

WALL = {'x0': (5, 0), 'x1': (6, 16), 'y0': (7, 8), 'y1': (8, 24)}  # command, panel
DOOR_PILLAR = {0: 45, 1: 46, 26: 46, 2: 47, 3: 48, 27: 48}
ITEM_CMD = {'+': 15, '1': 16, '2': 17, '3': 18, '4': 19, '5': 20,
            'G': 21, 'S': 22, 'B': 23, 'q': 24}
ITEM_CMD.update({c: 25 for c in 'abcdefghi'})
ITEM_OBJ = {15: 49, 16: 50, 17: 51, 18: 52, 19: 53, 20: 54,
            21: 61, 22: 62, 23: 63, 24: 64, 25: 65}
TILE_OBJ = {'H': 41, 'W': 55}                                  # ladder, fountain
TILE_CMD = {'.': [4], '@': [4], 'H': [4, 11], 'C': [4, 10], 'L': [4, 13], 'W': [4, 14]}


def cell(x, y, layer):
    return layer * W * H + y * W + x


def build_room(rid, rows0, rows1):
    cmds, objs, items, triggers = {}, {}, [], []
    doors = {(d[1], d[2]): d[3] for d in DOORS if d[0] == rid}
    for layer in range(LAYERS):
        for y in range(H):
            for x in range(W):
                c = cell(x, y, layer)
                sides = [s for s, on in (('x0', x == 0), ('x1', x == W - 1),
                                         ('y0', y == 0), ('y1', y == H - 1)) if on]
                ch = rows0[y][x] if layer == 0 else (rows1[y][x] if layer == 1 and rows1 else ' ')
                if sides:                                 # outer ring
                    if ch == 'D':
                        cmds[c] = [doors[(x, y)]]
                        objs[c] = [DOOR_PILLAR[doors[(x, y)]]]
                    else:
                        cmds[c] = [WALL[s][0] for s in sides]
                        if layer == 0 and len(sides) == 1:
                            objs[c] = [WALL[sides[0]][1]]
                elif ch in TILE_CMD:
                    cmds[c] = list(TILE_CMD[ch])
                    if ch in TILE_OBJ:
                        objs[c] = [TILE_OBJ[ch]]
                elif ch == '=' or ch in ITEM_CMD:
                    kind = ITEM_CMD.get(ch)
                    cmds[c] = [4, 10] if layer == 1 else [4]
                    if kind:
                        cmds[c].append(kind)
                        objs[c] = [ITEM_OBJ[kind]]
                        items.append((rid, c))
                        if kind == 25:
                            triggers.append(('abcdefghi'.index(ch), rid, x, y, layer))
    objs.setdefault(cell(4, 3, 0), []).append(33)         # a light
    return cmds, objs, items, triggers


def room_record(rid, cmds, objs):
    out = struct.pack('>bbbbbii', W, H, LAYERS, TILE, TILE, len(cmds), len(objs))
    for table in (cmds, objs):
        for c in sorted(table):
            out += struct.pack('>ib', c, len(table[c])) + bytes(v & 0xFF for v in table[c])
    name = ROOMS[rid][0].encode('utf-8')
    out += struct.pack('>H', len(name)) + name
    mons = MONSTERS.get(rid)
    if not mons:
        return out + struct.pack('>i', -1)
    out += struct.pack('>i', len(mons))
    for m in mons:
        out += struct.pack('>b', len(m['path']))
        for px, py in m['path']:
            out += struct.pack('>ii', px, py)
        chaser = 'zone' in m
        # layer, patrol (a chaser also needs it to pick the player up again),
        # speed, health (x difficulty), path step, state 2 = pick next target
        out += struct.pack('>b?bii', 0, True, m['speed'], m['health'], 1)
        out += struct.pack('>bbbbb', 2, *m.get('zone', (0, 0, 0, 0)))
        out += struct.pack('>?b', not chaser, m['type'])
    return out


def coords(rid):
    return rid % ROOMS_PER_ROW, rid // ROOMS_PER_ROW


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    records, items, triggers = [], [], []
    for rid, (name, rows0, rows1) in ROOMS.items():
        cmds, objs, its, trs = build_room(rid, rows0, rows1)
        records.append((rid, room_record(rid, cmds, objs)))
        items += its
        triggers += trs
    triggers.sort()
    assert [t[0] for t in triggers] == list(range(len(triggers)))

    d = struct.pack('>bbbbb', ROOMS_PER_ROW, 0, 0, 0, len(ROOMS))   # 3 bytes unread
    d += struct.pack('>iib', START[0] * TILE, START[1] * TILE, START[2])
    d += struct.pack('>b', len(DOORS))
    for rid, x, y, kind, lock in DOORS:
        d += struct.pack('>7b', *coords(rid), x, y, 0, kind, LOCK[lock])
    d += struct.pack('>b', len(triggers))
    for _, rid, x, y, layer in triggers:
        d += struct.pack('>5b', *coords(rid), x, y, layer)
    d += struct.pack('>b', len(records))
    for rid, rec in records:
        d += struct.pack('>ib', len(rec), rid)
    d += struct.pack('>i', len(items))
    for rid, c in items:
        d += struct.pack('>bi', rid, c)
    chests = [(rid, i) for rid in MONSTERS for i in range(len(MONSTERS[rid]))]
    d += struct.pack('>i', len(chests))
    for rid, i in chests:
        d += struct.pack('>bb', rid, i)

    with open(os.path.join(here, 'Dungeon.dat'), 'wb') as f:
        f.write(d)
    with open(os.path.join(here, 'Rooms.dat'), 'wb') as f:
        f.write(b''.join(rec for _, rec in records))


if __name__ == '__main__':
    main()
