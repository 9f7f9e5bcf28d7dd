"""Stage files and the dialog table (string table 1) for the game.

make_data.py calls two functions:
  stage_files()  -> {"/s0": [e0, ..., e6], ...}  the 7 archive entries of each stage file
  dialog_table() -> [str, ...]                   string table 1, entry 1 of /16

Stage chain (LevelData.stageLinks): 10 prologue -> 11 tutorial -> 0 -> 1 -> 2 -> 9 -> 33 ending.
Every stage outside the chain uses /s0.

Layout of one stage file (readers: GameCanvas loadStep steps 3 and 8, loadLevel, Actor(short[])):
  entry 0  objects: per object one byte 16, then 16 little-endian s16 fields f0..f15
  entry 1  collision map: one byte per cell, row-major, W x H
  entry 2  <HH W, H   (size of entry 1)
  entry 3  foreground map: one byte per cell, a module of /17 entry 0, 255 = empty
  entry 4  <HH W, H   (the size the game keeps: mapTileCols, mapTileRows)
  entry 5  foreground flip bits, 2 bits per cell, 4 cells per byte (all 0 here)
  entry 6  script block (see script_block() below); b"\\x00" when the stage has none

Object fields: f0 type, f1 id, f2 x, f3 y (feet, pixels), f4 kind/level, f5 start state,
f6 flags (bit 0 faces left; 0x10 keeps an actor shown and updated near the camera; an enemy with
f6 0 or 1 is hidden until a lock-in zone takes it in), f7..f10 box (x + f7, y + f8, width f9,
height f10) for zones, activators and triggers, f11..f15 links that depend on the type.
"""
import struct

# ----------------------------------------------------------------------------- maps

H = 16            # map height in 20-pixel cells: one 320-pixel screen (never 18)
SKY = 7           # rows 0..6 are the backdrop: collision 20, nobody walks there
TOP = SKY * 20    # y 140: the top of the walkable street, used by every box below
BAND = H * 20 - TOP   # 180: height of the walkable street

# Collision codes: 0 free street; 20 wall (blocks walking sideways, pushes a body back down).
FREE, WALL = 0, 20
# Foreground tiles = modules of /17 entry 0 (the other helper makes 255 blank 20 x 20 modules).
ROAD, ROAD2, HOUSE, ROOF, STONE, GATE = 0, 1, 2, 3, 4, 5


