/*
 * Static, shared game state and screen code for a 240x320 canvas: per-player values live in
 * two-slot arrays indexed by activePlayer, and derived stats are looked up from level-indexed
 * tables. A level change or save calls updateStats, which rebuilds scoreLimits, healthMax, speed,
 * armor, cost and cooldown values from bestScores. saveGame packs progress into fixed offsets of
 * saveBuffer2 before handing it to persistSave. loadGame resets progress to starting values but
 * keeps the bonus bytes already in that buffer. The screen routines (help pages, tutorial, weapon
 * select) are called once per frame: each redraws from scratch, reads edge-triggered input through
 * isJustPressed and leaves by calling setScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances and all screens share one copy of the game state.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {

    /**
     * Sprite slots by id: the help pages use 0, 6, 39 and 19, drawDigits reads its glyphs from 19,
     * and weapon select changes the variant of 39.
     */
    public static Sprite[] sprites;
    private static Sprite backdrop;
    private static Graphics graphics;
    /**
     * saveGame skips writing the stage link byte while this equals 61.
     */
    private static int state;
    /**
     * Screen that drawHelpPages returns to on exit; 2 also frees the help sprites and 14 resets
     * menuIndex.
     */
    private static int nextStep;
    private static int savedState;
    public static int frameCounter;
    private static int score;
    public static int cameraX;
    public static int boundTop;
    public static Actor cameraTarget;
    public static Actor allyActor;
    private static Sprite uiSprite;
    private static int page;
    private static int spriteIndex;
    private static int subFrame;
    /**
     * Slot 0 or 1 of every two-element array; the other slot is always reached as (activePlayer +
     * 1) % 2.
     */
    public static int activePlayer;
    public static int elapsed;
    /**
     * Level per slot, used as an index into scoreThresholds, expThresholds and the coarser /3 and
     * /5 tables; loadGame starts it at 1.
     */
    public static int[] bestScores = new int[2];
    public static int[] experience = new int[2];
    public static int[] scoreLimits = new int[2];
    public static int[] health = new int[2];
    public static int[] healthMax = new int[2];
    public static int[] health2 = new int[2];
    public static int[] armorLevels = new int[2];
    public static int[] buffTimer = new int[2];
    public static int[] speedValues2 = new int[2];
    public static int[] costValues = new int[2];
    public static int[] cooldowns2 = new int[2];
    public static int[] agility = new int[2];
    private static int cooldown2 = 300;
    public static int energy = 300;
    public static int[] combo = new int[2];
    private static int[] kills = new int[2];
    private static int[] hits = new int[2];
    private static int[] initialPos = new int[2];
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    public static int bonusValue;
    public static int bonusTimer;
    public static boolean paused;
    /**
     * Bit i is set once rewardTable row i has been reached by that slot, so each reward fires only
     * once.
     */
    private static int[] achievedMask = new int[2];
    private static boolean canContinue;
    public static int jumpCount;
    public static boolean falling;
    /**
     * Tutorial step; -1 means not started, and updateMenu moves it through 0..9.
     */
    public static int phase = -1;
    public static int pendingPhase;
    public static boolean hardMode = false;
    /**
     * Set to 30 at each tutorial step; the carried-object check in updateMenu only runs while it
     * is above zero.
     */
    public static int lives = 0;
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    private static boolean allKeysDone = false;
    private static int textWidth;
    private static int textHeight;
    /**
     * Weapon cursor: -1..2 for slot 0 and 0..2 for slot 1; the name arrays are read at cursorIndex
     * + 1.
     */
    static int cursorIndex = -1;
    private static int lastSelected;
    /**
     * Bit mask; getUpgradedValue only looks at its highest set bit among bits 0..4.
     */
    private static byte difficulty = 0;
    private static boolean messageShown;
    private static String message;
    public static int stage;
    private static boolean finished;
    private static boolean musicEnabled;
    private static boolean hintsOn;
    private static int menuIndex;
    private static boolean exitRequested;
    public static int killCount;
    private static int mode;
    public static Actor player;
    private static String[][] strings;
    /**
     * Save image: bytes 0-1 levels, shorts at 2-9, byte 12 stage link, 13-15 flags, 16-21 bonuses,
     * int at 28, bytes 32, 33 and 36.
     */
    private static byte[] saveBuffer2;
    private static int fontHeight;

    /**
     * Draws one page of the seven-page help screen and handles paging and exit. Sprites 6, 0, 39
     * and 19 are loaded on demand the first time. Page 6 is text only; pages 0-5 pair two text
     * lines with a looping demo animation.
     */
    private static void drawHelpPages() {
        int i = 2;
        // The backdrop is dropped and collected before loading so the help sprites have memory to
        // load into.
        if (backdrop != null) {
            backdrop = null;
            System.gc();
        }
        // Loading only starts when 6, 0 or 39 is missing; once started it fills any empty slot
        // among the four, including 19.
        if (sprites[6] == null || sprites[0] == null || sprites[39] == null) {
            try {
                // i is 2, so the sprites are read from the resource "/2".
                openResource("/" + i);
                if (sprites[6] == null) {
                    sprites[6] = loadSprite(6);
                    sprites[6].prepare(0, 0, -1, -1);
                    sprites[6].finishLoad();
                }
                if (sprites[0] == null) {
                    sprites[0] = loadSprite(0);
                    sprites[0].prepare(0, 0, -1, -1);
                    sprites[0].finishLoad();
                }
                if (sprites[39] == null) {
                    sprites[39] = loadSprite(39);
                    sprites[39].prepare(0, 0, -1, -1);
                    sprites[39].finishLoad();
                }
                if (sprites[19] == null) {
                    sprites[19] = loadSprite(19);
                    sprites[19].prepare(0, 0, -1, -1);
                    sprites[19].finishLoad();
                }
                closeResource();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // The frame, border lines and title tab are drawn at fixed positions for a 240x320 screen.
        GameCanvas.graphics.setColor(0x330d03);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0x7e3203);
        GameCanvas.graphics.fillRect(0, 0, 240, 5);
        GameCanvas.graphics.fillRect(0, 315, 240, 5);
        GameCanvas.graphics.drawLine(0, 6, 240, 6);
        GameCanvas.graphics.drawLine(0, 8, 240, 8);
        GameCanvas.graphics.drawLine(0, 313, 240, 313);
        GameCanvas.graphics.drawLine(0, 311, 240, 311);
        GameCanvas.graphics.setColor(0xb3b98d);
        GameCanvas.graphics.fillRect(4, 22, 232, 276);
        GameCanvas.graphics.setColor(0x068880);
        GameCanvas.graphics.fillRect(7, 25, 226, 270);
        GameCanvas.graphics.setColor(0xca7910);
        GameCanvas.graphics.drawRect(4, 22, 231, 276);
        GameCanvas.graphics.drawRect(7, 25, 225, 269);
        GameCanvas.graphics.drawRect(9, 27, 221, 265);
        GameCanvas.graphics.setColor(0xf9c202);
        GameCanvas.graphics.fillRect(77, 0, 86, 20);
        GameCanvas.graphics.setColor(0x9c050c);
        GameCanvas.graphics.fillRect(80, 0, 80, 19);
        GameCanvas.graphics.setColor(0x740603);
        GameCanvas.graphics.fillRect(80, 0, 80, 3);
        GameCanvas.graphics.fillRect(80, 12, 80, 4);
        GameCanvas.graphics.setColor(0x3a0302);
        GameCanvas.graphics.fillRect(80, 16, 80, 3);
        drawTextColor(GameCanvas.graphics, 0xffffff, strings[0][3], 120, 10, 3);
        if (page == 0) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][92], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][93], 40, 90);
            // frameCounter / 2 advances the animation every second tick and wraps it: at
            // frameCounter 13 with 4 frames, 6 % 4 gives frame 2.
            sprites[39].drawAnimation(GameCanvas.graphics, 2, frameCounter / 2 % sprites[39].getFrameCount(2), 80, 230, 0, 0, 0);
            sprites[0].drawAnimation(GameCanvas.graphics, 2, frameCounter / 2 % sprites[0].getFrameCount(2), 80, 230, 0, 0, 0);
        } else if (page == 1) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][94], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][95], 40, 90);
            // A new random animation index is picked only on every 30th tick, so each clip plays
            // for a while before it changes.
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(3, 6);
            }
            sprites[39].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1,
                    0, 0);
            sprites[0].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0, 0);
        } else if (page == 2) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][96], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][97], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(18, 21);
            }
            sprites[39].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 60, 230, 0, 0, 0);
            sprites[0].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 60, 230, 0, 0, 0);
        } else if (page == 3) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            // Every 20 ticks the demo restarts at animation 17 with subFrame 0. Sprite 6 stops at
            // frame 15 and sprite 0 at frame 8, so both hold their last pose until the next
            // restart.
            if (frameCounter % 20 == 0) {
                spriteIndex = 17;
                subFrame = 0;
            }
            sprites[6].drawAnimation(GameCanvas.graphics, 38, subFrame <= 15 ? subFrame : 15, 180, 200, 1, 0, 0);
            sprites[39].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1,
                    0, 0);
            sprites[0].drawAnimation(GameCanvas.graphics, spriteIndex, subFrame <= 8 ? subFrame : 8, 180, 230, 1, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][98], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][99], 40, 90);
            // subFrame only advances while page 3 is visible; other pages leave it where it
            // stopped.
            subFrame++;
        } else if (page == 4) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][102], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][103], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(6, 9);
            }
            sprites[39]
                    .drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1, 0, 0);
            sprites[0].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0,
                    0);
        } else if (page == 5) {
            uiSprite.drawFrame(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][109], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][110], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = 14;
            }
            sprites[39].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 0, 0,
                    0);
            sprites[0].drawAnimation(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0,
                    0);
        } else if (page == 6) {
            uiSprite.drawFrame(GameCanvas.graphics, 21, 0, 0, 0, 0, 0);
            // Strings 104..108 are stacked fontHeight apart, centred at x = 120.
            for (int i1 = 104; i1 <= 108; i1++) {
                drawText(GameCanvas.graphics, strings[0][i1], 120, 100 + fontHeight * (i1 - 104), 17);
            }

        }
        // Page indicator from 1/7 to 7/7; drawDigits renders the slash with its own glyph.
        drawDigits((page + 1) + "/" + 7, 186, 248, 0, 1);
        drawButtons(-1, 38);
        // Paging wraps both ways: forward from page 6 gives 7, which becomes 0, and back from page
        // 0 gives -1, which becomes 6. spriteIndex is zeroed so the new page starts at animation 0
        // until its next pick.
        if (isJustPressed(0x2040)) {
            page++;
            spriteIndex = 0;
            if (page >= 7) {
                page = 0;
            }
        } else if (isJustPressed(0x1010)) {
            page--;
            spriteIndex = 0;
            if (page < 0) {
                page = 6;
            }
        }


        // On exit the three demo sprites are released only when returning to screen 2; sprite 19
        // stays, since drawDigits uses it.
        if (isJustPressed(0x20000)) {
            if (nextStep == 2) {
                sprites[6] = null;
                sprites[0] = null;
                sprites[39] = null;
                System.gc();
            }
            if (nextStep == 14) {
                menuIndex = 0;
            }
            setScreen(nextStep);

        }
    }

    /**
     * The clip is reset first so an earlier, narrower clip cannot stop the black fill from
     * covering the whole screen.
     */
    private static void clearScreen() {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Checks every rewardTable row not yet marked for the active slot. Column 0 selects the
     * counter (0 killCount, 1 agility, 2 score, 3 kills) and column 1 is the threshold. For
     * example, a kind-3 row at index 2 with threshold 5 and kills at 5 sets bit 4 and shows the
     * reward message. Rows past index 31 share bits, because 1 << i wraps in an int.
     */
    private static void checkAchievements() {
        for (int i = 0; i < rewardTable.length; i++) {
            if ((achievedMask[activePlayer] & 1 << i) == 0) {
                boolean reached = false;
                switch (rewardTable[i][0]) {
                    case 0:
                        if (killCount >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    case 1:
                        if (agility[activePlayer] >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    case 2:
                        if (score >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    case 3:
                        if (kills[activePlayer] >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    default:
                        break;
                }
                if (reached) {
                    achievedMask[activePlayer] |= 1 << i;
                    showMessage(strings[0][167], true);
                }
            }
        }

    }

    /**
     * Direct lookup in expThresholds; the caller must pass an index inside the table.
     */
    public static int getCost(int index) {
        return expThresholds[index];
    }

    /**
     * Adds a bonus chosen by the highest set bit of difficulty to rankIndexes. The callers pass a
     * level here, not a separate index.
     */
    private static int getUpgradedValue(int sheathIndex) {
        // highest difficulty bit set decides the bonus
        int j = 4;
        // The scan runs from bit 4 down; with no bit set among 0..4, j ends at -1 and the default
        // case leaves the bonus at 0.
        for (; j >= 0; j--) {
            int k = 1 << j;
            if ((k & difficulty) != 0) {
                break;
            }
        }

        int l = 0;
        // Bits 0..4 map to bonuses 1, 3, 5, 7 and 10; difficulty 6 (bits 1 and 2) gives j = 2, so
        // the result is rankIndexes[sheathIndex] + 5.
        switch (j) {
            case 0:
                l = 1;
                break;

            case 1:
                l = 3;
                break;

            case 2:
                l = 5;
                break;

            case 3:
                l = 7;
                break;

            case 4:
                l = 10;
                break;

            default:
                break;
        }
        return rankIndexes[sheathIndex] + l;
    }


    /**
     * Starts a fresh profile: levels at 1, counters cleared, stage 10, flags reset. Only the six
     * bonus bytes already in saveBuffer2 carry over. It then saves at once, so the buffer matches
     * the reset state.
     */
    private static void loadGame() {
        bestScores[0] = 1;
        bestScores[1] = 1;
        experience[0] = 0;
        experience[1] = 0;
        agility[0] = 0;
        agility[1] = 0;
        combo[0] = 0;
        combo[1] = 0;
        kills[0] = 1;
        kills[1] = 1;
        hits[0] = 0;
        hits[1] = 0;
        initialPos[0] = 0;
        initialPos[1] = 0;
        stage = 10;
        finished = true;
        musicEnabled = false;
        hintsOn = false;
        canContinue = false;
        // Buffer bytes are signed, so stored values above 127 come back negative.
        bonusA = saveBuffer2[16];
        bonusB = saveBuffer2[17];
        bonusC = saveBuffer2[18];
        bonusD = saveBuffer2[19];
        bonusValue = saveBuffer2[20];
        bonusTimer = saveBuffer2[21];

        saveGame();
    }

    /**
     * Serialises the current state into saveBuffer2 at fixed offsets and persists it. The level
     * tables are refreshed through updateStats(false) on the way, without refilling health.
     */
    private static void saveGame() {
        System.out.println("Saving Game Data.... now save level " + stage);
        writeByte(saveBuffer2, 0, bestScores[0]);
        writeByte(saveBuffer2, 1, bestScores[1]);
        // The short cast keeps only the low 16 bits, so experience above 32767 is stored wrapped.
        writeShort(saveBuffer2, 2, (short) experience[0]);
        writeShort(saveBuffer2, 4, (short) experience[1]);
        writeShort(saveBuffer2, 6, (short) agility[0]);
        writeShort(saveBuffer2, 8, (short) agility[1]);
        // 0x200 has only bit 9 set, and a long shift uses the low six bits of stage, so byte 12 is
        // skipped for stage 9 (or any stage that is 9 mod 64) and while state is 61.
        if ((0x200L & (1L << stage)) == 0L && state != 61) {
            writeByte(saveBuffer2, 12, stageLinks[stage][2]);
        }
        writeByte(saveBuffer2, 13, finished ? 1 : 0);
        writeByte(saveBuffer2, 14, musicEnabled ? 1 : 0);
        writeByte(saveBuffer2, 15, hintsOn ? 1 : 0);
        updateStats(false);
        writeByte(saveBuffer2, 16, bonusA);
        writeByte(saveBuffer2, 17, bonusB);
        writeByte(saveBuffer2, 18, bonusC);
        writeByte(saveBuffer2, 19, bonusD);
        writeByte(saveBuffer2, 20, bonusValue);
        writeByte(saveBuffer2, 21, bonusTimer);
        writeInt(saveBuffer2, 28, elapsed);
        // -1 marks that no player actor exists when the save is made.
        if (player != null) {
            writeByte(saveBuffer2, 32, player.sprite.getId());
        } else {
            writeByte(saveBuffer2, 32, -1);
        }
        writeByte(saveBuffer2, 36, (int) difficulty);
        writeByte(saveBuffer2, 33, mode);
        persistSave(true);
    }

    /**
     * Raises the level of both slots by one while the active slot is below 29, so the active slot
     * never passes 29. Experience of both slots is cleared, jump and pause state are reset, and
     * the stat tables are rebuilt with the active slot's health refilled. For example, levels {5,
     * 5} become {6, 6}.
     */
    public static void advanceLevel() {
        if (bestScores[activePlayer] < 29) {
            bestScores[activePlayer] = bestScores[activePlayer] + 1;
            int j = (activePlayer + 1) % 2;
            bestScores[j] = bestScores[j] + 1;
        }
        experience[activePlayer] = 0;
        experience[(activePlayer + 1) % 2] = 0;
        jumpCount = 0;
        falling = true;
        paused = false;
        updateStats(true);
    }

    /**
     * Rebuilds derived stats from each slot's level. scoreLimits and costValues use the level
     * itself, healthMax and armorLevels use level / 3, and speed uses level / 5. At level 7 that
     * gives costs[2] and speedValues[1]. Only the active slot's health is refilled, and only when
     * updateHealth is true.
     */
    private static void updateStats(boolean updateHealth) {
        scoreLimits[0] = scoreThresholds[bestScores[0]];
        scoreLimits[1] = scoreThresholds[bestScores[1]];
        healthMax[0] = costs[bestScores[0] / 3];
        healthMax[1] = costs[bestScores[1] / 3];
        speedValues2[0] = speedValues[bestScores[0] / 5];
        speedValues2[1] = speedValues[bestScores[0] / 5];
        armorLevels[0] = cooldowns[bestScores[0] / 3];
        armorLevels[1] = cooldowns[bestScores[0] / 3];
        costValues[0] = expThresholds[bestScores[0]];
        costValues[1] = expThresholds[bestScores[1]];
        cooldowns2[0] = getUpgradedValue(bestScores[0]);
        cooldowns2[1] = getUpgradedValue(bestScores[1]);
        if (updateHealth) {
            health[activePlayer] = healthMax[activePlayer];
        }
    }

    // tutorial steps: show key hints until each direction was pressed, then run the scripted lessons
    private static void updateMenu() {
        // A hint stays on screen for each of the four tutorial keys until that key has been
        // pressed once in phase 0.
        if (!flagA) {
            player.showHint(158, 6, 34, 302);
        }
        if (!flagB) {
            player.showHint(158, 6, 36, 302);
        }
        if (!flagC) {
            player.showHint(158, 6, 35, 302);
        }
        if (!flagD) {
            player.showHint(158, 6, 37, 302);
        }
        // While the tutorial runs, the player is made to carry the object for the phase: 15 +
        // phase, with 15 for phase 0 and 16 or 17 in phase 2 depending on hardMode. Object 15 is
        // never forced, and the check is skipped while the player is in state 6, 7 or 8.
        if (lives > 0 && phase != -1) {
            int val0 = 15 + phase;
            if (phase == 0) {
                val0 = 15;
            } else if (phase == 2) {
                if (hardMode) {
                    val0 = 16;
                } else {
                    val0 = 17;
                }
            }

            if ((player.carried == null || player.carried.state != val0) && val0 != 15 && player.state != 6 &&
                    player.state != 7 && player.state != 8) {
                player.setCarried(val0, player.x, player.y);
            }
        }
        // These resources are zeroed on every call, so phase 2 (buffTimer 250) and phase 3 (energy
        // 300) are the only steps where they are available.
        buffTimer[activePlayer] = 0;
        energy = 0;
        cooldown2 = 0;

        switch (phase) {
            // First call: request step code 1, give 30 lives, clear the four key flags and move to
            // phase 0.
            case -1:
                Actor.stepCode = 1L;
                lives = 30;
                phase++;
                flagA = false;
                flagB = false;
                flagC = false;
                flagD = false;
                break;
            case 0:
                if (isJustPressed(0x4004)) {
                    flagA = true;
                }
                if (isJustPressed(0x1010)) {
                    flagB = true;
                }
                if (isJustPressed(0x2040)) {
                    flagD = true;
                }
                if (isJustPressed(0x8100)) {
                    flagC = true;
                }
                // Once all four keys are seen, stepReady is cleared and step code 10 is requested;
                // allKeysDone keeps this from repeating every frame.
                if (flagA && flagB && flagC && flagD && !allKeysDone) {
                    Actor.stepReady = false;
                    Actor.stepCode = 10L;
                    allKeysDone = true;
                }
                // The phase advances only on a stepReady that arrives after that request, then
                // script 1 starts.
                if (Actor.stepReady && allKeysDone) {
                    lives = 30;
                    Actor.stepReady = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                    Actor.stepCode = 1L;
                }
                break;
            case 1:
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    lives = 30;
                    phase++;
                    resetScripts();
                    startScript(phase);
                    Actor.stepCode = 1L;
                }
                break;
            case 2:
                buffTimer[activePlayer] = 250;
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    phase++;
                    lives = 30;
                    resetScripts();
                    startScript(phase);
                    Actor.stepCode = 1L;
                }
                break;
            case 3:
                energy = 300;
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    phase = 4;
                    lives = 30;
                    resetScripts();
                    startScript(4);
                    Actor.stepCode = 1L;
                }
                break;
            // Phase 4 jumps straight to 7 while starting script 5, so phases 5 and 6 are not
            // reached along this path, and no new step code is set here.
            case 4:
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    lives = 30;
                    phase = 7;
                    resetScripts();
                    startScript(5);
                }
                break;
            case 5:
                energy = 0;
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                }
                break;
            case 6:
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                }
                break;
            case 7:
                if (Actor.stepReady) {
                    Actor.stepReady = false;
                    phase++;
                    // The player state is reset to 0 as the scripted lessons end.
                    player.setState(0);
                }
                break;
            default:
                break;
        }
        // Checked after the switch, so phase 8 starts its script and becomes 9 in the same frame
        // it was reached.
        if (phase == 8) {
            resetScripts();
            startScript(phase);
            phase++;
        }
        // The tutorial leaves for screen 15 only after every script has finished.
        if (phase == 9) {
            if (!anyScriptActive()) {
                setScreen(15);
            }
        }
    }

    /**
     * Formats value as a decimal string and draws it with the sprite digit font through drawDigits
     * on the shared graphics.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, int colorIndex, int option) {
        String s = "" + value;
        drawDigits(s, x, y, colorIndex, option);
    }

    /**
     * Draws a string of digits and slashes with glyphs from sprite 19. Bit 8 of colorIndex
     * right-aligns, bit 1 centres horizontally, bit 0x20 bottom-aligns and bit 2 centres
     * vertically. Each character maps to frame c - '0' + 84, and '/' maps to frame 40, so "3/7"
     * draws frames 87, 40 and 91.
     */
    private static void drawDigits(String text, int x, int y, int colorIndex, int option) {
        // digit glyphs start at frame 84 of sprite 19, '/' is frame 40
        int[] theFont = new int[]{84, 5, 7, 0};
        // Measuring is done only when an alignment bit is set; otherwise x and y are used as the
        // top-left corner.
        if ((colorIndex & 0x2b) != 0) {
            textWidth = 0;
            textHeight = theFont[2];
            int width = 0;
            for (int n = 0; n < text.length(); n++) {
                char c = text.charAt(n);
                int frame = c - 48 + theFont[0];
                if (c == '/') {
                    frame = 40;
                }
                // A glyph's width is the width of the first module in its frame record, read as
                // unsigned; theFont[3] adds the spacing, 0 here.
                int module = sprites[19].frameModules[sprites[19].frameOffsets[frame] << 2] & 0xff;
                width += (sprites[19].moduleWidths[module] & 0xff) + theFont[3];
            }
            if (width > textWidth) {
                textWidth = width;
            }
            if ((colorIndex & 8) != 0) {
                x -= textWidth;
            } else if ((colorIndex & 1) != 0) {
                // Centring shifts by half the measured width: with width 15, x moves left by 7.
                x -= textWidth >> 1;
            }
            if ((colorIndex & 0x20) != 0) {
                // Height always comes from theFont[2], 7 pixels, not from the glyphs.
                y -= textHeight;
            } else if ((colorIndex & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int drawX = x;
        int drawY = y;
        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            int frame = c - 48 + theFont[0];
            if (c == '/') {
                frame = 40;
            }

            int module = sprites[19].frameModules[sprites[19].frameOffsets[frame] << 2] & 0xff;
            // The same width is added after drawing each glyph, so drawing matches the measurement
            // used for alignment.
            sprites[19].drawFrame(graphics, frame, drawX, drawY, 0, 0, 0);
            drawX += (sprites[19].moduleWidths[module] & 0xff) + theFont[3];
        }
    }

    /**
     * Weapon selection screen. Slot 0 chooses from four entries (cursor -1..2) and slot 1 from
     * three (0..2). Confirming equips the cursor entry unless the stage is too low, in which case
     * a modal message is shown. Left and right keys leave for screens 31 and 32, and the back key
     * for screen 8.
     */
    private static void drawWeaponSelect() {
        uiSprite.drawFrame(graphics, 25, 0, 0, 0, 0, 0);
        uiSprite.drawFrame(graphics, 3, 59, 16, 0, 0, 0, true);
        if (activePlayer == 0) {
            // Slot 0 uses fixed preview frames per cursor value; slot 1 uses frame 161 + cursor.
            switch (cursorIndex) {
                case -1:
                    uiSprite.drawFrame(graphics, 158, 0, 0, 0, 0, 0);
                    break;
                case 0:
                    uiSprite.drawFrame(graphics, 29, 0, 0, 0, 0, 0);
                    break;
                case 1:
                    uiSprite.drawFrame(graphics, 28, 0, 0, 0, 0, 0);
                    break;
                case 2:
                    uiSprite.drawFrame(graphics, 159, 0, 0, 0, 0, 0);
                    break;
                default:
                    break;
            }
            drawText(graphics, swordNames[cursorIndex + 1], 120, 62, 3);
        } else {
            uiSprite.drawFrame(graphics, 161 + cursorIndex, 0, 0, 0, 0, 0);
            drawText(graphics, chainNames[cursorIndex + 1], 120, 62, 3);
        }
        graphics.setClip(0, 0, 240, 320);
        uiSprite.drawFrame(graphics, 12, 40, 46, 0, 0, 0, true);
        uiSprite.drawFrame(graphics, 13, 40, 96, 0, 0, 0, true);
        // Description lines are strings 282 + cursor and 286 + cursor, so slot 0's cursor -1 reads
        // 281 and 285.
        drawTextColor(graphics, 0x000000, strings[0][282 + cursorIndex], 45, 200, 20);
        drawTextColor(graphics, 0x000000, strings[0][286 + cursorIndex], 45, 215, 20);
        graphics.setClip(0, 0, 240, 320);
        // While the message is up, the rest of the screen takes no input; the confirm mask only
        // closes it.
        if (messageShown) {
            drawMessageLines();
            drawTextCentered(graphics, message, 120, 160, 17);
            drawButtons(37, -1);
            if (isJustPressed(0x00050020)) {
                messageShown = false;
            }
        } else {
            // The current cursor entry is the equipped one, so the equipped label replaces the
            // confirm prompt.
            if (cursorIndex == lastSelected) {
                drawTextColor(graphics, 0, "已装备", 135, 200, 20);
                drawButtons(-1, 38);
            } else {
                uiSprite.drawFrame(graphics, 0, 0, 10, 0, 0, 0, true);
                drawButtons(37, 38);
            }

            if (isJustPressed(0x1010)) {
                setScreen(31);
            } else if (isJustPressed(0x2040)) {
                setScreen(32);
            } else if (isJustPressed(0x20000)) {
                exitRequested = true;
                setScreen(8);
            }

            drawButtons(-1, 38);
            // Slot 1 wraps with (c + 3) % 3, so 0 - 1 becomes 2. Slot 0 wraps over -1..2 by hand:
            // below -1 goes to 2, and 3 goes to -1.
            if (isJustPressed(0x4004)) {
                cursorIndex--;
                if (activePlayer != 0) {
                    cursorIndex = (cursorIndex + 3) % 3;
                } else if (cursorIndex < -1) {
                    cursorIndex = 2;
                }
            } else if (isJustPressed(0x8100)) {
                cursorIndex++;
                if (activePlayer != 0) {
                    cursorIndex = (cursorIndex + 3) % 3;
                } else if (cursorIndex >= 3) {
                    cursorIndex = -1;
                }
            } else if (isJustPressed(0x50020)) {
                // Entry 2 needs stage 4 or later and entry 1 needs stage 2 or later; lower stages
                // set the message instead of equipping.
                if (stage < 4 && cursorIndex == 2) {
                    messageShown = true;
                    message = "只有在第五关及以后才能使用该武器";
                } else {
                    if (stage < 2 && cursorIndex == 1) {
                        messageShown = true;
                        message = "只有在第三关及以后才能使用该武器";
                    } else {
                        // Equipping only records the choice; for slot 0 it also switches sprite 39
                        // to the matching variant.
                        lastSelected = cursorIndex;
                        if (activePlayer == 0) {
                            sprites[39].setVariant(cursorIndex);
                        }
                    }
                }
            }
        }
    }
}
