/*
 * Runs the game's main canvas: it plays scripted scenes, turns key events into per-frame bit
 * masks, watches for hidden key sequences, saves and loads a small record, plays background MIDI
 * and draws dialog and HUD text. Scripts are byte arrays of commands; startScript arms one,
 * updateScripts advances every armed script one tick per call, and stopScript ends it and may
 * chain to a queued script. Key callbacks only collect bits, and advanceInputFrame latches them so
 * that isHeld and isJustPressed give a stable view for the whole frame. Nearly all state is static
 * and shared, so these methods can be called without an instance.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Pulls constant tables such as emptySlots from GameTables and LevelData; the 240 by 320 figures
 * in the camera code are the visible area the scripts clamp against.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {
    public static Sprite[] sprites;
    private static Graphics graphics;
    private static int state;
    private static int savedState;
    public static int frameCounter;
    /**
     * 相机x
     */
    public static int cameraX;
    /**
     * 相机Y
     */
    public static int cameraY;
    public static int boundLeft;
    /**
     * 相机被剧情控制锁定中
     */
    private static boolean cameraLocked;
    public static Actor bindActor;
    public static Actor allyActor;
    /**
     * 当前角色
     */
    public static int activePlayer;
    public static int elapsed;
    public static int[] playerStats = new int[2];
    /**
     * 血量
     */
    public static int[] health = new int[2];
    /**
     * 总血量
     */
    public static int[] healthMax = new int[2];
    public static int[] playerLevels = new int[2];
    public static int[] armorLevels = new int[2];
    public static int[] buffTimer = new int[2];
    public static int[] speedValues2 = new int[2];
    public static int[] costValues = new int[2];
    public static int attackCooldown = 0;
    public static int[] playerCounters = new int[2];
    public static int[] playerTimers = new int[2];
    private static int cooldown2 = 300;
    public static int energy = 300;
    public static int[] combo = new int[2];
    public static int bonusValue;
    public static boolean paused;
    private static boolean canContinue;
    public static int[] frameTimes;
    public static int stage;
    public static boolean ended;
    public static boolean bossMode;
    private static int panelX;
    private static int mode;
    public static int[] itemIds;
    public static int itemCount;
    public static int[] itemPrices;
    public static int[] itemLevels;
    /**
     * 玩家
     */
    public static Actor player;
    /**
     * Actors gathered while a script runs; stopScript drops every reference and sets the count
     * back to zero.
     */
    private static Actor[] activeScripts;
    private static int activeScriptCount;
    private static int mapWidth;
    private static int mapHeight2;
    /**
     * Text indexed as strings[file][line]; script dialog and event text come from file 1.
     */
    private static String[][] strings;
    /**
     * Scripts indexed as scriptData[script][command]; each command's bytes start with a type byte
     * and a 16-bit id and end with two bytes that hold its starting read position.
     */
    private static byte[][][] scriptData;
    /**
     * Only its length is used here, as the number of scripts.
     */
    private static short[] scriptEntries;
    /**
     * 每个脚本当前的帧
     * -1 未运行, -2 已结束
     */
    private static short[] scriptCounters;
    /**
     * 每条命令在脚本数据中的读取位置
     */
    private static int[][] scriptPositions;
    private static boolean loaded;
    private static int fadeFrames;
    /**
     * 是否在对话中
     */
    private static boolean inDialog;
    /**
     * Toggled by script event 997 and cleared when a script stops.
     */
    private static boolean clearPending;
    /**
     * Script queued by event 998 to start when the current one stops; -1 means nothing is queued.
     */
    private static int lastState;
    static boolean endingFlag;
    /**
     * Operand byte count for each opcode from 100 up, read at index opcode - 100.
     */
    private static int[] scriptConstants;
    /**
     * 37-byte save payload that saveGame writes from or reads into.
     */
    private static byte[] buffer;
    /**
     * Keys first pressed during the last frame, copied from pressedBits by advanceInputFrame.
     */
    private static int justPressedBits;
    private static int pressedBits;
    private static int heldBits;
    /**
     * Keys held at the start of the frame, plus any pressed since; a tap shorter than a frame
     * still shows here until the next frame.
     */
    private static int buttonMask;
    /**
     * Frames the same key mask has stayed unchanged: -1 when the mask changes, then counting up
     * from 0.
     */
    static int comboCount;
    private static int releasedBits;
    private static int releasedMask;
    /**
     * 两次按键间隔的frame
     */
    private static int waitTime;
    /**
     * Hidden key sequences; each has its own index that moves forward on the expected key and goes
     * back to 0 on any other newly pressed key.
     */
    private static int[] victoryKeys;
    private static int[] restartKeys;
    private static int[] clearMapKeys;
    private static int[] powerUpKeys;
    private static int[] healKeys;
    private static int victoryKeyIndex;
    private static int restartKeyIndex;
    private static int mapIndex;
    private static int powerUpKeyIndex;
    static boolean isAutoFire;
    private static boolean stopTimeFlag;
    private static int hpIndex;
    /**
     * 当前音乐
     */
    private static Player bgmPlayer;
    /**
     * 是否打开音乐
     */
    private static boolean musicEnabled;
    /**
     * -1 when nothing is playing.
     */
    private static int currentMusic;
    private static int musicFailed;
    /**
     * One rewindable stream per track, filled by loadMusicStreams.
     */
    private static InputStream midiStreams[];
    public static int dialogType;
    private static int dialogIndex2;
    private static int dialogCount;
    /**
     * dialogLines holds the text to show and dialogKinds holds the leading digit that showText
     * strips from each line.
     */
    private static String dialogLines[];
    private static int dialogKinds[];
    public static int lastTextAction;
    private static int panelHeight;
    private static int charWidth;
    private static int fontHeight;

    /**
     * Rewinds every script to not-running (-1), including finished ones, and moves each command's
     * read position back to the value stored in its last two bytes.
     */
    public static void resetScripts() {
        loaded = false;
        for (int i = 0; i < scriptCounters.length; i++) scriptCounters[i] = -1;
        for (int j = 0; j < scriptEntries.length; j++) {
            byte[][] bank = scriptData[j];
            for (int k = 0; k < bank.length; k++) {
                byte[] script = bank[k];
                scriptPositions[j][k] = (script[script.length - 2] & 255) + ((script[script.length - 1] << 8) & 255);
            }
        }
        clearMessage();
    }

    /**
     * Arms script i so the next updateScripts call runs it from tick 0; input is cleared so keys
     * already down don't leak into the scene.
     */
    public static void startScript(int i) {
        cameraLocked = true;
        scriptCounters[i] = 0;
        panelX = 35;
        clearInput();
        paused = false;
    }

    /**
     * Marks script i finished (-2) so updateScripts and anyScriptActive skip it until
     * resetScripts. If event 998 queued a follow-up, every script is rewound and that one starts
     * with a 5-frame fade.
     */
    private static void stopScript(int i) {
        cameraLocked = false;
        scriptCounters[i] = -2;
        panelX = 0;
        inDialog = false;
        clearPending = false;
        clearMessage();
        for (int j = 0; j < activeScriptCount; j++)
            activeScripts[j] = null;
        activeScriptCount = 0;
        if (lastState != -1) {
            fadeFrames = 5;
            resetScripts();
            startScript(lastState);
            lastState = -1;
        }
    }

    /**
     * The null check lets keyPressed call this before any script data is loaded.
     */
    private static boolean anyScriptActive() {
        if (scriptCounters != null) {
            for (int i = 0; i < scriptCounters.length; i++) {
                if (scriptCounters[i] >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Advances each running script by one tick. Every command walks its keyframes: a 16-bit start
     * tick, an opcode count, then the opcodes with their operands. A keyframe's read position is
     * kept only once its start tick is reached, so until then the same keyframe is parsed again
     * each tick. When all of a script's commands have used up their keyframes, the script stops.
     */
    private static void updateScripts() {
        Actor actor = null, linkedActor = null;
        int px = 0, py = 0;

        for (int i = 0; i < scriptEntries.length; i++) {
            if (scriptCounters[i] < 0)
                continue;
            boolean allDone = true;
            byte[][] cmds = scriptData[i];
            // tick is the value before the increment, so the first run of a script sees tick 0.
            int tick = scriptCounters[i];
            scriptCounters[i]++;

            for (int c = 0; c < cmds.length; c++) {
                actor = null;
                byte[] cmd = cmds[c];
                // A position at or past the two trailing bytes means the command has no keyframes
                // left.
                if (scriptPositions[i][c] >= cmd.length - 2) {
                    continue;
                }
                // Type 2 drives an existing actor found by id, type 3 drives an actor it spawns,
                // and type 1 drives the camera, as the easing step below shows.
                switch (cmd[0]) {
                    case 2:
                        actor = findSpriteById(((cmd[2] & 255) + ((cmd[3] & 255) << 8)));
                        break;
                    case 3: {
                        int spawnX = (short) ((cmd[2] & 255) + ((cmd[3] & 255) << 8));
                        // Key made from spawn x, script and command, so a later tick finds the
                        // same pooled actor; e.g. x 5, script 2, command 3 gives 327680 + 512 + 3
                        // = 328195.
                        int scriptKey = (spawnX << 16) + (i << 8) + c;
                        if ((actor = findPooledSprite(scriptKey)) == null) {
                            player.spawnChild(0, spawnX, 0, 200);
                            // spawnChild leaves the new actor in Actor.pendingSpawn; it is cleared
                            // here so nothing else picks it up.
                            actor = Actor.pendingSpawn;
                            Actor.pendingSpawn = null;
                            actor.scriptKey = scriptKey;
                            actor.facingLeft = false;
                            recyclePoolSprite(actor);
                        }
                        break;
                    }
                }
                int pos = scriptPositions[i][c];
                short startTick = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                short tickDuration = -1;
                pos += 2;
                int cmdCount = cmd[pos++];
                for (int j = 0; j < cmdCount; j++) {
                    byte opcode = cmd[pos++];
                    // Opcodes 100 and up are handed to runScriptOpcode, whose return value is the
                    // number of operand bytes to skip.
                    if (opcode >= 100) {
                        pos += runScriptOpcode(opcode, cmd, pos, tick, startTick);
                        continue;
                    }
                    switch (opcode) {
                        // move target; 12 centres the camera on the point, 11 and 12 keep the camera inside the map
                        case 11:
                        case 12:
                        case 21:
                        case 41: {
                            short dx = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                            pos += 2;
                            short dy = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                            pos += 2;
                            // While the keyframe is still ahead, its point is the move target and
                            // tickDuration is set to the keyframe's tick so the easing step below
                            // runs.
                            if (tick <= startTick) {
                                px = dx;
                                py = dy;
                                if (opcode == 12) {
                                    // Subtracting half the 240 by 320 view turns the point into a
                                    // top-left camera position that centres it.
                                    px = dx - 120;
                                    py = dy - 160;
                                }
                                if (opcode == 11 || opcode == 12) {
                                    if (px < 0) {
                                        px = 0;
                                    } else if (px > mapWidth - 240) {
                                        px = mapWidth - 240;
                                    }
                                    if (py < 0) {
                                        py = 0;
                                    } else if (py > mapHeight2 - 320) {
                                        py = mapHeight2 - 320;
                                    }
                                }
                                tickDuration = startTick;
                            }
                            // a spawned actor takes its start position from the first keyframe
                            if (cmd[0] == 3 && tick == 0 && startTick == 0) {
                                actor.x = dx;
                                actor.y = dy;
                            }
                            break;
                        }
                        // actor set state
                        case 22:
                        case 32:
                        case 42:
                            // Runs once the keyframe's tick is reached; the position then moves
                            // past this keyframe.
                            if (startTick <= tick) {
                                int value = cmd[pos];
                                // Makes the operand an unsigned state, 0 to 255.
                                if (value < 0) value += 256;
                                actor.setState(value);
                            }
                            pos++;
                            break;
                        case 23: // actor add flag
                        case 43:
                            if (startTick <= tick) {
                                int value = (cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8) + (cmd[pos + 2] & 255) << 16 + ((cmd[pos + 3] & 255) << 24);
                                actor.flags |= (value >> 16);
                                // Bit 0 of flags mirrors facingLeft, so adding or removing that
                                // bit also turns the actor.
                                actor.facingLeft = (actor.flags & 0x01) != 0;
                            }
                            pos += 4;
                            break;
                        case 24: // actor remove flag
                        case 44:
                            if (startTick <= tick) {
                                int value = (cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8) + (cmd[pos + 2] & 255) << 16 + ((cmd[pos + 3] & 255) << 24);
                                actor.flags &= ~(value >> 16);
                                actor.facingLeft = (actor.flags & 0x01) != 0;
                            }
                            pos += 4;
                            break;
                        case 31: // text or special event
                            // Operands are read and acted on only on the exact tick of the
                            // keyframe.
                            if (startTick == tick) {
                                short paramA = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                                pos += 2;
                                short paramB = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                                pos += 2;
                                boolean handled = false;
                                // paramA values 994 to 999 are special events: 999 shows a script
                                // line as a message, 998 queues a script for stopScript to start,
                                // 997 toggles clearPending, 995 sets endingFlag, spawns type 46 at
                                // the player, sets mode 1 and cooldown2 to 300, and 996 and 994 do
                                // nothing.
                                if (paramA == 999) {
                                    handled = true;
                                    inDialog = true;
                                    setMessage(strings[1][paramB]);
                                } else if (paramA == 998) {
                                    handled = true;
                                    lastState = paramB;
                                    System.out.println("change to trailer: " + lastState);
                                } else if (paramA == 997) {
                                    handled = true;
                                    clearPending = !clearPending;
                                } else if (paramA == 996) {
                                    handled = true;
                                } else if (paramA == 995) {
                                    handled = true;
                                    endingFlag = true;
                                    player.spawnFor(46, player.x, player.y);
                                    mode = 1;
                                    cooldown2 = 300;
                                } else if (paramA == 994) {
                                    handled = true;
                                }
                                // Any other value is a line range paramA..paramB in text file 1,
                                // shown as dialog type 2, or type 9 on stage 33, switching to
                                // screen 21.
                                if (!handled) {
                                    int textType = 2;
                                    if (stage == 33) textType = 9;
                                    boolean shown = showText(textType, 1, paramA, paramB);
                                    if (shown) {
                                        setScreen(21);
                                        lastTextAction = -1;
                                    }
                                }
                            }
                            break;
                        // 34-36 also name an actor; the parameter count is (opcode - 34) % 3 + 1
                        case 34:
                        case 35:
                        case 36: {
                            int actorId = (cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8);
                            pos += 2;
                            linkedActor = findSpriteById(actorId);
                        }
                        // fall through
                        case 37:
                        case 38:
                        case 39: {
                            // Operand count per opcode: 34 and 37 take 1, 35 and 38 take 2, 36 and
                            // 39 take 3; only the first operand is kept.
                            int paramCount = ((opcode - 34) % 3) + 1;
                            int param = -1;
                            if (paramCount > 0) {
                                param = (cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8);
                                pos += 2;
                            }
                            if (paramCount >= 2) {
                                pos += 2;
                            }
                            if (paramCount >= 3) {
                                pos += 2;
                            }
                            // For 34 to 36 the actor just looked up is dropped again and no action
                            // runs; only 37 to 39 reach handleScriptCommand, on the keyframe's own
                            // tick.
                            if (linkedActor != null) {
                                linkedActor = null;
                            } else if (startTick == tick) {
                                handleScriptCommand(param, paramCount);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Keeping the position only from the keyframe's tick on means earlier ticks parse
                // the same bytes again, which is how a move target stays fixed while it is eased
                // toward.
                if (startTick == tick) {
                    scriptPositions[i][c] = pos;
                } else if (startTick < tick) {
                    scriptPositions[i][c] = pos;
                }

                if (scriptPositions[i][c] >= cmd.length - 2) {
                    // A spawned actor is removed as soon as its command has no keyframes left.
                    if (cmd[0] == 3) {
                        removeSprite(actor);
                    }
                } else {
                    allDone = false;
                }

                // Covers the remaining distance in equal steps up to the keyframe's tick. E.g.
                // target 100, camera 40, keyframe tick 5, now tick 2: 60/4 adds 15, then 45/3,
                // 30/2 and 15/1 each add 15, reaching 100 at tick 5.
                if (tickDuration >= 0) {
                    if (cmd[0] == 1) {
                        cameraX += (px - cameraX) / (tickDuration - tick + 1);
                        cameraY += (py - cameraY) / (tickDuration - tick + 1);
                    } else {
                        actor.x += (px - actor.x) / (tickDuration - tick + 1);
                        actor.y += (py - actor.y) / (tickDuration - tick + 1);
                        actor.isNearPlayer();
                    }
                }
            }
            if (allDone) {
                stopScript(i);
            }
        }
    }

    /**
     * Acts only for a two-operand opcode, which from updateScripts means 38. Values 0 to 2 set the
     * panel offset; 3 shows the stage's text, four table entries per stage with entries 2 and 3 as
     * the line range, and goes to screen 21, or to screen 15 when showText returns false.
     */
    private static void handleScriptCommand(int param, int paramCount) {
        if (paramCount == 1) return;
        if (paramCount == 2) {
            switch (param) {
                case 0:
                    panelX = 160;
                    break;
                case 1:
                    panelX = 35;
                    break;
                case 2:
                    panelX = 0;
                    break;
                case 3:
                    if (showText(3, 1, emptySlots[(stage << 2) + 2], emptySlots[(stage << 2) + 3])) {
                        setScreen(21);
                    } else {
                        setScreen(15);
                    }
                    break;
            }
        }
    }

    private static int getScriptConstant(int index) {
        return scriptConstants[index - 100];
    }

    /**
     * Always returns the opcode's operand length so the caller can step over it; the opcode only
     * acts on the keyframe's exact tick. Opcode 100 sets an actor's move and AI types by id, and
     * 104 shakes the screen for the given number of frames.
     */
    private static int runScriptOpcode(int index, byte[] data, int offset, int currentStep, int startStep) {
        int arg = getScriptConstant(index);
        if (currentStep != startStep) return arg;

        switch (index) {
            case 100:
                // actor id, move type, AI type
                int id = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                offset += 2;
                short moveType = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                offset += 2;
                short AIType = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                Actor sprite = findSpriteById(id);
                sprite.setMode(moveType, AIType);
                break;
            case 104:
                // 屏幕震动
                int shakeFrames = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                shake(shakeFrames);
                break;
        }
        return arg;
    }

    /**
     * Keeps one 37-byte record in the store "/act.sav". Saving overwrites record 1 or adds it when
     * the store is empty. Loading reads record 1 into buffer, or sets canContinue when there is no
     * record. Any store error is swallowed, so a failed save or load leaves buffer as it was.
     */
    private static void saveGame(boolean isSaving) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("/act.sav", true);
            if (recordStore.getNumRecords() > 0) {
                if (isSaving) {
                    recordStore.setRecord(1, buffer, 0, 37);
                } else {
                    recordStore.getRecord(1, buffer, 0);
                }
            } else if (isSaving) {
                recordStore.addRecord(buffer, 0, 37);
            } else {
                canContinue = true;
                recordStore.closeRecordStore();
                return;
            }
            recordStore.closeRecordStore();
        } catch (Exception unused) {
        }
    }

    /**
     * Maps each key code to one bit so several keys fit in one int; digit keys 1 to 9 give bits 2
     * to 512 and 0 gives bit 1. Unlisted keys give 0 and are ignored.
     */
    private static int keyToBit(int key) {
        switch (key) {
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 48: return 1;
            case 35: return 1024;
            case 42: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -1: return 16384;
            case -2: return 32768;
            case -5: return 65536;
            case -6: return 262144;
            case -7: return 131072;
            default: return 0;
        }
    }

    /**
     * Checks five key sequences in turn on each call. Completing one resets its index and clears
     * input so the last key doesn't carry over: the first advances the stage, the second reloads
     * it, the third sets every frameTimes entry to 1, the fourth raises stats, sets elapsed to
     * 1000 and toggles auto-fire and stopTimeFlag, the fifth refills health and sets buffTimer,
     * cooldown2 and energy. The fourth and fifth also add an item while fewer than 5 are held.
     */
    private static void checkCheats() {
        if (isJustPressed(victoryKeys[victoryKeyIndex])) {
            victoryKeyIndex++;
            if (victoryKeyIndex == victoryKeys.length) {
                victoryKeyIndex = 0;
                System.out.println("CHEAT: victory!!");
                clearInput();
                advanceStage();
            }
        } else if (anyJustPressed()) {
            // A wrong key resets the index to 0 and is not itself counted as the first key.
            victoryKeyIndex = 0;
        }

        if (isJustPressed(restartKeys[restartKeyIndex])) {
            restartKeyIndex++;
            if (restartKeyIndex == restartKeys.length) {
                restartKeyIndex = 0;
                reloadStage(true);
                System.out.println("CHEAT: restart!!");
                clearInput();
            }
        } else if (anyJustPressed()) {
            restartKeyIndex = 0;
        }

        if (isJustPressed(clearMapKeys[mapIndex])) {
            mapIndex++;
            if (mapIndex == clearMapKeys.length) {
                if (frameTimes != null) {
                    for (int k = 0; k < frameTimes.length; k++) {
                        frameTimes[k] = 1;
                    }
                }
                System.out.println("CHEAT: clear all map");
                mapIndex = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            mapIndex = 0;
        }

        if (isJustPressed(powerUpKeys[powerUpKeyIndex])) {
            powerUpKeyIndex++;
            if (powerUpKeyIndex == powerUpKeys.length) {
                updateStats(true);
                elapsed = 1000;
                isAutoFire = !isAutoFire;
                if (isAutoFire && itemCount < 5) {
                    itemIds[itemCount] = 0;
                    itemPrices[itemCount] = 80;
                    itemLevels[itemCount] = 3;
                    itemCount++;
                }
                stopTimeFlag = !stopTimeFlag;
                System.out.println("CHEAT: power up");
                System.out.println("CHEAT: Got money");
                System.out.println("CHEAT: Stop Time");
                powerUpKeyIndex = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            powerUpKeyIndex = 0;
        }

        if (isJustPressed(healKeys[hpIndex])) {
            hpIndex++;
            if (hpIndex == healKeys.length) {
                health[activePlayer] = healthMax[activePlayer];
                buffTimer[activePlayer] = 250;
                if (itemCount < 5) {
                    itemIds[itemCount] = healthMax[activePlayer];
                    itemPrices[itemCount] = 80;
                    itemLevels[itemCount] = 1;
                    itemCount++;
                }
                cooldown2 = 300;
                energy = 300;
                System.out.println("CHEAT: Add Hp");
                System.out.println("CHEAT: Add Defend");
                System.out.println("CHEAT: CD");
                hpIndex = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            hpIndex = 0;
        }
    }

    /**
     * Latches the keys collected by keyPressed and keyReleased since the last call into the bits
     * the queries read, then empties the collectors. waitTime restarts at 1 on any frame with a
     * new press and otherwise counts frames since the last one.
     */
    private static void advanceInputFrame() {
        if (justPressedBits != 0) {
            waitTime = 0;
        }
        waitTime++;

        // comboCount goes to -1 when the held set changes, and back to 0 on the same call if any
        // key is held, then counts up each frame the set stays the same.
        if (buttonMask != heldBits) {
            comboCount = -1;
        }
        if (buttonMask != 0) {
            comboCount++;
        }

        buttonMask = heldBits;
        justPressedBits = pressedBits;
        releasedBits = releasedMask;
        pressedBits = 0;
        releasedMask = 0;
    }

    /**
     * Only collects bits; they become visible to isJustPressed after the next advanceInputFrame.
     */
    protected final void keyPressed(int key) {
        pressedBits |= keyToBit(key);

        // While a script runs in state 8, only the presses mapped to bits 32, 65536 and 131072 are
        // kept; any other press clears all input.
        if (anyScriptActive() && pressedBits != 131072 && pressedBits != 32 && pressedBits != 65536 && state == 8) {
            clearInput();
            return;
        }

        buttonMask |= pressedBits;
        heldBits |= pressedBits;
    }

    protected final void keyReleased(int key) {
        releasedMask |= keyToBit(key);
        heldBits &= ~releasedMask;
    }

    public static boolean isHeld(int bits) {
        return (buttonMask & bits) != 0;
    }

    public static boolean isJustPressed(int bits) {
        return (justPressedBits & bits) != 0;
    }

    public static boolean isReleased(int bits) {
        return (releasedBits & 65568) != 0;
    }

    private static boolean anyJustPressed() {
        return justPressedBits != 0;
    }

    /**
     * Drops every pending and latched key, so nothing counts as held or just pressed until keys
     * are pressed again.
     */
    private static void clearInput() {
        buttonMask = 0;
        heldBits = 0;
        justPressedBits = 0;
        releasedBits = 0;
        pressedBits = 0;
        releasedMask = 0;
    }

    protected final void pointerPressed(int x, int y) {
    }

    /**
     * Reads up to 14 tracks from resource "/19". Each one is wrapped in a ByteArrayInputStream so
     * playMusic can rewind it with reset() and replay it; missing entries stay null.
     */
    private static void loadMusicStreams() {
        try {
            openResource("/19");
            for (int i = 0; i < 14; i++) {
                byte[] data = readResource(i);
                if (data != null) {
                    midiStreams[i] = new ByteArrayInputStream(data);
                }
            }
            closeResource();
        } catch (Exception unused) {
        }
    }

    /**
     * Returns early when music is off, id is -1, or, unless forced, a player is already STARTED
     * (state 400). Otherwise the old player is stopped and closed, and a new MIDI player is built
     * from the rewound stream and started with the given loop count, where -1 loops forever.
     * musicFailed goes to -1 once start succeeds.
     */
    private static void playMusic(int unused, int id, int count, boolean force) {
        if (id == -1 || !musicEnabled) return;
        Player player = bgmPlayer;
        if (!force && player != null && player.getState() == 400) return;

        if (player != null) {
            stopPlayer();
            player.close();
            currentMusic = -1;
            System.gc();
        }

        currentMusic = id;
        try {
            InputStream stream = midiStreams[id];
            stream.reset();
            bgmPlayer = Manager.createPlayer(stream, "audio/midi");
            bgmPlayer.realize();
            stream.close();
        } catch (Exception unused2) {
        }

        player = bgmPlayer;
        try {
            player.setLoopCount(count);
            player.start();
            musicFailed = -1;
        } catch (Exception unused3) {
        }
    }

    private static void stopAllMusic() {
        stopPlayer();
        stopPlayer();
    }

    /**
     * Stops a STARTED player (400), which leaves it PREFETCHED (300), then deallocates it to free
     * its resources while keeping the player for reuse.
     */
    private static void stopPlayer() {
        try {
            Player p = bgmPlayer;
            if (p == null) return;

            if (p.getState() == 400) {
                p.stop();
            }
            if (p.getState() == 300) {
                p.deallocate();
            }
            currentMusic = -1;
        } catch (Exception unused) {
        }
    }

    /**
     * Loads dialog text and prepares the dialog panel; returns false only when startLine is -1.
     * Types 0, 4, 5 and 7 take one line. Other types take lines startLine..endLine, with a smaller
     * endLine treated as equal, and except for type 6 each line's first digit goes to dialogKinds,
     * e.g. "2Hello" gives kind 2 and text "Hello". Showing text also sets the player's state to 1
     * and clears bossMode and ended.
     */
    public static boolean showText(int type, int fileIndex, int startLine, int endLine) {
        if (startLine == -1) return false;

        dialogType = type;
        if (type == 0 || type == 4 || type == 5 || type == 7) {
            dialogLines[0] = strings[fileIndex][startLine];
        } else {
            if (endLine < startLine) endLine = startLine;
            dialogCount = (endLine - startLine) + 1;
            for (int i = 0; i < dialogCount; i++) {
                String line = strings[fileIndex][startLine + i];
                if (type == 6) {
                    dialogLines[i] = line.substring(0, line.length());
                } else {
                    dialogKinds[i] = line.charAt(0) - '0';
                    dialogLines[i] = line.substring(1, line.length());
                }
            }
            dialogIndex2 = 0;
        }

        panelHeight = 5;
        player.setState(1);
        bossMode = false;
        ended = false;
        return true;
    }

    /**
     * Fills a full-width band from y with height h, then draws two lines of two shades just above
     * and just below it.
     */
    private static void drawDivider(int unused, int y, int w, int h) {
        fillRectWithColor(graphics, -865048504, 0, y, 240, h);
        graphics.setColor(11577456);
        graphics.drawLine(0, y - 2, 240, y - 2);
        graphics.drawLine(0, y + h + 1, 240, y + h + 1);
        graphics.setColor(13684896);
        graphics.drawLine(0, y - 1, 240, y - 1);
        graphics.drawLine(0, y + h, 240, y + h);
    }

    private static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextColor(g, 16777215, s, x, y, anchor);
    }

    /**
     * drawString does not accept VCENTER (2) for text, so it is replaced by TOP (16) and y is
     * moved up half the font height to centre the text.
     */
    private static void drawTextColor(Graphics g, int color, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);
        if ((anchor & 2) != 0) {
            anchor = (anchor & -3) | 16;
            y -= fontHeight >> 1;
        }
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws characters one by one from x 40. A '|' followed by a digit draws an icon from
     * sprites[6] instead: '0' gives frame 9 and '1' to '9' give frames 0 to 8, it switches image
     * every 2 frames and is 26 pixels wide. The marker uses up three characters, e.g. "|3a" draws
     * frame 2.
     */
    private static void drawHudText(Graphics g, String s, int x, int y) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(16777215);

        int dx = 40;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|') {
                int frameIdx;
                if (s.charAt(i + 1) == '0') {
                    frameIdx = 9;
                } else {
                    frameIdx = s.charAt(i + 1) - '1';
                }
                sprites[6].drawFrame(graphics, frameIdx, (frameCounter / 2) % 2, dx, y + 13, 0, 0, 0);
                i += 2;
                dx += 26;
            } else {
                g.drawChar(s.charAt(i), dx, y, 0);
                dx += charWidth;
            }
        }
    }

    /**
     * Draws white text through drawColoredText, passing the fixed values 200 and 2.
     */
    private static void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        drawColoredText(g, 16777215, s, x, y, anchor, 200, 2);
    }

}