def build_map(width, walls=(), gates=()):
    """Returns the five map entries (1..5) of a street `width` cells long.

    Rows 0..6 are houses with a roof row (wall code 20); rows 7..15 are the street (code 0; column 0 is a wall).
    `walls` are cell columns that are stone walls from top to bottom (code 20): nobody gets past,
    only a door does. `gates` are columns drawn as a gate in the houses, for a door or exit.
    """
    coll = bytearray()
    fg = bytearray()
    for row in range(H):
        for col in range(width):
            if col in walls:
                coll.append(WALL)
                fg.append(STONE)
            elif row < SKY:
                coll.append(WALL)
                if col in gates and row >= SKY - 3:
                    fg.append(GATE)
                else:
                    fg.append(ROOF if row == SKY - 1 else HOUSE)
            else:
                # Column 0 is a wall: Actor's side probe divides x by 20, which rounds -19..-1 to
                # column 0, so without it the hero walks up to 20 pixels off the left edge.
                coll.append(WALL if col == 0 else FREE)
                fg.append(ROAD if (row + col) % 2 else ROAD2)
    size = struct.pack("<HH", width, H)
    flips = bytes((width * H + 3) // 4)
    return [bytes(coll), size, bytes(fg), size, flips]


# ----------------------------------------------------------------------------- objects

def record(f0, f1, x, y, f4=0, f5=0, f6=0, box=(0, 0, 0, 0), f11=0, f12=0, f13=0, f14=0, f15=0):
    """One object record: 16 fields (loadLevel reuses its buffer, so always write all 16)."""
    fields = [f0, f1, x, y, f4, f5, f6] + list(box) + [f11, f12, f13, f14, f15]
    return bytes([16]) + struct.pack("<16h", *fields)


STREET_BOX = (0, 0, 40, BAND)   # a 40-pixel wide box over the whole street, for y = TOP


def hero(x=60, y=270):
    """Type 0: where the hero starts (sprite 0/39 or 1, by LevelData.stageHeroes and stage 9)."""
    return record(0, 1, x, y)


def exit_box(id_, x):
    """Type 6 state 2, kind 0: walking into it ends the stage (end dialog, then victory)."""
    return record(6, id_, x, TOP, 0, 2, 0, STREET_BOX, 0, -1, -1, 0, 0)


def item_trigger(id_, x, line, kind=0):
    """Type 6 state 1: shows dialog line `line` as a scrolling message (an item found)."""
    return record(6, id_, x, TOP, kind, 1, 0, STREET_BOX, line, -1, -1, 0, 0)


def dialog_trigger(id_, x, first, last, script=-1):
    """Type 6 state 21, kind 0: shows dialog lines first..last, then starts `script`."""
    return record(6, id_, x, TOP, 0, 21, 0, STREET_BOX, 0, script, -1, first, last)


def script_trigger(id_, x, script):
    """Type 6 state 3, kind 0: starts script `script` of this stage file."""
    return record(6, id_, x, TOP, 0, 3, 0, STREET_BOX, 0, script, -1, 0, 0)


def vibrate_trigger(id_, x, ms, kind=0):
    """Type 6 state 12: vibrates the phone for `ms` milliseconds."""
    return record(6, id_, x, TOP, kind, 12, 0, STREET_BOX, ms, -1, -1, 0, 0)


def wall_trigger(id_, x, wall_id, kind=0):
    """Type 6 state 25: removes wall marker `wall_id` (a type 2 scroll limit)."""
    return record(6, id_, x, TOP, kind, 25, 0, STREET_BOX, 0, wall_id, -1, 0, 0)


def sprite_trigger(id_, x, sprite_id, target_id):
    """Type 6 state 31: loads /2 sprite `sprite_id` and gives it to actor `target_id`."""
    return record(6, id_, x, TOP, 0, 31, 0, STREET_BOX, sprite_id, target_id, -1, 0, 0)


def wave_trigger(id_, x):
    """Type 6 state 6: keeps sending waves of 6 enemies from the screen edges (stage 9 only:
    the wave copies stage 9's enemies, GameCanvas.enemyData)."""
    return record(6, id_, x, TOP, 0, 6, 0, STREET_BOX, 0, -1, -1, 0, 0)


def door(id_, x, area, other_id, direction):
    """Type 6 state 28: walking through it (direction 1 right, 2 left) moves the hero beyond
    door `other_id` and marks `area` visited on the area map (sprite 12, frames 0..2)."""
    return record(6, id_, x, TOP, 0, 28, direction, STREET_BOX, area, other_id, -1, 0, 0)


def activator(id_, x, links, state=0, kind=0):
    """Type 3: when the hero is in its box (state 0 on contact, 1 with FIRE/5, 2 when no zone is
    locked) it activates up to 3 actors by id: hostages take their next state, type 6 triggers
    of kind 1 and type 2 zones of kind 1 are armed. Kind 0 works once."""
    a, b, c = (list(links) + [-1, -1, -1])[:3]
    return record(3, id_, x, TOP, kind, state, 0, STREET_BOX, 0, a, b, c, 0)


def lock_zone(id_, x, left, right, kind=0):
    """Type 2, behaviour 1 (f13): a lock-in fight. Kind 0 locks when the hero enters the
    40-pixel strip at x; kind 1 when an activator arms it. It then shows every enemy whose body
    is inside left..right, walls both sides with tile code 20 (two columns each side, at
    left/20 and right/20), holds the camera there and opens again when they are all dead."""
    box = (left - x, 0, right - left, BAND)
    return record(2, id_, x, TOP, kind, 0, 0, box, 40, BAND, 1, 0, 0)


def scroll_wall(id_, x, side):
    """Type 2, behaviour 10 (left) or 11 (right): the camera does not scroll past it."""
    return record(2, id_, x, TOP, 0, 0, 0, (0, 0, 20, BAND), 0, 0, side, 0, 0)


def enemy(type_, id_, x, y, hidden=False, left=True, drop=30, hp=60, strength=8, exp=5):
    """An enemy (types 12, 20-23, 35 take hp/strength/exp from GameTables by hero level).
    f4 = 0 (level; also the key/door slot of types 20-23, which must stay 0..1), f8 = chance in
    % of an HP pickup when it dies (gold comes at 5-10 %)."""
    flags = (1 if left else 0) | (0 if hidden else 0x10)
    return record(type_, id_, x, y, 0, 0, flags, (0, drop, 0, exp), hp, strength, 0, 0, 0)


def hostage(id_, x, y=260, state=0):
    """Type 1 (sprite 11): state 0 tied up; activated -> 1 (untying) -> 2; then FIRE/5/LSK frees
    him: a random line 76-80 of table 0, full HP, and one more for a rescue objective."""
    return record(1, id_, x, y, 0, state, 0x10)


def chest(id_, x, y=280):
    """Type 14: blocks the hero; four hits open it (states 0-3, 4 = opening)."""
    return record(14, id_, x, y, 0, 0, 0x10)


def npc(id_, x, y=270, state=0, left=True):
    """Type 37 (sprite 21, NPC): a bystander scripts can move; it has no behaviour of its own."""
    return record(37, id_, x, y, 0, state, (1 if left else 0) | 0x10)


def objective(id_, state, count=0, seconds=0, targets=(-1, -1, -1)):
    """Type 9: arms the stage objective when loaded (GameCanvas.setTarget). State 2: kill the
    actors `targets` (ids); 3: reach `count` rescues; 4: survive until the time runs out.
    `seconds` > 0 adds a time limit (running out loses, except in state 4, where it wins)."""
    return record(9, id_, 20, 200, 0, state, 0, (0, 0, 0, 0), count, seconds, *targets)


# ----------------------------------------------------------------------------- scripts

def op_move(opcode, x, y):
    """11 camera to (x, y), 12 camera centred on (x, y), 21 actor to (x, y): eased until the
    keyframe's tick (a spawned actor is placed there by its keyframe at tick 0)."""
    return struct.pack("<Bhh", opcode, x, y)


def op_state(state):
    """22: the actor takes this state (animation)."""
    return struct.pack("<BB", 22, state)


def op_text(first, last):
    """31: dialog lines first..last of table 1 (kind 2 box; kind 9 on stage 33). 999 shows
    line `last` as a message, 998 queues script `last` for when this script ends.
    Only acts on its exact tick, so it must be the last op of its keyframe."""
    return struct.pack("<Bhh", 31, first, last)


def op_shake(frames):
    """104: shakes the screen for `frames` frames."""
    return struct.pack("<Bh", 104, frames)


def keyframe(tick, *ops):
    return struct.pack("<hb", tick, len(ops)) + b"".join(ops)


def camera(*keyframes):
    """A track of type 1: the camera (and script-wide ops such as text)."""
    return struct.pack("<BBH", 1, 0, len(keyframes)) + b"".join(keyframes)


def actor_track(actor_id, *keyframes):
    """A track of type 2: an actor of the stage, by id."""
    return struct.pack("<BBHH", 2, 0, actor_id, len(keyframes)) + b"".join(keyframes)


def spawn_track(sprite_id, *keyframes):
    """A track of type 3: a figure made from /2 sprite `sprite_id` (loaded by the stage) for the
    length of the track; its first keyframe (tick 0) places it."""
    return struct.pack("<BBHH", 3, 0, sprite_id, len(keyframes)) + b"".join(keyframes)


def script_block(*scripts):
    """Entry 6: count, then per script u16 id, track count, 2 unused bytes, tracks.
    Keyframe ticks must rise strictly within a track: one keyframe is taken per tick."""
    out = bytes([len(scripts)])
    for number, tracks in enumerate(scripts):
        out += struct.pack("<HbH", number, len(tracks), 0) + b"".join(tracks)
    return out


def lesson(line):
    """A tutorial lesson: a dialog line at tick 1, and a closing keyframe after it."""
    return [camera(keyframe(1, op_text(line, line)), keyframe(2))]


NO_SCRIPTS = b"\x00"

# ----------------------------------------------------------------------------- stages


def stage0():
    """Stage 0 (hero 0, 960 px): the town gate. Item, dialog + script, a lock-in fight with two
    hidden soldiers and its walls, HP/gold drops, a chest, the exit."""
    objects = [
        hero(),
        item_trigger(10, 160, 20),                        # "found a herb" message
        dialog_trigger(11, 260, 21, 22, script=0),        # guard talk, then script 0
        lock_zone(12, 480, 380, 660),                     # fight at the gate (walls x 360-400, 660-700)
        enemy(20, 13, 560, 250, hidden=True, drop=100),   # always drops an HP pickup
        enemy(21, 14, 620, 290, hidden=True, drop=50),
        chest(15, 760),
        exit_box(2, 900),
    ]
    scripts = script_block(
        # 0: the camera looks at the gate, a message says what to do, the camera comes back
        [camera(keyframe(0), keyframe(20, op_move(11, 400, 0)),
                keyframe(21, op_text(999, 23)), keyframe(40),
                keyframe(55, op_move(11, 180, 0)))],
    )
    return build_map(48, gates=(45, 46)), objects, scripts


def stage1():
    """Stage 1 (hero 1, 1200 px): two areas split by a stone wall (columns 28-29), joined by a
    door. Area 1: an activator (FIRE) that arms an item message and a vibration, a free enemy.
    Area 2: a script, a camera wall removed by a trigger, a hostage freed through an activator
    (the objective: 1 rescue within 150 s), the exit."""
    objects = [
        hero(),
        objective(40, 3, count=1, seconds=150),
        item_trigger(10, 240, 30, kind=1),                # armed by activator 12
        vibrate_trigger(11, 240, 300, kind=1),            # armed by activator 12
        activator(12, 200, (10, 11), state=1),            # a notice board: press FIRE/5
        enemy(22, 13, 420, 270),
        door(20, 520, 2, 21, 1),                          # area 1 -> area 2, walking right
        door(21, 600, 1, 20, 2),                          # area 2 -> area 1, walking left
        script_trigger(22, 720, 0),                       # a villager runs in (script 0)
        enemy(23, 23, 820, 260, drop=100),
        wall_trigger(24, 900, 25),                        # opens the camera wall 25
        scroll_wall(25, 1000, 11),
        activator(26, 1020, (27,)),                       # unties hostage 27
        hostage(27, 1080),
        exit_box(2, 1140),
    ]
    scripts = script_block(
        # 0: a villager (sprite 11) runs toward the hero and speaks; the screen shakes
        [spawn_track(11, keyframe(0, op_move(21, 860, 250)),
                     keyframe(25, op_move(21, 780, 250)),
                     keyframe(26, op_text(31, 32)),
                     keyframe(27)),
         camera(keyframe(0, op_shake(8)))],
    )
    return build_map(60, walls=(28, 29), gates=(26, 31)), objects, scripts


def stage2():
    """Stage 2 (hero 0, 960 px): the boss. A sprite trigger, a type-12 enemy in a lock-in zone, a dialog +
    script, an activator that locks a zone of kind 1 with the boss and a soldier inside; the
    objective is to kill both (240 s). Vibration at the exit road, the exit."""
    objects = [
        hero(),
        objective(40, 2, seconds=240, targets=(30, 31, -1)),
        sprite_trigger(10, 90, 25, 11),                   # (re)loads sprite 25 for actor 11
        lock_zone(16, 300, 260, 500),                     # a charge stops at the zone's edges
        enemy(12, 11, 380, 270, hidden=True),
        dialog_trigger(12, 460, 41, 42, script=0),
        activator(13, 600, (14,), state=2),               # arms zone 14
        lock_zone(14, 560, 540, 820, kind=1),
        enemy(35, 30, 720, 260, hidden=True, drop=100),   # the boss
        enemy(20, 31, 780, 290, hidden=True, drop=60),
        vibrate_trigger(15, 860, 200),
        exit_box(2, 900),
    ]
    scripts = script_block(
        # 0: the camera centres on the boss, the screen shakes, a message; then back
        [camera(keyframe(0), keyframe(15, op_move(12, 720, 160)),
                keyframe(16, op_shake(10)), keyframe(17, op_text(999, 43)),
                keyframe(35), keyframe(50, op_move(11, 380, 0)))],
    )
    return build_map(48, gates=(45, 46)), objects, scripts


def stage9():
    """Stage 9 (the other hero, 800 px): waves. One soldier sets what the waves are made of;
    the wave trigger sends 6 at a time; surviving 45 s wins (objective state 4), or the exit."""
    objects = [
        hero(),
        objective(40, 4, seconds=45),
        enemy(21, 10, 500, 270, drop=100),
        wave_trigger(11, 300),
        exit_box(2, 740),
    ]
    return build_map(40, gates=(37, 38)), objects, NO_SCRIPTS


def stage10():
    """Stage 10 (prologue, 480 px): script 0 (LevelData.stageScripts[10]) plays by itself; 5 or
    FIRE skips it. A townsman walks up, two dialog lines, a message, the camera comes back; when
    the script ends at tick 110, the play screen moves on to stage 11."""
    objects = [
        hero(),
        npc(5, 420),
    ]
    scripts = script_block(
        [camera(keyframe(0), keyframe(30, op_move(11, 200, 0)),
                keyframe(45, op_text(60, 61)),
                keyframe(46, op_text(999, 62)),
                keyframe(90, op_move(11, 0, 0)),
                keyframe(110)),
         actor_track(5, keyframe(0, op_state(1)),
                     keyframe(40, op_move(21, 200, 270)),
                     keyframe(41, op_state(0)))],
    )
    return build_map(24), objects, scripts


LESSON_LINES = [70, 71, 72, 73, 74, 75, 76, 77, 79]


def stage11():
    """Stage 11 (tutorial, hero 1, 640 px): a training dummy and the lesson scripts 1-8 that
    GameCanvas.updateTutorial starts (1 attack, 2 transform, 3 special, 4 dodge, 5 charge, 8 done;
    6 and 7 are never reached; 0 is not used)."""
    objects = [
        hero(),
        enemy(21, 10, 360, 270, hp=300),  # on stage 11 type 21 has no strength and gives no EXP
    ]
    # script n shows line LESSON_LINES[n]; line 78 belongs to the code (end of transformation)
    scripts = script_block(*[lesson(line) for line in LESSON_LINES])
    return build_map(32), objects, scripts


def stage33():
    """Stage 33 (ending, 480 px): script 0 (LevelData.stageScripts[33]) shows the ending lines
    in kind-9 boxes, the last with the version; when it ends, the play screen clears the stage
    and shows the main menu."""
    objects = [
        hero(),
        npc(5, 300, left=True),
    ]
    ending = [camera(keyframe(0), keyframe(10, op_text(200, 200)),
                     keyframe(11, op_text(201, 201)),
                     keyframe(12, op_text(202, 202)),
                     keyframe(13, op_text(239, 239)),
                     keyframe(20))]
    return build_map(24), objects, script_block(ending)


STAGES = {"/s0": stage0, "/s1": stage1, "/s2": stage2, "/s9": stage9,
          "/s10": stage10, "/s11": stage11, "/s33": stage33}


def stage_files():
    files = {}
    for path, make in STAGES.items():
        maps, objects, scripts = make()
        files[path] = [b"".join(objects)] + maps + [scripts]
    return files


# ----------------------------------------------------------------------------- dialog table

# String table 1. Each line starts with its box kind digit (0 narrator, 1 hero, 2 another
# speaker, 3 a box at the top); the game drops the digit. Messages (item triggers and script
# op 31 with 999) are shown whole, so they have no digit. Ranges 0-13 are LevelData.stageDialogLines.
DIALOG = {
    0: "0Stage 0 start: Han Jue reaches the town gate.",
    1: "1Stage 0 start: I must get through to the road.",
    2: "0Stage 0 end: the gate is behind him.",
    3: "1Stage 0 end: on to the river road.",
    4: "0Stage 1 start: Zhao Wu enters the walled village.",
    5: "1Stage 1 start: someone is held past the wall.",
    6: "0Stage 1 end: the village is quiet again.",
    7: "1Stage 1 end: now the fort.",
    8: "0Stage 2 start: Han Jue reaches the fort.",
    9: "1Stage 2 start: their leader waits inside.",
    10: "0Stage 2 end: the leader has fallen.",
    11: "1Stage 2 end: one last fight remains.",
    12: "0Stage 9 end: the last wave is beaten.",
    13: "1Stage 9 end: it is over.",
    # stage 0
    20: "Item trigger: you found a healing herb.",
    21: "2Dialog trigger: guard says soldiers hold the gate.",
    22: "1Dialog trigger: hero answers he will clear them.",
    23: "Script message: beat the soldiers at the gate.",
    # stage 1
    30: "Item trigger: the notice board shows a map.",
    31: "2Script dialog: villager says a man is tied up ahead.",
    32: "1Script dialog: hero says he will free him.",
    # stage 2
    41: "2Dialog trigger: a soldier warns of the leader.",
    42: "1Dialog trigger: hero says to bring him on.",
    43: "Script message: defeat the leader and his guard.",
    # stage 10 prologue
    60: "2Prologue: a townsman runs up to the hero.",
    61: "1Prologue: the hero sets out for the gate.",
    62: "Prologue message: press 5 to skip.",
    # stage 11 tutorial lessons (script n shows LESSON_LINES[n])
    70: "0Tutorial script 0 (not used).",
    71: "0Tutorial lesson 1: press 5 to attack.",
    72: "0Tutorial lesson 2: press 1 to transform, then attack.",
    73: "0Tutorial lesson 3: press 7 for the special skill.",
    74: "0Tutorial lesson 4: press 3 to dodge.",
    75: "0Tutorial lesson 5: hold 5, then let go to charge.",
    76: "0Tutorial lesson 6 (not reached).",
    77: "0Tutorial lesson 7 (not reached).",
    78: "0Tutorial: the transformation has ended.",
    79: "0Tutorial lesson 8: well done, the lessons are over.",
    # stage 33 ending (kind-9 boxes; '|' breaks a line, at most 3 per line)
    200: "0Ending: the land is at peace.|The heroes rest.",
    201: "0Ending: Han Jue and Zhao Wu|part at the gate.",
    202: "3Ending: thank you for playing.",
    239: "0Ending: version x.x.x",
}

TABLE1_SIZE = 240   # GameCanvas reads strings[1][239] on stage 33


def dialog_table():
    table = ["0Spare dialog line %d." % i for i in range(TABLE1_SIZE)]
    for i, text in DIALOG.items():
        table[i] = text
    return table
