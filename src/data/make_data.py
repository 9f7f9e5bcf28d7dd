#!/usr/bin/env python3
"""Writes every data file the game reads, as placeholder data: python3 make_data.py OUTDIR.

The build runs it with OUTDIR = target/classes, so the files sit at the jar root, where
GameCanvas.openResource("/2") etc. find them. Standard library only.

Packed archive (every file below; read by GameCanvas.openResource/seekResource/readResource):
  all numbers little-endian.
    u16 N (entry count), u16 1 (chunk count), u16 0 (first entry of chunk 0),
    (N + 1) x u32: absolute file offset of each entry, then the end offset,
    entry bodies: one ignored prefix byte (0), then the payload.
  Equal offsets (no prefix byte either) make an empty entry: readResource returns null.
  Only single-chunk archives are written, so no "path.1" chunk files exist.

Sprite payload (format defined at the top of Sprite.java; big-endian):
    int flags (0), u16 modules + (u8 w, u8 h, u16 x, u16 y) each,
    u16 placements + (u8 module, s8 x, s8 y, u8 flip) each,
    u16 frames + (u16 first placement, u8 count, s8 body l,t,r,b, s8 attack l,t,r,b) each,
    u16 anims + (u16 first record, u8 frame count) each,
    u16 records + (u8 frame, u8 delay, s8 x, s8 y, u8 flip) each,
    int sheet length = 0 (no art: every module is a blank, transparent image).
  Generic shape: frame i places module i % modules; anim a frame j shows frame j % frames,
  or the extra attack frame (last frame, with an attack box) in the sprite's attack anims.

Files:
  /1   3 entries: 0 = menu/UI sprite (200 frames, 16 anims of 2 frames), 1 = empty,
       2 = portrait/icon sprite (48 frames, anims 0-1 of 8 frames, anim 2 of 2).
  /2   45 sprite entries, ids 0..44 in the order of GameCanvas's sprite id list (ASSASSIN,
       ZHAOWU, ...); see SPRITES below for the shape each id gets.
  /15  background tile set 0 (LevelData.tileSetIds are all 0): entry 0 = cells (1 byte each,
       255 = empty), entry 1 = u16 cols, u16 rows, entry 2 = 2 flip bits per cell.
       12 x 16 cells, all empty.
  /16  the two string tables: entry 0 = table 0 (menus, help, credits, hints, story, map
       captions, bonus screen, intro, weapons), entry 1 = table 1 (dialog, from stages.py).
       Each: 6 zero bytes, s16 count (big-endian), then count Java readUTF strings.
  /17  stage tile sprites (LevelData.STAGE_SPRITES is {0, 1} for every stage): entry 0 =
       foreground tiles, 255 modules of 20 x 20 (tile id = module id); entry 1 = background
       sheet, module 0 of 240 x 240 (tiles are 20 x 20 regions of it).
  /18  entry 0 = 256 x s32 little-endian: round(256 * cos(2 pi i / 256)), read by cosine.
  /19  14 entries: MIDI files (format 0, one short phrase each), tracks 0..13.
  /s0, /s1, ... stage files (7 entries each), payloads from stages.stage_files().
"""
import math
import os
import struct
import sys

sys.dont_write_bytecode = True   # no __pycache__ in the source tree
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import stages  # noqa: E402  (the stage files and dialog table, written alongside)


# ---------------------------------------------------------------- packed archive

def archive(entries):
    """Packs payloads (bytes, or None for an empty entry) into a single-chunk archive."""
    n = len(entries)
    offset = 6 + 4 * (n + 1)
    offsets, body = [], b""
    for payload in entries:
        offsets.append(offset)
        if payload is not None:
            body += b"\0" + payload
            offset += 1 + len(payload)
    offsets.append(offset)
    return struct.pack("<HHH", n, 1, 0) + struct.pack("<%dI" % (n + 1), *offsets) + body


# ---------------------------------------------------------------- sprites

