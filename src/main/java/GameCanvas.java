/*
 * Keeps the whole game's state in static fields of one full-screen MIDP canvas that can also be
 * run as a Runnable. The static initializer runs once per class load: it sizes the actor, layer,
 * free-slot and save buffers and fixes the key sequences and other small tables. The constructor
 * then resets the run state and seeds the random generator. The platform brackets every
 * interruption with hideNotify and showNotify: the first records and stops any playing background
 * music and marks the canvas paused; the second clears the pause, resets or redirects the state
 * and schedules the music to restart. Because every field is static, a second instance would share
 * and overwrite the same data.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implementing GameTables and LevelData lets this class use their constants unqualified; as a
 * Runnable it can be handed to a Thread.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable
{
    private static Sprite mainImages, secondImages, backdrop;
    public static Sprite[] sprites;
    private static Random random;
    private static Graphics graphics, backGraphics;
    /**
     * state is the screen code that showNotify tests against fixed values, and nextStep is reset
     * to -1 by the constructor.
     */
    private static int state, nextStep;
    private static int savedState;
    /**
     * Public, and forced back to 0 by showNotify unless state is one of the values listed there.
     */
    public static int gameState;
    private static long frameStartTime, frameElapsed;
    private static int idleTimer;
    private static int score;
    /**
     * Set true by hideNotify and false by showNotify and the constructor, so it tracks whether the
     * canvas is currently hidden.
     */
    private static boolean paused2;
    private static int scrollOffset2;
    public static int cameraX, cameraY, cameraX2, drawCount;
    private static int cameraVelX, cameraVelY;
    private static int scrollLimitX, scrollLimitY;
    public static int boundLeft, boundRight, boundTop, boundBottom;
    private static int cameraSpeed;
    private static int lastFocusY;
    private static boolean cameraLocked;
    /**
     * Four fixed slots, so any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static short[] keyStates = new short[4];
    private static int soundId = 1;
    public static int animSpeed = 2;
    private static int smoothFlag = 4;
    private static boolean pendingFlag = false;
    public static Actor cameraTarget;
    private static int scrollOffset;
    public static Actor allyActor;
    private static int highlightOffset = 0, highlightStep = 0;
    private static int[] tileUndoStack = new int[500];
    private static int lastIndex = -1;
    static int loadStep;
    private static boolean shakeDirection;
    private static Sprite currentBackground;
    private static Sprite introSprite, uiSprite, heroSprite, tempImages;
    private static Sprite hudSprite, cutsceneSpriteA, bgSpriteA, bgSpriteB;
    private static int cutsceneStep;
    private static boolean cutsceneFlash;
    private static int animIndex, animOffsetX, animTimer;
    private static int page, spriteIndex, subFrame;
    public static int activePlayer, elapsed;
    /**
     * Each of these arrays has exactly two entries, so only indices 0 and 1 are valid.
     */
    public static int[] bestScores = new int[2], experience = new int[2], rangeValues = new int[2], health = new int[2], healthMax = new int[2], health2 = new int[2], armorLevels = new int[2], buffTimer = new int[2], speedValues2 = new int[2], costValues = new int[2];
    public static int attackCooldown = 0, cooldowns2[] = new int[2], agility[] = new int[2];
    private static int cooldown2 = 300;
    public static int energy = 300;
    public static int[] combo = new int[2];
    private static int[] kills = new int[2], hits = new int[2];
    public static int[] levelPicks = new int[2];
    private static int[] initialPos = new int[2];
    private static int bonusA, bonusB, bonusC, bonusD;
    public static int bonusValue, bonusTimer;
    public static boolean paused;
    private static int idleTimer2;
    private static int[] achievedMask = new int[2];
    private static boolean canContinue;
    public static int jumpCount;
    public static boolean falling;
    public static int phase = -1;
    public static String phaseText;
    private static int transitionTimer;
    public static int pendingPhase;
    public static boolean hardMode = false;
    public static int lives = 0;
    private static boolean flagA = false, flagB = false, flagC = false, flagD = false;
    private static boolean allKeysDone = false;
    private static Actor lastHit = null, nearest = null, target2 = null, pending = null;
    private static int textWidth, textHeight;
    private static int dialogIndex;
    private static boolean dirty;
    static int cursorIndex = -1;
    private static int subState = 0, lastSelected, selectedItem = 0;
    private static byte difficulty = 0;
    private static boolean messageShown;
    private static String message;
    public static int[] frameTimes;
    private static int boxX, boxY, boundsWidth, boundsHeight;
    public static int cursorIndex2;
    private static int pulseValue;
    public static int currentWorld;
    private static boolean finished;
    private static boolean musicEnabled, hintsOn;
    public static boolean dialogOpen, fading, active, ended, bossMode;
    private static int shopItemCount;
    private static int[] counters;
    private static boolean levelActive;
    private static boolean stageDone = false;
    public static int[] checkpoints;
    public static int[][] enemyData;
    private static int enemyCount;
    public static Actor boss;
    public static boolean  invincible;
    private static int fadeAlpha;
    private static int cooldown;
    private static int fadeStep;
    private static int barOffset;
    private static int blinkCount;
    private static int loadProgress;
    private static int pendingScreen;
    private static int[] mainMenu = {48, 49};
    private static int[] subMenuA = {27, 28, 30, 32, 33, 34};
    private static int[] subMenuB = {27, 28, 21, 30, 32, 33, 34};
    private static int[] menuArrayA = {1, 2, 3, 4, 5, 6};
    private static int[] bottomLayout = {1, 2, 181, 3, 4, 5, 6};
    private static int[] loadLayout = {45, 18, 30, 32};
    private static int menuIndex, leftIndex;
    private static boolean scrollingDown, scrollingUp;
    private static int scrollDelay;
    private static int menuIndex2;
    private static int resultCode;
    private static boolean exitRequested;
    private static int animX, animY;
    private static boolean introDone;
    private static int  fadeMode, fadeValue, fadeTarget, fadeCount;
    private static boolean effectActive;
    static Sprite particleSprite;
    private static Actor[] particles;
    private static int spawnCooldown;
    private static int activeParticles;
    private static int panelX;
    private static int currentShade;
    private static Actor effectActor;
    public static int loadStep2;
    public static int pickupCount;
    public static long startTime;
    public static int killCount;
    public static boolean gameOverShown;
    private static int lastDamage;
    public static int lastSpawnIndex;
    public static Actor activeTarget;
    public static int targetCount;
    public static boolean lockedA, lockedB, lockedC;
    private static String message2;
    private static int messageDuration;
    private static int messageWidth;
    public static Actor bossActor;
    private static int mode;
    /**
     * Five entries, the same count that the static initializer assigns to shopItemCount; the three
     * item arrays must keep that length together.
     */
    public static int[] itemIds = new int[5];
    public static int itemCount;
    public static int[] itemPrices = new int[5], itemLevels = new int[5];
    private static Image background;
    public static int leftLimit, rightLimit;
    public static Actor player, target;
    private static int layerCount;
    /**
     * Sized 600 by a literal, which matches layerCount; layers, freeSlots and saveFlags use
     * layerCount, so both numbers have to change together.
     */
    public static Actor actors[];
    public static int actorCount;
    private static Actor[] layers;
    private static int sortedCount;
    /**
     * freeSlots has one entry per layer slot, and freeCount starts at 0 in the static initializer.
     */
    private static int[] freeSlots;
    private static int freeCount;
    private static int poolSize;
    private static Actor[] activeScripts;
    private static int activeScriptCount;
    private static byte[] saveBuffer;
    private static byte[] saveFlags;
    private static byte[] levelData;
    private static int idStart, idEnd;
    private static int totalSteps;
    private static int hasEvent[];
    private static int hasKey[];
    private static int hasDoor[];
    public static int cellSize;
    private static int mapHeight;
    private static int mapWidth, mapHeight2;
    private static byte[] collisionMap;
    private static byte[] mapAttrs;
    private static byte[] tileData;
    private static byte[] tileIndexMap;
    private static byte[] tileAttrMap;
    private static int mapCols, mapRows;
    private static int[] randomTable;
    private static String[][] strings;
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short indexCount;
    private static int[] indexOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer;
    private static String[] extraStrings;
    private static byte[][][] scriptData;
    private static short[] scriptEntries;
    private static short[] scriptCounters;
    private static int[][] scriptPositions;
    private static boolean loaded;
    private static int fadeFrames;
    private static boolean inDialog;
    private static boolean clearPending;
    private static int lastState;
    static boolean endingFlag;
    private static int[] scriptConstants;
    private static byte[] saveBuffer2;
    private static int justPressedBits;
    private static int pressedBuffer, heldBits, pressedAccum;
    static int comboCount;
    private static int releasedBits;
    private static int releasedBuffer;
    private static int frameCount;
    private static int[] victoryCheat;
    private static int[] restartCheat, mapCheat, powerCheat, hpCheat, cheatCode;
    private static boolean cheatActive;
    private static int cheatPos, pendingA;
    private static int pendingB, mapIndex, pendingD;
    static boolean powerToggle;
    private static boolean stopTimeFlag;
    private static int hpIndex;
    /**
     * Its state is compared with 400, the MMAPI value for a started Player, when the canvas is
     * hidden.
     */
    private static Player bgmPlayer;
    private static boolean musicEnabled2;
    private static int currentMusic;
    /**
     * Holds the track number to restart after an interruption; -1, set in the static initializer,
     * means nothing is waiting.
     */
    private static int musicFailed;
    /**
     * Set to 3 by showNotify so the music restart waits a few frames instead of starting at once.
     */
    private static int delayFrames;
    private static InputStream[] midiStreams;
    private static int transitionType2;
    private static int[] delayTable;
    public static int dialogType;
    private static int dialogIndex2;
    private static int dialogCount;
    private static String[] dialogLines;
    private static int[] dialogKinds;
    public static int lastTextAction;
    private static int panelHeight;
    private static Image[] images;
    private static int menuTimeout;
    private static int menuTextWidth;
    private static boolean bonusMode;
    public static int cameraDelay;
    private static Font font;
    private static int charWidth, fontHeight;
    private static int fadeStep2;
    public static boolean transitionActive;
    private static int transitionType;
    private static int transitionStep;
    public static boolean transitionReversing;
    private static boolean needsRedraw;
    private static String exitPrompt;
    private static int spawnCount;
    private static boolean battleOver;
    private static int[] colorPalette;
    private static int scrollY;
    private static int textHeight2;
    private static int waitTimer;
    public static int startStage;
    public static int stageStep;
    private static String messageText;
    private static int lineCount;
    private static String[] lines;
    private static int lineRevealCount;

    /**
     * Runs once when the class is loaded, before the constructor, so these values survive every
     * later construction; only the fields the constructor assigns are reset per instance.
     */
    static
    {
        int[] baseColors = {14155832, 15249408, 2154496, 1110240};
        String[] comboStrings = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        // shopItemCount and counters share the value 5, matching the five-entry item arrays.
        shopItemCount = 5;
        counters = new int[5];
        stageDone = false;
        checkpoints = new int[2];
        fadeStep = 0;
        (new int[1])[0] = 59;
        exitRequested = false;
        int[] slopeTableA = {0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889,
                -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 0, 0, 0, 0, 0, 0, 0,
                5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889,
                5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889};
        int[] slopeTableB = {0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889,
                -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
                -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
                -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 5701889, 5701889, 5701889,
                5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889};
        int[] slopeTableC = {0, 0, 0, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889};
        // At most 30 particles can exist at once, because the array never grows.
        particles = new Actor[30];
        itemIds = new int[5];
        itemPrices = new int[5];
        itemLevels = new int[5];
        // layerCount has to be assigned before the next lines, since layers, freeSlots, saveBuffer
        // and saveFlags are all sized from it.
        layerCount = 600;
        actors = new Actor[600];
        layers = new Actor[layerCount];
        freeSlots = new int[layerCount];
        freeCount = 0;
        poolSize = 10;
        activeScripts = new Actor[10];
        // Fourteen bytes per layer slot: with layerCount 600 this is 8400 bytes, and saveFlags
        // adds one byte per slot.
        saveBuffer = new byte[layerCount * 14];
        saveFlags = new byte[layerCount];
        // The chained assignment sets three values in one step: idStart is 56 plus the TextData
        // entry count plus 18, idEnd is one more and totalSteps one more again; with 10 entries
        // that gives 84, 85 and 86.
        totalSteps = (idEnd = (idStart = 56 + TextData.entries.length + 18) + 1) + 1;
        // hasEvent gets 45 zeroed slots, hasKey four and hasDoor two, all starting cleared.
        hasEvent = new int[45];
        hasKey = new int[]{0, 0, 0, 0};
        hasDoor = new int[]{0, 0};
        strings = new String[2][];
        extraStrings = new String[0];
        inDialog = false;
        clearPending = false;
        lastState = -1;
        endingFlag = false;
        // Five fixed values stored in one array.
        scriptConstants = new int[]{6, 2, 2, 0, 2};
        saveBuffer2 = new byte[37];
        // Each of these sequences holds four single-bit values; the first three (4, 2, 2) are
        // shared and only the last entry tells them apart.
        victoryCheat = new int[]{4, 2, 2, 512};
        restartCheat = new int[]{4, 2, 2, 256};
        int[] keyMaskC = {4, 2, 2, 128};
        mapCheat = new int[]{4, 2, 2, 2};
        powerCheat = new int[]{4, 2, 2, 4};
        hpCheat = new int[]{4, 2, 2, 8};
        int[] keyMaskD = {2, 2, 2, 2};
        // Unlike the sequences above, this one begins 2, 1, 1 and ends with the same 512 as
        // victoryCheat.
        cheatCode = new int[]{2, 1, 1, 512};
        int[] keyMaskE = {128, 128, 128, 128};
        pendingA = 0;
        pendingB = 0;
        mapIndex = 0;
        stopTimeFlag = false;
        int[] directions = {-1, 1};
        musicEnabled2 = true;
        // Starting at -1 keeps showNotify from scheduling a music restart before hideNotify has
        // ever recorded a track.
        musicFailed = -1;
        // Fourteen stream slots, so track numbers used as indices must stay between 0 and 13.
        midiStreams = new InputStream[14];
        // Four ascending delay values, with 0 first.
        delayTable = new int[]{0, 30, 60, 100};
        // dialogLines and dialogKinds are parallel arrays of 30 entries each, so an index valid
        // for one is valid for the other.
        dialogLines = new String[30];
        dialogKinds = new int[30];
        short[][] waveTables = {{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] layoutOffsets = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
        short[][] emitterParams = {{300, 45, 0, 1000, 20, 0, 20, 100, 200, 200, 1},
                {300, 45, 5000, 2500, 200, 0, 10, 100, 200, 200, 1}, {300, 45, 0, 0, 0, 0, 1, 20, 10, 200, 1},
                {300, 45, 0, 0, 0, 0, 1, 100, 2, 200, 1}, {200, 90, 1000, 4000, 80, 0, 20, 300, 200, 200, 1},
                {300, 45, 5000, 2500, 200, 0, 20, 500, 40, 200, 1}, {200, 180, 2000, 4000, 50, 0, 10, 100, 200, 200, 1},
                {300, 90, 5000, 1000, 100, 0, 20, 100, 200, 200, 1},
                {15, 135, 5000, 1500, 200, 0, 100, 100, 900, 200, 1}, {245, 120, 0, 0, 40, 0, 4, 200, 10, 500, 1},
                {265, 15, 0, 0, 100, 0, 4, 90, 100, 200, 1}, {30, 100, -3000, 2000, 80, 0, 7, 90, 40, 200, 1},
                {270, 1, -100, 0, 0, 0, 1, 10, 20, 200, 1}, {270, 1, 1500, 0, 150, 0, 1, 100, 30, 200, 1},
                {240, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}, {282, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}};
        short[][] weaponParams = {{0, 0, 600, 180, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0}, {1, 0, 250, 75, 0, 0, 0},
                {2, 0, 500, 50, 0, 0, 0}, {3, 0, 1000, 300, 0, 0, 5}, {3, 0, 500, 225, 0, 0, 5},
                {3, 0, 1000, 300, 0, 0, 5}, {0, 0, 500, 150, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0},
                {4, 0, 400, 1600, 0, 0, 30}, {3, 0, 1000, 4000, 0, 0, 30}, {4, 0, 400, 1600, 0, 0, 30},
                {1, 5, 200, 2, 0, 0, 30}, {5, 0, 1000, 10, 0, 0, 0}, {6, 0, 1100, 11, 0, 0, 0},
                {6, 0, 1100, 11, 0, 0, 0}};
        short[][] hitBoxes = {{-7, -44, -16, -17, 0, 16}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-15, -2, -30, -50, 0, 30}, {0, -55, -30, -50, 0, 30}};
        // Starts true, while stageStep below starts at 1 and lines holds up to ten strings.
        battleOver = true;
        colorPalette = new int[]{-1141336064, -1711761408, 2012780544, 1442355200, 2012780544, -1711761408};
        stageStep = 1;
        lines = new String[10];
        String[] resourceIds = {"id:ASSASSIN", "id:ZHAOWU", "id:BOSS_GIRL", "id:ITEM", "id:EAGLE", "id:EFFECT ", "id:HINT ",
                "id:INTERFACE ", "id:face\t", "id:FONT_LEVEL", "id:EXIT", "id:HOSTAGE", "id:MAP", "id:EFFECT_HIT",
                "id:BLOOD", "id:RAIN", "id:TUFEI", "id:gamedo", "id:BING", "id:NUM_0", "id:ROCK", "1id:NPC",
                "id:EFFECT_LEVEUP", "id:ACTOR", "id:XIANG_BING", "id:BOSS_FINAL", "id:CUTSCENE", "id:BONUS",
                "id:firefly", "id:fireflya", "id:open_top", "id:open_top_alpha", "id:ACTOR_TILE1", "id:ACTOR_TILE2",
                "id:SPLASH", "id:EFFECT_1", "id:GPLUS", "id:ACTOR_TILE3", "id:EFFECT_BURST", "id:EFFECT_BURST2",
                "id:ACTOR_TILE4", "id:TOUXIANG", "id:44", "id:45", ""};
    }

    /**
     * Resets the per-run fields that the static initializer does not cover and switches the canvas
     * to full-screen mode; the midlet argument is not stored.
     */
    GameCanvas(cMidlet midlet)
    {
        paused2 = false;
        // Seeded from the current time, so every run gets a different sequence; random stays null
        // until the first canvas is constructed.
        random = new Random(System.currentTimeMillis());
        state = 0;
        // nextStep -1 and state 0 give every new canvas the same starting point, whatever an
        // earlier instance left behind.
        nextStep = -1;
        gameState = 0;
        // Asks for the whole display, so getWidth and getHeight afterwards report the full screen
        // rather than the area left beside the title and ticker.
        setFullScreenMode(true);
    }

    /**
     * Called by the platform when the canvas leaves the screen; it must record the track before
     * stopping it, or showNotify would have nothing to restart.
     */
    protected final void hideNotify()
    {
        // remember the music that was playing (Player.STARTED) so it can resume later
        if (currentMusic >= 0 && bgmPlayer != null && bgmPlayer.getState() == 400)
        {
            // Only a track that is actually playing is recorded; if the player is stopped or
            // missing, musicFailed keeps its previous value.
            musicFailed = currentMusic;
            stopMusic();
            stopMusic();
        }
        // Set even when no music was playing, so every hide counts as a pause.
        paused2 = true;
    }

    /**
     * Called by the platform when the canvas returns; the order is pause flag, state reset,
     * redirect, music, then restoreAfterShow, which therefore sees the settled values.
     */
    protected final void showNotify()
    {
        paused2 = false;
        // Any state outside this list has gameState reset to 0 on return; for the listed states
        // gameState keeps its value.
        if (state != 1 && state != 9 && state != 15 && state != 26 && state != 18 && state != 62)
        {
            gameState = 0;
        }
        // Returning while in state 8 or 21 always goes through setState(14) instead of resuming in
        // place.
        if (state == 8 || state == 21)
        {
            setState(14);
        }
        // resume the interrupted music after a short delay
        if (musicFailed >= 0 && state != 14)
        {
            // The test reads state after the redirect above, so when that redirect has set state
            // to 14 no delay is scheduled and musicFailed keeps its track number.
            delayFrames = 3;
        }
        // Runs last, after the pause flag, the state and the music delay have all been settled for
        // this return.
        restoreAfterShow();
    }
}
