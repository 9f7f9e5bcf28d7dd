/*
 * Loads a game stage in numbered steps from packed, indexed resource files, and keeps the game's
 * shared state in static fields. Each step reads tile maps, image sets, script blocks, a level
 * object list or sprites, and later steps depend on data that earlier steps read. Resource access
 * follows a fixed order: openResource reads an archive header, readResource seeks to an entry and
 * reads it, and closeResource releases the stream. An archive may be split into chunk files, and
 * seekResource reopens a stream when a read moves to another chunk or backwards. enterStage and
 * reloadStage then reset per-stage counters, limits and player selection from the loaded data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so all callers share one copy of the stage, stream and script
 * state.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {
    private static Sprite mainImages;
    private static Sprite secondImages;
    public static Sprite[] sprites;
    private static Sprite backdrop;
    private static Random random;
    private static int savedState;
    public static int frameCounter;
    public static int cameraX;
    public static int cameraX2;
    public static int boundRight;
    public static Actor cameraTarget;
    public static Actor allyActor;
    /**
     * Set back to -1 whenever step 3 reloads the tile maps.
     */
    private static int lastIndex = -1;
    public static int activePlayer;
    public static int elapsed;
    public static int[] bestScores = new int[2];
    public static int[] experience = new int[2];
    public static int[] scoreBuffer = new int[2];
    public static int[] health = new int[2];
    public static int[] healthMax = new int[2];
    public static int[] health2 = new int[2];
    public static int[] buffTimer = new int[2];
    public static int attackCooldown = 0;
    public static int energy = 300;
    private static int[] initialPos = new int[2];
    public static boolean paused;
    private static int[] achievedMask = new int[2];
    public static int jumpCount;
    public static boolean falling;
    public static int phase    = -1;
    public static int pendingPhase;
    public static boolean hardMode = false;
    public static int lives    = 0;
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    private static boolean allKeysDone = false;
    private static Actor lastHit = null;
    private static Actor nearest = null;
    private static Actor target2 = null;
    private static Actor pending = null;
    private static boolean dirty;
    static int cursorIndex = -1;
    private static int lastSelected;
    public static int[] frameTimes;
    private static int boxX;
    private static int boxY;
    private static int boundsWidth;
    private static int boundsHeight;
    public static int cursorIndex2;
    public static int stage;
    public static boolean active;
    public static boolean ended;
    public static boolean bossMode;
    private static boolean levelActive;
    public static int[] checkpoints;
    public static int[][] enemyData;
    private static int enemyCount;
    public static Actor boss;
    public static boolean invincible;
    private static boolean effectActive;
    private static Actor effectActor;
    public static Actor activeTarget;
    public static int itemCount;
    private static Image background;
    public static int leftLimit;
    public static int rightLimit;
    public static Actor player;
    private static int layerCount;
    private static Actor[] layers;
    public static Actor[] actors;
    public static int actorCount;
    public static int cellSize;
    private static byte[] levelData;
    private static int idStart;
    private static int idEnd;
    private static int[] hasEvent;
    private static int[] hasKey;
    private static int[] hasDoor;
    private static int mapHeight;
    private static int mapWidth;
    private static int mapHeight2;
    private static byte[] collisionMap;
    private static byte[] mapAttrs;
    private static byte[] tileData;
    private static byte[] tileIndexMap;
    private static byte[] tileAttrMap;
    private static int mapCols;
    private static int mapRows;
    /**
     * lookupAngle indexes this table with values from 0 to 255, so it needs at least 256 entries.
     */
    private static int[] randomTable;
    private static String[][] strings;
    // Resource I/O stream state
    private static String resourcePath;
    /**
     * Position counters for the open archive: streamPos counts bytes consumed since the stream was
     * opened, and seekResource compares it with entry offsets to decide between skipping forward
     * and reopening.
     */
    private static InputStream resourceStream;
    private static int streamPos;
    /**
     * indexCount is the archive's total entry count, and chunkStarts holds the first entry number
     * of each chunk file. indexOffsets holds the byte offsets for the entries of the current chunk
     * only.
     */
    private static short indexCount;
    private static int[] indexOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer;
    /**
     * Filled by step 8 and indexed by script number and then entry number; scriptPositions holds
     * each entry's offset from its start to its command list.
     */
    private static byte[][][] scriptData;
    private static short[] scriptEntries;
    private static short[] scriptCounters;
    private static int[][] scriptPositions;
    private static boolean clearPending;
    private static int lastState;
    private static int pendingA;
    private static int pendingB;
    private static int mapIndex;
    private static int pendingD;
    static boolean powerToggle;
    private static int hpIndex;
    private static Image[] images;
    public static int cameraDelay;
    public static boolean transitionActive;

    // Resource loading helper: loads one step of the stage
    private static boolean loadStep(int step) {
        // Called with increasing step numbers and returns true only once step passes idEnd, so the
        // caller can keep stepping until loading is done. Any exception is printed and swallowed,
        // and that step then reports false like an unfinished one.
        try {
            if (step == 1 || step == 2) {
                return false;
            } else if (step == 3) {
                // Tile maps are reloaded only when none are loaded or when the tile set of
                // stageInfo[stage][3] differs from this stage's tile set; otherwise the current
                // maps are kept.
                if (collisionMap == null || LevelData.tileSetIds[LevelData.stageInfo[stage][3]] != LevelData.tileSetIds[stage]) {
                    int currentStage = stage;
                    openResource("/15");
                    // readArray also overwrites cellSize and mapHeight from the entry after the
                    // one it reads, so mapCols and mapRows copy the values that belong to this
                    // tile set before the stage file overwrites them.
                    tileIndexMap = readArray(LevelData.tileSetIds[currentStage]);
                    int attrSize;
                    byte[] attrBytes;
                    tileAttrMap = attrBytes = readResource(attrSize = LevelData.tileSetIds[currentStage] + 2);
                    mapCols = cellSize;
                    mapRows = mapHeight;
                    closeResource();
                    openResource(LevelData.stagePaths[currentStage]);
                    tileData = readArray(1);
                    // cellSize and mapHeight now hold the values stored after entry 3, and getTile
                    // uses them as the map's width and height in tiles.
                    collisionMap = readArray(3);
                    int attrCount = 5;
                    byte[] mapAttrBytes;
                    mapAttrs = mapAttrBytes = readResource(5);
                    // Pixel size of the map at 20 pixels per tile; for example, a cellSize of 30
                    // gives a mapWidth of 600.
                    mapWidth = cellSize * 20;
                    mapHeight2 = mapHeight * 20;
                    closeResource();
                    // Tiles stored as -1 become 0, so getTile never returns -1 for a cell inside
                    // the map.
                    for (int tile = 0; tile < tileData.length; tile++) {
                        if (tileData[tile] == -1) {
                            tileData[tile] = 0;
                        }
                    }
                    lastIndex = -1;
                }
            } else if (step < 8) {
                int imageIndex;
                // Steps 4 to 7 map to image sets 0 to 3. Sets 1 to 3 are always loaded, while set
                // 0 follows the same tile-set check as step 3.
                if ((imageIndex = step - 4) > 0) {
                    loadImages(imageIndex);
                } else if (mainImages == null || LevelData.tileSetIds[LevelData.stageInfo[stage][3]] != LevelData.tileSetIds[stage]) {
                    loadImages(imageIndex);
                }
            } else if (step == 8) {
                int currentStage = stage;
                openResource(LevelData.stagePaths[currentStage]);
                // Entry 0 of the stage file is the object list that step 9 scans, and entry 6 is
                // the script block parsed below.
                byte[] data = readResource(0);
                byte[] scriptBytes = readResource(6);
                closeResource();
                levelData = data;
                byte[] script = scriptBytes;
                // The script block starts with a count byte. Each script then has a little-endian
                // 16-bit id, an entry count byte and two skipped bytes. The loop walks every entry
                // only to find where it ends.
                int pos = 0;
                pos++;
                short count;
                scriptData = new byte[count = (short) script[0]][][];
                scriptEntries = new short[count];
                scriptPositions = new int[count][];
                for (int scriptIndex = 0; scriptIndex < count; scriptIndex++) {
                    scriptEntries[scriptIndex] = (short) ((script[pos] & 0xFF)
                            + ((script[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte entryCount = script[pos++];
                    pos += 2;
                    scriptData[scriptIndex] = new byte[entryCount][];
                    scriptPositions[scriptIndex] = new int[entryCount];
                    for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                        int entryStart = pos;
                        // Entry header: a control byte and one more byte, plus two extra bytes
                        // when the control byte is 2 or 3, followed by a little-endian 16-bit
                        // command count.
                        byte controlByte = script[pos++];
                        pos++;
                        switch (controlByte) {
                            case 2:
                                pos += 2;
                                break;
                            case 3:
                                pos += 2;
                                break;
                        }
                        short commandCount = (short) ((script[pos] & 0xFF)
                                + ((script[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        int commandsStart = pos;
                        // Each command is two skipped bytes, a length byte, and that many opcodes.
                        // Each opcode's operand size is skipped by the switch, and opcodes not
                        // listed there carry no operand.
                        for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
                            pos += 2;
                            byte cmdLength = script[pos++];
                            for (int argIndex = 0; argIndex < cmdLength; argIndex++) {
                                byte opcode;
                                if ((opcode = script[pos++]) >= 100) {
                                    // Opcodes of 100 and above take their operand size from
                                    // getScriptConstant, not from the fixed table.
                                    pos += getScriptConstant(opcode);
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            pos++;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;
                                        case 31:
                                            pos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Operand size is 2, 4 or 6 bytes plus 2 more; for
                                            // opcode 35, ((35-34)%3+1)<<1 is 4, and adding 2 gives
                                            // 6.
                                            pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            // Same size pattern without the extra 2: opcode 37
                                            // skips 2 bytes, 38 skips 4 and 39 skips 6.
                                            pos += (opcode - 34) % 3 + 1 << 1;
                                            break;
                                    }
                                }
                            }
                        }
                        // Each entry is copied with two extra bytes that hold the command-list
                        // offset in little-endian order. With control byte 2, the header is
                        // 1+1+2+2 bytes, so the stored offset is 6.
                        int length = pos - entryStart;
                        scriptData[scriptIndex][entryIndex] = new byte[length + 2];
                        scriptPositions[scriptIndex][entryIndex] = commandsStart - entryStart;
                        System.arraycopy(script, entryStart, scriptData[scriptIndex][entryIndex], 0, length);
                        scriptData[scriptIndex][entryIndex][length] = (byte) scriptPositions[scriptIndex][entryIndex];
                        scriptData[scriptIndex][entryIndex][length + 1] = (byte) (scriptPositions[scriptIndex][entryIndex] >> 8);
                    }
                }
                scriptCounters = new short[count];
                // scriptCounters is created here, before resetScripts, so that call has a counter
                // array that matches the new script count.
                resetScripts();
            } else if (step == 9) {
                // Step 9 scans the object list from step 8 to mark which sprites, keys and doors
                // the level uses. All three flag arrays are cleared first, so marks from an
                // earlier stage do not carry over.
                openResource("/2");
                for (int index = 0; index < 45; index++) {
                    hasEvent[index] = 0;
                }
                for (int index = 0; index < hasKey.length; index++) {
                    hasKey[index] = 0;
                }
                for (int index = 0; index < hasDoor.length; index++) {
                    hasDoor[index] = 0;
                }
                short[] entry = new short[20];
                int pos = 0;
                // Each record is a count byte followed by that many 16-bit little-endian fields.
                // The cast to short drops the high byte's sign extension. entry has room for 20
                // fields, so a record holds at most 20.
                while (pos < levelData.length) {
                    byte count = levelData[pos++];
                    for (int k = 0; k < count; k++) {
                        entry[k] = (short) ((levelData[pos++] & 0xFF)
                                + (levelData[pos++] << 8));
                    }
                    if (entry[0] < Actor.typeSprite.length
                            && Actor.typeSprite[entry[0]] != -1) {
                        hasEvent[Actor.typeSprite[entry[0]]] = 1;
                    }
                    // Object types 20 and 22 mark a key slot and types 21 and 23 mark a door slot,
                    // and in both cases field 4 is the slot index.
                    if (entry[0] != 22 && entry[0] != 20) {
                        if (entry[0] == 21 || entry[0] == 23) {
                            hasDoor[entry[4]] = 1;
                        }
                    } else {
                        hasKey[entry[4]] = 1;
                    }
                    if (isBlockingType(entry[0])) {
                    }
                }
                // Sprites 0 and 39 are used as a pair and sprite 1 is used alone. Whichever the
                // level scan found, flags[stage] decides: 0 selects sprites 0 and 39, and anything
                // else selects sprite 1.
                hasEvent[0] = 0;
                hasEvent[39] = 0;
                hasEvent[1] = 0;
                if (LevelData.flags[stage] == 0) {
                    hasEvent[0] = 1;
                    hasEvent[39] = 1;
                } else {
                    hasEvent[1] = 1;
                }
            } else if (step < 55) {
                // Steps 10 to 54 cover sprite indices 0 to 44, one sprite per step.
                int spriteIndex = step - 10;
                if (hasEvent[spriteIndex] == 1) {
                    // Most sprites load only if they are not already held. Sprites 0, 1 and 39 are
                    // reloaded every time and then given their three palette tables.
                    if (spriteIndex != 0 && spriteIndex != 1 && spriteIndex != 39 && spriteIndex != -1 && spriteIndex != -1) {
                        if (sprites[spriteIndex] == null) {
                            sprites[spriteIndex] = loadSprite(spriteIndex);
                            if (sprites[spriteIndex] != null) {
                                sprites[spriteIndex].createImages(0, 0, -1, -1);
                                sprites[spriteIndex].finishLoading();
                            }
                        }
                    } else {
                        sprites[spriteIndex] = loadSprite(spriteIndex);
                        sprites[spriteIndex].createImages(0, 0, -1, -1);
                        sprites[spriteIndex].finishLoading();
                        switch (spriteIndex) {
                            case 0:
                                sprites[0].setPalette(0, GameTables.emptyBytesA);
                                sprites[0].setPalette(1, GameTables.emptyBytesB);
                                sprites[0].setPalette(2, GameTables.emptyBytesC);
                                break;
                            case 1:
                                sprites[1].setPalette(0, GameTables.separatorBytes);
                                sprites[1].setPalette(1, GameTables.delimiterBytesA);
                                sprites[1].setPalette(2, GameTables.delimiterBytesB);
                                break;
                            case 39:
                                sprites[39].setPalette(0, GameTables.animFrames);
                                sprites[39].setPalette(1, GameTables.animSeqA);
                                sprites[39].setPalette(2, GameTables.animSeqB);
                                break;
                        }
                    }
                } else if (ResourceLoader.isWalkable(spriteIndex)) {
                    sprites[spriteIndex] = null;
                }
            } else if (step == 55) {
                // Sprite 26 is loaded only to pull out up to two frame images, with ids taken from
                // stageInfo[stage][0] and [1] and -1 meaning none. Each image is stored in images
                // at its own id, so ids must be below 10, and the sprite is dropped afterwards.
                if (images == null) {
                    images = new Image[10];
                }
                sprites[26] = loadSprite(26);
                int firstId = LevelData.stageInfo[stage][0];
                int secondId = LevelData.stageInfo[stage][1];
                if (firstId != -1) {
                    sprites[26].createImages(0, firstId, firstId, -1);
                    images[firstId] = sprites[26].frameImages[0][firstId];
                }
                if (secondId != -1) {
                    sprites[26].createImages(0, secondId, secondId, -1);
                    images[secondId] = sprites[26].frameImages[0][secondId];
                }
                sprites[26] = null;
                ResourceLoader.reset();
            } else if (step < idStart) {
                // Steps after 55 and below idStart are handed to ResourceLoader. Step idStart
                // closes the archive and step idEnd builds the level, while any other step between
                // them does nothing and returns false.
                ResourceLoader.loadNextStep();
            } else if (step == idStart) {
                closeResource();
            } else if (step == idEnd) {
                loadLevel(false);
            } else if (step > idEnd) {
                return true;
            }
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }
        return false;
    }

    // Resource clearing helper: unloads stage resources
    private static void clearStage() {
        // Releases everything the loading steps read, so the next load starts from null fields and
        // steps 3 and 4 reload their data.
        clearSprites();
        levelData = null;
        backdrop = null;
        Actor.resetStatics();
        scriptData = null;
        scriptEntries = null;
        scriptCounters = null;
        scriptPositions = null;
        background = null;
        collisionMap = null;
        mapAttrs = null;
        tileData = null;
        tileIndexMap = null;
        tileAttrMap = null;
        mainImages = null;
        secondImages = null;
        background = null;
        // A sprite is kept only when levelActive is set and ResourceLoader.isWalkable accepts its
        // index. Because levelActive is cleared right after, a second call releases those sprites
        // too.
        for (int i = 0; i < 45; i++) {
            if (!levelActive || sprites[i] == null
                    || !ResourceLoader.isWalkable(i)) {
                if (sprites[i] != null) {
                    sprites[i] = null;
                }
            }
        }
        levelActive = false;
        for (int i = 0; i < layerCount; i++) {
            if (layers[i] != null) {
                layers[i].sprite = null;
                layers[i] = null;
            }
        }
        if (cameraTarget != null) {
            cameraTarget.sprite = null;
        }
        cameraTarget = null;
        images = null;
        frameTimes = null;
        boss = null;
        effectActor = null;
        activeTarget = null;
    }

    /**
     * Resets per-stage play state after loading, and needs player, actors, image sets and player
     * sprites to be in place. It sets horizontal limits, snapshots enemies on stage 9, measures
     * the sprite 12 frames and picks the active player.
     */
    private static void enterStage() {
        resetCamera();
        resetLevel();
        Actor.count = 0;
        cameraDelay = -1;
        transitionActive = false;
        active = true;
        ended = false;
        invincible = false;
        health[0] = healthMax[0];
        health[1] = healthMax[1];
        buffTimer[0] = 0;
        buffTimer[1] = 0;
        health2[0] = 0;
        health2[1] = 0;
        paused = false;
        achievedMask[0] = initialPos[0];
        achievedMask[1] = initialPos[1];
        falling = false;
        jumpCount = 0;
        clearPending = false;
        // Limits sit 20 pixels outside the enemies that findNearestEnemy returns. With none found,
        // they fall back to 0 and to the map width of cellSize*20.
        Actor leftEdge = findNearestEnemy(true);
        Actor rightEdge = findNearestEnemy(false);
        if (leftEdge == null) {
            leftLimit = 0;
        } else {
            leftLimit = leftEdge.x - 20;
        }
        if (rightEdge == null) {
            rightLimit = cellSize * 20;
        } else {
            rightLimit = rightEdge.x + 20;
        }
        // The mask 0x200 has only bit 9 set, so this runs only on stage 9. Two passes over actors
        // count the collidable ones and then store type, variant, state and a blocking flag for
        // each.
        if ((1L << stage & 0x200L) != 0L) {
            enemyCount = 0;
            enemyData = null;
            for (int k = 0; k < actorCount; k++) {
                if (actors[k] != null && isCollidable(actors[k])) {
                    enemyCount++;
                }
            }
            enemyData = new int[enemyCount][4];
            int index = 0;
            for (int j = 0; j < actorCount; j++) {
                if (actors[j] != null && isCollidable(actors[j])) {
                    enemyData[index][0] = actors[j].type;
                    enemyData[index][1] = actors[j].variant;
                    enemyData[index][2] = actors[j].state;
                    Actor enemy;
                    enemyData[index][3] = isBlockingType((enemy = actors[j]).type) ? 1 : 0;
                    index++;
                }
            }
            // For example, a best score of 25 gives checkpoint (25-1)/10 = 2.
            checkpoints[0] = (bestScores[0] - 1) / 10;
            checkpoints[1] = (bestScores[1] - 1) / 10;
        }
        // The mask covers bits 27 to 34, so those stages skip this block. The others load sprite
        // 12 to measure its frames for this stage, which needs the stage archive still open.
        if ((1L << stage & 0x7f8000000L) == 0L) {
            try {
                sprites[12] = loadSprite(12);
                sprites[12].createImages(0, 0, -1, -1);
                sprites[12].finishLoading();
            } catch (Exception e) {
                Exception ex = e;
                ex.printStackTrace();
            }
            cursorIndex2 = 1;
            (frameTimes = new int[sprites[12].frameCounts[stage] - 1])[0] = 1;
            frameTimes[1] = 1;
            int minX = 255;
            int minY = 255;
            int maxX = 0;
            int maxY = 0;
            // Builds one box around every frame's bounds, with coordinates masked to 0..255.
            for (int frame = 0; frame < frameTimes.length; frame++) {
                short[] box = new short[4];
                sprites[12].getFrameBounds(box, stage, frame, -1, 0, 0, 0);
                if ((box[0] & 255) < minX) {
                    minX = box[0] & 255;
                }
                if ((box[1] & 255) < minY) {
                    minY = box[1] & 255;
                }
                if ((box[2] & 255) > maxX) {
                    maxX = box[2] & 255;
                }
                if ((box[3] & 255) > maxY) {
                    maxY = box[3] & 255;
                }
            }
            boundsWidth = maxX - minX;
            boundsHeight = maxY - minY;
            // Centers the box: boxX is (240-width)>>1, and boxY is 100 minus half the height. A
            // 100 by 60 box gives boxX 70 and boxY 70.
            boxX = 240 - boundsWidth >> 1;
            boxY = 100 - (boundsHeight >> 1);
            sprites[12] = null;
            System.gc();
        }
        clearCounters();
        phase = -1;
        // Stage 11 clears the story flags and tracked actors and starts with player 1.
        if (stage == 11) {
            hardMode = false;
            lives = 0;
            flagA = false;
            flagB = false;
            flagC = false;
            flagD = false;
            allKeysDone = false;
            lastHit = null;
            nearest = null;
            target2 = null;
            pending = null;
            hardMode = false;
            cursorIndex = 0;
            activePlayer = 1;
            player.sprite = sprites[1];
        }
        effectActive = true;
        pendingPhase = 0;
        itemCount = 0;
        dirty = false;
        pendingA = 0;
        pendingB = 0;
        mapIndex = 0;
        pendingD = 0;
        hpIndex = 0;
        powerToggle = false;
        resetScripts();
        lastState = -1;
        bossMode = false;
        ended = false;
        // Needs both image sets loaded, which steps 4 to 7 ensure.
        mainImages.applyFlip(LevelData.flipFlags[stage]);
        secondImages.applyFlip(LevelData.flipFlags[stage]);
        // Stage 9 switches to the other player each time it is entered; every other stage takes
        // the player from flags[stage].
        if (stage != 9) {
            activePlayer = LevelData.flags[stage];
            player.sprite = sprites[LevelData.flags[stage]];
        } else {
            activePlayer = 1 - activePlayer;
            player.sprite = sprites[activePlayer];
        }
        // Player 0 has no cursor selection (-1), while player 1 starts at 0.
        if (activePlayer == 0) {
            cursorIndex = -1;
            lastSelected = -1;
        } else {
            cursorIndex = 0;
            lastSelected = 0;
        }
        // Stage 9 may switch to player 1, whose sprite may not be loaded, so it is read from "/2"
        // here. Any failure is ignored and leaves sprites[1] null.
        if (stage == 9) {
            if (sprites[1] == null) {
                try {
                    openResource("/2");
                    sprites[1] = loadSprite(1);
                    sprites[1].createImages(0, 0, -1, -1);
                    sprites[1].finishLoading();
                    closeResource();
                    sprites[1].setPalette(0, GameTables.separatorBytes);
                    sprites[1].setPalette(1, GameTables.delimiterBytesA);
                    sprites[1].setPalette(2, GameTables.delimiterBytesB);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rebuilds the current stage in place: it stops the player, releases sprites, reloads the
     * level objects, runs enterStage, resets the camera and level, then switches to screen 8 and
     * shows the stage banner.
     */
    private static void reloadStage(boolean reload) {
        stopPlayer();
        stopPlayer();
        clearSprites();
        loadLevel(true);
        clearCounters();
        enterStage();
        resetCamera();
        resetLevel();
        setScreen(8);
        showStageBanner();
    }

    // Reads a map array, then the map's width and height stored in the next entry
    private static byte[] readArray(int count) {
        byte[] data = readResource(count);
        // The width and height follow the data as two 16-bit words in entry count+1, and they
        // overwrite the shared cellSize and mapHeight.
        seekResource(count + 1);
        cellSize = readWord();
        mapHeight = readWord();
        return data;
    }

    /**
     * Any cell outside the map, including rows above it, returns tile 20. For example, with
     * cellSize 30, cell (5, 2) reads tileData[65].
     */
    public static int getTile(int col, int row) {
        if (col >= 0 && col < cellSize && row < mapHeight) {
            if (row < 0) {
                return 20;
            }
            return tileData[col + row * cellSize];
        }
        return 20;
    }

    /**
     * Negative angles are raised by 360 until they are not negative, then 0 to 359 is scaled to a
     * table index from 0 to 255. For example, -90 becomes 270, and (270<<8)/360 gives index 192.
     */
    private static int lookupAngle(int angle) {
        for (; angle < 0; angle += 360) {
        }
        return randomTable[(angle % 360 << 8) / 360];
    }

    /**
     * When max is greater than min the result lies in [min, max), and when they are equal it
     * returns max. For example, min 3 and max 7 gives 3 + n%4, which is 3 to 6.
     */
    public static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    /**
     * Reads entry index from whichever archive is currently open, so a caller must call
     * openResource first.
     */
    public static Sprite loadSprite(int index) {
        if (index == -1) {
            return null;
        }
        Sprite sprite = new Sprite();
        sprite.load(readResource(index), 0);
        return sprite;
    }

    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * Opening "/16" replaces any archive that is open, so a caller in the middle of a load must
     * reopen its own. The entry has a 6-byte header, a 16-bit count and then that many readUTF
     * strings. Any read error is ignored and leaves the row as it was.
     */
    private static void loadStrings(int index) {
        openResource("/16");
        byte[] data = readResource(index);
        closeResource();
        byte[] bytes = data;
        int stringIndex = index;
        if (bytes != null) {
            try {
                InputStream stream = new ByteArrayInputStream(bytes);
                DataInputStream stream1;
                (stream1 = new DataInputStream(stream)).skip(6L);
                short count = stream1.readShort();
                strings[stringIndex] = new String[count];
                for (int k = 0; k < count; k++) {
                    strings[stringIndex][k] = stream1.readUTF();
                }
                stream1.close();
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * No bounds check: the string row must already be loaded by loadStrings.
     */
    static String getString(int index, int k) {
        return strings[index][k];
    }

    /**
     * Write helpers store values low byte first and return the position after the last byte. For
     * example, writeShort of 0x1234 stores 0x34 and then 0x12.
     */
    private static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        return pos;
    }

    private static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    /**
     * Read helpers mirror the writers: little-endian, with each byte masked to 0..255 before
     * shifting.
     */
    private static short readShort(byte[] buf, int pos) {
        return (short) (buf[pos++] & 255 | (buf[pos] & 255) << 8);
    }

    private static int readInt(byte[] buf, int pos) {
        return buf[pos++] & 255 | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (buf[pos] & 255) << 24;
    }

    // ===== Resource stream access =====

    static void openResource(String path) {
        // Opening the path that is already open returns at once and keeps the current stream
        // position. The header holds the entry count, the chunk count and each chunk's first entry
        // number, as 16-bit words.
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourcePath = path;
        // Loaded through the class of a String, with the absolute path looked up from the
        // classpath root.
        resourceStream = path.getClass().getResourceAsStream(resourcePath);
        indexCount = (short) readWord();
        chunkStarts = new short[chunkCount = (short) readWord()];
        for (int k = 0; k < chunkCount; k++) {
            chunkStarts[k] = (short) readWord();
        }
        chunkIndex = 0;
        loadIndex();
    }

    /**
     * Reads one offset more than the chunk's entry count, so the last entry's length is known. For
     * example, with chunkStarts {0, 40} and indexCount 60, chunk 0 reads 41 offsets and chunk 1
     * reads 21.
     */
    private static void loadIndex() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = indexCount - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        indexOffsets = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            indexOffsets[k] = readDoubleWord();
        }
    }

    /**
     * resourcePath is kept so that seekResource can reopen the same archive. streamPos goes back
     * to 0 because a reopened stream starts from the beginning.
     */
    static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPos = 0;
            System.gc();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Picks the last chunk whose first entry is at or below pos. A different chunk means reopening
     * the archive: chunk 0 skips its header words, and other chunks open path.N.
     */
    private static int seekResource(int pos) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > pos; chunk--) {
        }
        if (chunkIndex != chunk) {
            chunkIndex = chunk;
            closeResource();
            if (chunkIndex == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                readWord();
                readWord();
                for (int k = 0; k < chunkCount; k++) {
                    readWord();
                }
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
            }
            loadIndex();
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
            }
        }
        // Offsets count from the start of the chunk's file. A target ahead of the stream is
        // reached by skipping, and one behind it reopens the file and skips from 0.
        int offset = pos - chunkStarts[chunkIndex];
        int start = indexOffsets[offset];
        int length = indexOffsets[offset + 1] - indexOffsets[offset] - 1;
        int skip = start;
        if (streamPos != skip) {
            if (streamPos > skip) {
                closeResource();
                if (chunkIndex == 0) {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                } else {
                    resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(chunkIndex).toString());
                }
            } else {
                skip -= streamPos;
            }
            skipBytes(skip);
        }
        // Each entry starts with one byte that is read and dropped here. That is why length
        // subtracts 1: offsets 10 and 25 give 14 data bytes, starting at byte 11.
        readByte();
        return length;
    }

    private static byte[] readResource(int index) {
        int size;
        // Two equal offsets in a row give a length of -1, which returns null. A gap of exactly 1
        // gives an empty array.
        if ((size = seekResource(index)) < 0) {
            return null;
        }
        byte[] data;
        readInto(data = new byte[size], 0, data.length);
        return data;
    }

    /**
     * Skips by reading into a shared 256-byte buffer, so a skip of 600 reads 256, 256 and 88
     * bytes.
     */
    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (n > 256) {
            readInto(skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readInto(skipBuffer, 0, n);
        }
    }

    /**
     * streamPos advances only when a byte was actually read, so end of stream (-1) leaves it
     * unchanged. Any error is passed to rethrow and its result is thrown.
     */
    private static int readByte() {
        try {
            int read;
            if ((read = resourceStream.read()) >= 0) {
                streamPos++;
            }
            return read;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Java evaluates operands left to right, so the first byte read is the low byte of the
     * unsigned 16-bit result.
     */
    private static int readWord() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readDoubleWord() {
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. streamPos then
     * advances by the full len.
     */
    private static int readInto(byte[] buf, int offset, int len) {
        try {
            int pos = 0;
            int remaining = len;
            while (remaining > 0) {
                int read = resourceStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
            streamPos += len;
            return len;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

}