def sprite(frames=100, anims=64, length=4, lengths=None, modules=4, size=(16, 16), origin=None,
           body=None, attack=None, attack_anims=(), delay=2):
    """One blank sprite.

    frames, modules: how many; frame i places module i % modules at origin (default: centred
    on x, standing on y 0). size: every module's width and height. body: body box (default:
    the module's box, clipped to signed bytes). attack: attack box of every frame when
    attack_anims is "all"; otherwise only an extra last frame has it, and the anims in
    attack_anims show only that frame. anims: how many; each has length frames (lengths:
    {anim: count} overrides), each shown delay ticks.
    """
    w, h = size
    ox, oy = origin if origin is not None else (-(w // 2), -h)
    body = body or tuple(max(-128, min(127, v)) for v in (ox, oy, ox + w, oy + h))
    plain_attack = attack if attack_anims == "all" else (0, 0, 0, 0)
    rects = [body + plain_attack] * frames
    extra = attack is not None and attack_anims != "all"
    if extra:
        rects.append(body + attack)
    out = struct.pack(">iH", 0, modules)
    out += b"".join(struct.pack(">BBhh", w, h, 0, 0) for _ in range(modules))
    out += struct.pack(">H", len(rects))
    out += b"".join(struct.pack(">BbbB", i % modules, ox, oy, 0) for i in range(len(rects)))
    out += struct.pack(">H", len(rects))
    out += b"".join(struct.pack(">HB8b", i, 1, *r) for i, r in enumerate(rects))
    records, first = [], 0
    out += struct.pack(">H", anims)
    for a in range(anims):
        count = (lengths or {}).get(a, length)
        out += struct.pack(">HB", first, count)
        first += count
        for j in range(count):
            frame = frames if extra and a in attack_anims else j % frames
            records.append(struct.pack(">BBbbB", frame, delay, 0, 0, 0))
    out += struct.pack(">H", len(records)) + b"".join(records)
    return out + struct.pack(">i", 0)


# Heroes 0 (ASSASSIN), 1 (ZHAOWU) and 39 (EFFECT_BURST2, drawn under hero 0 with the same anim
# and frame) share one shape: states 0..63, a 20 x 46 body standing on y 0, and an attack box in
# front in the attack states 3-8 and 17-20 (CombatTables). Specials 6-8 run 24 frames, since
# Actor acts on frames 6, 7, 8, 13, 22 and 23 of them.
HERO = dict(size=(24, 48), body=(-10, -46, 10, 0), attack=(0, -40, 40, -8),
            attack_anims={3, 4, 5, 6, 7, 8, 17, 18, 19, 20}, lengths={6: 24, 7: 24, 8: 24})
# Enemies, NPCs and props: a 24 x 40 body and an attack box in every frame (Actor only tests
# it in attack states).
ACTOR = dict(size=(24, 40), attack=(0, -32, 32, -8), attack_anims="all")

# /2 entries by id (names from GameCanvas's id list); unlisted ids are ACTOR-shaped.
SPRITES = {
    0: HERO, 1: HERO, 39: HERO,
    3: ACTOR,                                        # ITEM: the chest (type 14), hit by its attack box
    5: dict(),                                       # EFFECT: hit sparks, anims 0-3
    6: dict(lengths={38: 16, 46: 16}),               # HINT: help icons 0-9, special overlay 38/46
    7: dict(modules=1),                              # INTERFACE: HUD frames 0-41
    8: dict(anims=21, delay=3),                      # face: intro cutscene anims 6-20, finishing
    9: dict(), 10: dict(), 13: dict(), 14: dict(), 15: dict(),  # FONT_LEVEL, EXIT, effects, RAIN
    12: dict(anims=35, modules=1, size=(100, 60), origin=(0, 0), body=(10, 10, 30, 30)),  # MAP
    17: dict(),                                      # gamedo
    19: dict(frames=128, modules=1, size=(5, 7), origin=(0, 0)),  # NUM_0: digits 84-93, '/' 40
    22: dict(lengths={0: 6}),                        # EFFECT_LEVEUP: anim 0, >= 2 frames
    26: dict(modules=10, size=(240, 120), origin=(0, 0)),  # CUTSCENE: story pictures = modules
    27: dict(),                                      # BONUS: pickups, anims 0-3
    28: dict(modules=2), 29: dict(modules=2),        # firefly + its alpha mask (same modules)
    30: dict(modules=1, size=(240, 31), origin=(0, 0)),  # open_top + alpha (same modules)
    31: dict(modules=1, size=(240, 31), origin=(0, 0)),
    34: dict(anims=4, modules=1, size=(8, 8), origin=(0, 0)),  # SPLASH: title anims 0-2
    35: dict(), 38: dict(),                          # EFFECT_1, EFFECT_BURST
    36: dict(anims=4, lengths={2: 20}, modules=1, size=(8, 8), origin=(0, 0)),  # GPLUS intro
    42: dict(), 43: dict(modules=1, size=(8, 8), origin=(0, 0)),  # 44; 45: soft keys 2, 3
}


def sprite_files():
    ui = sprite(frames=200, anims=16, length=2, modules=1, size=(8, 8), origin=(0, 0))
    icons = sprite(frames=48, anims=3, length=8, lengths={2: 2}, modules=1, size=(8, 8),
                   origin=(0, 0))
    fg_tiles = sprite(frames=1, anims=1, length=1, modules=255, size=(20, 20), origin=(0, 0))
    bg_sheet = sprite(frames=1, anims=1, length=1, modules=1, size=(240, 240), origin=(0, 0))
    return {
        "1": [ui, None, icons],
        "2": [sprite(**SPRITES.get(i, ACTOR)) for i in range(45)],
        "17": [fg_tiles, bg_sheet],
    }


# ---------------------------------------------------------------- maps, table, music

def background_maps():
    cols, rows = 12, 16
    return [b"\xff" * (cols * rows), struct.pack("<HH", cols, rows), bytes((cols * rows + 3) // 4)]


def cosine_table():
    return struct.pack("<256i", *[round(256 * math.cos(2 * math.pi * i / 256)) for i in range(256)])


def midi(track):
    """A format-0 MIDI file: four quarter notes at 120 bpm, rooted a semitone higher per track."""
    root = 48 + track
    events = b"\x00\xc0" + bytes([track * 5 % 128])        # program change
    for note in (root, root + 4, root + 7, root + 12):
        events += b"\x00\x90" + bytes([note, 80]) + b"\x60\x80" + bytes([note, 0])
    events += b"\x00\xff\x2f\x00"                         # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


# ---------------------------------------------------------------- string tables

def java_utf(s):
    """Java's modified UTF-8 (DataInput.readUTF): each UTF-16 unit alone, NUL as 2 bytes."""
    raw = s.encode("utf-16-le")
    units = struct.unpack("<%dH" % (len(raw) // 2), raw)
    data = b""
    for c in units:
        if 0 < c < 0x80:
            data += bytes([c])
        elif c < 0x800:
            data += bytes([0xc0 | c >> 6, 0x80 | c & 0x3f])
        else:
            data += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f])
    return struct.pack(">H", len(data)) + data


def string_table(strings):
    return bytes(6) + struct.pack(">h", len(strings)) + b"".join(java_utf(s) for s in strings)


# Table 0, by index. Rules from the readers: 76-80 start with a dialog-box kind digit; no '|'
# (icon escape) in help text; no '^' (marker pairs); 131 keeps "X.X.X" (replaced by the version).
TEXTS = {
    3: "HELP",
    26: "Return to the main menu? Unsaved progress is lost.",
    34: "Quit the game?",
    66: "Full health!",
    67: "Invincible!",
    69: "Gold +",
    70: "Health +",
    71: "Rage +",
    76: "0Villager: The road ahead is dangerous.",
    77: "0Villager: Bandits came from the hills.",
    78: "0Villager: Rest here, traveller.",
    79: "0Villager: Thank you for saving us!",
    80: "0Villager: Beware of the soldiers.",
    92: "Help page 1: move with LEFT/RIGHT or 4/6.",
    93: "Jump with UP or 2.",
    94: "Help page 2: attack with 5 or FIRE.",
    95: "Press it again to chain a combo.",
    96: "Help page 3: hold DOWN/8 to crouch.",
    97: "Attack while jumping for air moves.",
    98: "Help page 4: special move with 0.",
    99: "Specials use up the rage gauge.",
    102: "Help page 5: skills on 1, 3, 7, 9.",
    103: "Skills get stronger as you level up.",
    104: "Help page 7:",
    105: "Pause with the left soft key.",
    106: "Buy armour and weapons in the shop.",
    107: "The game saves after each stage.",
    108: "Good luck!",
    109: "Help page 6: defeat enemies for gold",
    110: "and experience to level up.",
    129: "CREDITS",
    130: "A side-scrolling action game",
    131: "Version X.X.X",
    132: "",
    133: "Programming",
    134: "The game team",
    135: "",
    136: "Art",
    137: "Placeholder art",
    138: "",
    139: "Music",
    140: "Placeholder tunes",
    141: "",
    142: "Text",
    143: "Placeholder text",
    144: "",
    145: "Testing",
    146: "Everyone who played",
    147: "",
    148: "Thank you for playing!",
    159: "Hint: press 5 to attack.",
    160: "Hint: press UP to jump.",
    161: "Hint: walk right to find the exit.",
    162: "Hint: chain attacks into combos.",
    163: "Hint: a full rage gauge allows a special.",
    164: "Hint: pick up gold from fallen enemies.",
    165: "Hint: better armour in the shop.",
    166: "Hint: the pause menu shows your status.",
    167: "Achievement unlocked!",
    172: "Start a new game?",
    237: "Bonus: ",
    238: " bought, ",
    239: " left to buy.",
    240: "Bonus screen: spend your gold on extra rewards. Scroll text.",
    248: "Press 5 to buy",
    249: "Bought!",
    250: "Not enough gold",
    253: "Bonus items bought: ",
    254: " - press 5 to continue",
    267: "Intro 1",
    268: "The kingdom is at war.",
    269: "Intro 2",
    270: "Villages burn in the north.",
    271: "Intro 3",
    272: "A lone hero takes up the sword.",
    273: "Intro 4",
    274: "Another fights with a chain.",
    275: "Intro 5",
    276: "Their paths will cross.",
    277: "Intro 6",
    278: "The journey begins.",
    279: "Intro 7",
    280: "Press 5 to start.",
    281: "Bronze sword: basic blade.",
    282: "Iron sword: stronger cuts.",
    283: "Steel sword: fast and sharp.",
    284: "Legend sword: the best blade.",
    285: "Attack +0",
    286: "Attack +5",
    287: "Attack +10",
    288: "Attack +20",
}
STORY = ["Prologue: the hero leaves home.", "The heroes meet at last.", "Epilogue: peace returns."]


def table0():
    table = ["Text %d (unused)" % i for i in range(300)]
    for k in range(10):
        table[173 + k] = STORY[k] if k < len(STORY) else "Story page %d" % (k + 1)
    for s in range(35):
        table[197 + s] = "Map of stage %d" % s
    for i, text in TEXTS.items():
        table[i] = text
    return table


# ---------------------------------------------------------------- main

def main(outdir):
    files = sprite_files()
    files["15"] = background_maps()
    files["16"] = [string_table(table0()), string_table(stages.dialog_table())]
    files["18"] = [cosine_table()]
    files["19"] = [midi(t) for t in range(14)]
    for path, entries in stages.stage_files().items():
        files[path.lstrip("/")] = entries
    os.makedirs(outdir, exist_ok=True)
    for name, entries in files.items():
        with open(os.path.join(outdir, name), "wb") as f:
            f.write(archive(entries))


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: make_data.py OUTDIR")
    main(sys.argv[1])
