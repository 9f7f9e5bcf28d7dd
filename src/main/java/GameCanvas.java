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
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Implementing GameTables and LevelData lets this class use their constants unqualified; as a
 * Runnable it can be handed to a Thread.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable
{
    /**
     * backdrop: 背景图精灵
     */
    private static Sprite mainImages, secondImages, backdrop;
    /**
     * Allocated with 45 slots during state 0. Slots 7 and 20 are reloaded from "/2" whenever the
     * status, shop or weapon screens are left.
     * Slots indexed by resource id; loadGameSprites fills slots 29 and 31 only for a moment, and
     * setScreen(9) releases slots 0 and 39.
     * Sprite slots by id: the help pages use 0, 6, 39 and 19, drawDigits reads its glyphs from 19,
     * and weapon select changes the variant of 39.
     * 全局精灵图集数组
     */
    public static Sprite[] sprites;
    private static Random random;
    /**
     * graphics: 绘图用的Graphics上下文
     */
    private static Graphics graphics, backGraphics;
    /**
     * state is the screen code that showNotify tests against fixed values, and previousState is reset
     * to -1 by the constructor.
     * state: Screen id that paint switches on. It only changes through setScreen.
     * state: Current screen index; run keeps looping until it is 11.
     * state: saveGame skips writing the stage link byte while this equals 61.
     * previousState: Screen to return to from the option, credits, level-select and prompt screens.
     * Returning to 14 also resets menuIndex to 0 first.
     * previousState: Screen active before the last setScreen call; drawSplash uses it to choose which
     * splash phase to draw.
     * previousState: Screen that drawHelpPages returns to on exit; 2 also frees the help sprites and 14
     * resets menuIndex.
     * previousState: Set to 2 only when advanceStage takes the -100 link branch.
     */
    private static int state, previousState;
    private static int savedState;
    /**
     * Public, and forced back to 0 by showNotify unless state is one of the values listed there.
     * Incremented once at the start of every paint. State 1 reads its exact values as a loading
     * schedule, the cutscene resets it to 0 when an animation step ends, and blinking text uses it
     * modulo 10.
     * Reset to 0 on every screen change, so draw methods use it as a per-screen frame timer.
     * Ticks once per frame. The expression frameCounter % 10 < 5 splits every 10 ticks into 5
     * visible and 5 hidden ticks for blinking prompts.
     * 帧计数器(用于闪烁、动画等)
     */
    public static int frameCounter;
    private static long frameStartTime, frameElapsed;
    /**
     * Milliseconds left, lowered only on screen 8 while not paused and not frozen; set to -1 when
     * it reaches exactly 0.
     */
    private static int objectiveTimer;
    private static int playTime;
    /**
     * Set true by hideNotify and false by showNotify and the constructor, so it tracks whether the
     * canvas is currently hidden.
     */
    private static boolean paused2;
    /**
     * Y of the first credits line in state 6. It drops 2 pixels per frame and wraps back to 262.
     */
    private static int scrollOffset2;
    /**
     * cameraX2: Position the camera moves toward; updateCamera closes half the gap per frame, up
     * to cameraSpeed.
     * cameraX: 镜头横坐标
     * cameraX: 相机x
     * cameraY: 镜头纵坐标
     * cameraY: 相机Y
     */
    public static int cameraX, cameraY, cameraX2, cameraY2;
    private static int cameraVelX, cameraVelY;
    private static int scrollLimitX, scrollLimitY;
    /**
     * boundLeft: The four limits are extra bounds on the camera; a value of 0 turns that limit
     * off, and a reset through updateCamera clears all four.
     */
    public static int boundLeft, boundRight, boundTop, boundBottom;
    /**
     * Largest camera step per frame; updateCamera keeps it between 14 and 28 once it has run.
     */
    private static int cameraSpeed;
    private static int lastFocusState;
    /**
     * 相机被剧情控制锁定中
     */
    static boolean cameraLocked;
    /**
     * Four fixed slots, so any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     * Visible area as left, top, right, bottom for the 240x320 view, rewritten at the end of every
     * updateCamera call.
     */
    public static short[] viewRect = new short[4];
    private static int cameraFlags = 1;
    /**
     * Bit tested in updateCamera's flags: it snaps the camera to the hero instead of easing toward
     * it.
     */
    public static int snapFlag = 2;
    /**
     * Bit that keeps horizontal easing going even when the focused actor has no horizontal speed.
     */
    private static int smoothFlag = 4;
    private static boolean pendingFlag = false;
    public static Actor cameraTarget;
    private static int shakeOffset;
    public static Actor zoneActor;
    /**
     * Slide position and speed of a bar; setTrackedActor starts it at -52 moving by 4, and
     * stopTrackedActor sets it to -1 moving by -4.
     */
    private static int highlightOffset = 0, highlightStep = 0;
    /**
     * Stack of (old tile, tile index) pairs written by blockTile, so 500 entries hold at most 250
     * blocked tiles.
     */
    private static int[] tileUndoStack = new int[500];
    /**
     * Index of the top used entry of tileUndoStack; -1 means empty.
     * Set back to -1 whenever step 3 reloads the tile maps.
     */
    private static int lastIndex = -1;
    /**
     * Frames of shake left; its value is also the shake size in pixels for the current frame.
     */
    static int shakeTimer;
    private static boolean shakeDirection;
    private static Sprite currentBackground;
    /**
     * uiSprite: Drawn at (120, 0) at the start of every updateGameState call.
     * uiSprite: UI图集精灵
     */
    private static Sprite introSprite, uiSprite, heroSprite, tempImages;
    private static Sprite hudSprite, cutsceneSpriteA, bgSpriteA, bgSpriteB;
    /**
     * Intro cutscene step. Even steps 0 to 6 slide in a pair of text lines, odd steps 1 to 7 play
     * sprite animations, and steps 8 to 10 slide in pairs from a second string block. Reaching 11
     * ends the cutscene.
     */
    private static int cutsceneStep;
    private static boolean cutsceneFlash;
    /**
     * animIndex: 0 while the first line of a text pair slides in from the left, and 1 while the
     * second line slides in from the right. It is added to the string index.
     * animOffsetX: X of the line currently sliding. When it reaches 120 the hold timer starts.
     * animTimer: Frames spent holding a line at x 120: 10 for the first line and 20 for the
     * second.
     */
    private static int animIndex, animOffsetX, animTimer;
    private static int page, spriteIndex, subFrame;
    /**
     * activePlayer: Selects 0 or 1 in every two-element stat array below. It also selects the
     * portrait, name and weapon table in state 31.
     * activePlayer: Slot 0 or 1 of every two-element array; the other slot is always reached as
     * (activePlayer + 1) % 2.
     * activePlayer: 当前角色
     */
    public static int activePlayer, money;
    /**
     * Each of these arrays has exactly two entries, so only indices 0 and 1 are valid.
     * heroLevels: Level per slot, used as an index into expToNextLevel, baseAttack and the
     * coarser /3 and /5 tables; newGame starts it at 1.
     * health: 血量
     * healthMax: 总血量
     */
    public static int[] heroLevels = new int[2], experience = new int[2], expToNext = new int[2], health = new int[2], healthMax = new int[2], chargeGauge = new int[2], rageGain = new int[2], rage = new int[2], chargeRate = new int[2], attackPower = new int[2];
    /**
     * Cleared when the buff in state 8 runs out.
     */
    public static int critBonus = 0, defence[] = new int[2], enemyKills[] = new int[2];
    /**
     * Both cooldown2 and energy regain 1 per gameplay frame, up to a cap of 300.
     * Reset to 300 by script special code 995, together with mode = 1.
     */
    private static int cooldown2 = 300;
    public static int energy = 300;
    public static int[] combo = new int[2];
    private static int[] kills = new int[2], hits = new int[2];
    public static int[] levelPicks = new int[2];
    private static int[] initialPos = new int[2];
    /**
     * bonusA: Counter that updateGameState raises in state 1, compares with LevelData.classIds[0]
     * and saves through saveGame.
     */
    private static int bonusA, bonusB, bonusC, bonusD;
    public static int bonusValue, bonusTimer;
    public static boolean paused;
    /**
     * Counts gameplay frames in state 8. While it is above 500, an idle message is chosen.
     */
    private static int idleTimer2;
    /**
     * Bit i is set once rewardTable row i has been reached by that slot, so each reward fires only
     * once.
     */
    private static int[] achievedMask = new int[2];
    private static boolean noSaveFound;
    public static int jumpCount;
    public static boolean falling;
    /**
     * Tutorial step; -1 means not started, and updateTutorial moves it through 0..9.
     */
    public static int phase = -1;
    public static String phaseText;
    private static int transitionTimer;
    public static int pendingPhase;
    public static boolean tutorialFormUsed = false;
    /**
     * Set to 30 at each tutorial step; the carried-object check in updateTutorial only runs while it
     * is above zero.
     */
    public static int lives = 0;
    private static boolean upKeySeen = false, leftKeySeen = false, downKeySeen = false, rightKeySeen = false;
    private static boolean allKeysDone = false;
    private static Actor lastHit = null, nearest = null, target2 = null, pending = null;
    private static int textWidth, textHeight;
    private static int dialogIndex;
    private static boolean dirty;
    /**
     * Starts at -1. Name tables are indexed with cursorIndex + 1, so -1 reads entry 0.
     * Weapon cursor: -1..2 for slot 0 and 0..2 for slot 1; the name arrays are read at cursorIndex
     * + 1.
     */
    static int cursorIndex = -1;
    /**
     * subState: Shop sub-screen: 0 is the item list and 1 is the detail and purchase view.
     * selectedItem: Shop cursor. It wraps within 0 to shopItemCount - 1.
     */
    private static int subState = 0, equippedWeapon, selectedItem = 0;
    /**
     * Bitmask of bought armor: bit i is set when item i is purchased. Bits 0 to 4 are read by the
     * shop rows and by the status screen.
     * Bit mask; getDefence only looks at its highest set bit among bits 0..4.
     */
    private static byte armorOwned = 0;
    /**
     * When set, the shop detail view shows message in a box and accepts only the dismiss mask.
     */
    private static boolean messageShown;
    private static String message;
    public static int[] visitedAreas;
    private static int boxX, boxY, boundsWidth, boundsHeight;
    public static int currentArea;
    private static int pulseValue;
    /**
     * Current stage index into the LevelData tables. Values 10, 33 and 99 trigger special handling
     * in states 8, 6 and the dialog end.
     * 当前关卡编号
     */
    public static int stage;
    /**
     * 第11关结束后置位
     */
    private static boolean finished;
    private static boolean stage0Cleared, hintsOn;
    /**
     * fading: 淡出动画进行中
     */
    public static boolean dialogOpen, fading, zoneUnlocked, ended, bossMode;
    private static int shopItemCount;
    /**
     * Entry 2 adds up milliseconds spent on screen 8 while not paused.
     * Both helpers index this array directly: clearCounters writes slots 0 to 4, so it must hold
     * at least five entries.
     * 等待计数器
     */
    private static int[] counters;
    private static boolean levelActive;
    private static boolean stageDone = false;
    public static int[] waveLevels;
    public static int[][] enemyData;
    private static int enemyCount;
    public static Actor boss;
    public static boolean  invincible;
    /**
     * startFadeOut sets this to 16. Each fade frame adds 20 and clamps at 204, and the value is
     * shifted into the alpha byte of a black fill.
     * 淡出遮罩的透明度
     */
    private static int fadeAlpha;
    private static int cooldown;
    /**
     * 淡出动画已播放的帧数
     */
    private static int fadeStep;
    private static int barOffset;
    /**
     * Set to -1 while the load bar shows and to 5 when the transition ends. It counts down on even
     * ticks, and the continue prompt is drawn only at 0.
     * 提示文字开始闪烁前的倒计时
     */
    private static int blinkCount;
    /**
     * 加载进度百分比
     */
    private static int loadProgress;
    private static int confirmTextId;
    private static int[] confirmMenu = {48, 49};
    private static int[] subMenuA = {27, 28, 30, 32, 33, 34};
    private static int[] subMenuB = {27, 28, 21, 30, 32, 33, 34};
    private static int[] menuArrayA = {1, 2, 3, 4, 5, 6};
    private static int[] bottomLayout = {1, 2, 181, 3, 4, 5, 6};
    private static int[] pauseMenu = {45, 18, 30, 32};
    /**
     * menuIndex: 当前选中项索引
     * leftIndex: 切换前选中项索引
     */
    private static int menuIndex, leftIndex;
    /**
     * scrollingDown: 选项切换滚动动画(向左)
     * scrollingUp: 选项切换滚动动画(向右)
     */
    private static boolean scrollingDown, scrollingUp;
    /**
     * During a slide it holds the x of the outgoing item: 28 is subtracted per frame when
     * scrolling down and added when scrolling up.
     * 滚动动画中选项的横坐标
     */
    private static int scrollDelay;
    private static int menuIndex2;
    private static int resultCode;
    /**
     * Set when the shop is left with the 131072 mask. States 14, 32 and 33 consume it and drop
     * their sprites.
     */
    private static boolean exitRequested;
    /**
     * levelCursor is the highlighted row, levelTop is the first of the 8 visible
     * rows, and showStageKeys switches between the two label tables.
     */
    private static int levelCursor, levelTop;
    private static boolean showStageKeys;
    private static int  fadeMode, fadeValue, fadeTarget, fadeCount;
    /**
     * Particle effect drawn over the intro cutscene: up to 15 Actor slots, a shared respawn
     * cooldown, and a count of particles counted as active.
     */
    private static boolean effectActive;
    static Sprite particleSprite;
    private static Actor[] particles;
    private static int spawnCooldown;
    private static int activeParticles;
    private static int letterboxTarget;
    private static int letterboxHeight;
    private static Actor effectActor;
    public static int loadStep2;
    public static int pickupCount;
    public static long lastHitTime;
    public static int comboHits;
    public static boolean skipComboDraw;
    private static int maxComboHits;
    public static int lastSpawnIndex;
    public static Actor activeTarget;
    public static int targetCount;
    public static boolean targetDoneA, targetDoneB, targetDoneC;
    private static String message2;
    private static int messageX;
    private static int messageWidth;
    public static Actor bossActor;
    private static int mode;
    /**
     * Five entries, the same count that the static initializer assigns to shopItemCount; the three
     * item arrays must keep that length together.
     */
    public static int[] popupValues = new int[5];
    public static int popupCount;
    public static int[] popupRise = new int[5], popupKinds = new int[5];
    private static Image background;
    public static int leftLimit, rightLimit;
    /**
     * player: 玩家角色对象引用
     * player: 玩家
     */
    public static Actor player, target;
    private static int layerCount;
    /**
     * Sized from layerCount (600), like layers, freeSlots and saveFlags.
     */
    public static Actor actors[];
    public static int actorCount;
    /**
     * Actors to draw this frame, kept sorted by ascending y by insertByDepth; only the first
     * sortedCount slots are valid, and the count is reset at the start of each paint2.
     */
    private static Actor[] layers;
    private static int sortedCount;
    /**
     * freeSlots has one entry per layer slot, and freeCount starts at 0 in the static initializer.
     * Used as a stack of emptied actors indices: removeSprite pushes, addSprite pops, so the most
     * recently freed slot is filled first; clearSprites resets freeCount to 0.
     */
    private static int[] freeSlots;
    private static int freeCount;
    private static int maxScriptActors;
    /**
     * Pool of actors, filled by addScriptActor up to maxScriptActors and searched by id in
     * findScriptActor.
     * Actors gathered while a script runs; stopScript drops every reference and sets the count
     * back to zero.
     */
    private static Actor[] scriptActors;
    private static int scriptActorCount;
    /**
     * Holds 14 bytes per saved actor, found by Actor.saveSlot: state, variant, x and y as shorts at +2
     * and +4, and flags and value as ints at +6 and +10.
     */
    private static byte[] saveBuffer;
    /**
     * One entry per save slot; removeSprite writes -99 at the removed actor's saveSlot.
     */
    private static byte[] saveFlags;
    private static byte[] levelData;
    /**
     * idEnd: The level loading bar shows while frameCounter <= idEnd + 1, and the title appears
     * after idEnd + 10.
     */
    private static int idStart, idEnd;
    /**
     * Divisor for the level loading bar, so it must be non-zero whenever that bar is drawn.
     * 最大资源加载步骤数(用于计算进度百分比)
     */
    private static int totalSteps;
    private static int spriteNeeded[];
    private static int hasKey[];
    private static int hasDoor[];
    /**
     * Tiles per map row, used to turn (x, y) tile coordinates into an index into collisionTiles.
     */
    public static int mapTileCols;
    private static int mapTileRows;
    /**
     * mapWidth: 当前地图宽度(像素)
     * mapHeight2: 当前地图高度(像素)
     */
    private static int mapWidth, mapHeight2;
    /**
     * Foreground tile index per cell with a row stride of mapTileCols; 255 marks an empty cell.
     * mapAttrs packs two transform bits per cell, four cells per byte.
     */
    private static byte[] foregroundTiles;
    private static byte[] mapAttrs;
    private static byte[] collisionTiles;
    /**
     * Background tile index per cell with a row stride of mapCols, 255 meaning empty; tileAttrMap
     * packs transform bits the same way as mapAttrs.
     */
    private static byte[] tileIndexMap;
    private static byte[] tileAttrMap;
    private static int mapCols, mapRows;
    /**
     * 256 ints read in order from resource "/18" on the first frame of state 1.
     * cosine indexes this table with values from 0 to 255, so it needs at least 256 entries.
     */
    private static int[] cosTable;
    /**
     * Text table; only row 0 is read here, at fixed indices such as 237 to 254.
     * String tables filled by loadStrings. The cutscene also indexes strings[0] directly, as
     * getString(0, i) does elsewhere.
     * Text tables indexed as [table][id]; setScreen rewrites some entries in place.
     * Text indexed as strings[file][line]; script dialog and event text come from file 1.
     */
    private static String[][] strings;
    /**
     * Resource I/O stream state
     */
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
    private static String[] extraStrings;
    /**
     * Filled by step 8 and indexed by script number and then entry number; scriptPositions holds
     * each entry's offset from its start to its command list.
     * Scripts indexed as scriptData[script][command]; each command's bytes start with a type byte
     * and a 16-bit id and end with two bytes that hold its starting read position.
     */
    private static byte[][][] scriptData;
    /**
     * Its length sets how many scripts runScripts scans. The counters and positions arrays are
     * indexed in parallel.
     * Only its length is used here, as the number of scripts.
     */
    private static short[] scriptEntries;
    /**
     * 每个脚本当前的帧 / -1 未运行, -2 已结束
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
     * Flipped, not set, by script special code 997, so two 997 actions cancel out.
     * Toggled by script event 997 and cleared when a script stops.
     */
    private static boolean clearPending;
    /**
     * Written by script special code 998 and only logged here.
     * Script queued by event 998 to start when the current one stops; -1 means nothing is queued.
     */
    private static int queuedScript;
    static boolean endingFlag;
    /**
     * Operand byte count for each opcode from 100 up, read at index opcode - 100.
     */
    private static int[] operandSizes;
    /**
     * Save image: bytes 0-1 levels, shorts at 2-9, byte 12 stage link, 13-15 flags, 16-21 bonuses,
     * int at 28, bytes 32, 33 and 36.
     * 37-byte save payload that saveGame writes from or reads into.
     */
    private static byte[] saveBuffer2;
    /**
     * Keys first pressed during the last frame, copied from pressedBuffer by advanceInputFrame.
     */
    private static int justPressedBits;
    /**
     * pressedAccum: Keys held at the start of the frame, plus any pressed since; a tap shorter
     * than a frame still shows here until the next frame.
     */
    private static int pressedBuffer, heldBits, pressedAccum;
    /**
     * Frames the same key mask has stayed unchanged: -1 when the mask changes, then counting up
     * from 0.
     */
    static int holdFrames;
    private static int releasedBits;
    private static int releasedBuffer;
    /**
     * 两次按键间隔的frame
     */
    private static int frameCount;
    /**
     * Hidden key sequences; each has its own index that moves forward on the expected key and goes
     * back to 0 on any other newly pressed key.
     */
    private static int[] victoryCheat;
    private static int[] restartCheat, mapCheat, powerCheat, hpCheat, cheatCode;
    /**
     * 开启选关标志
     */
    private static boolean cheatActive;
    private static int cheatPos, victoryCheatPos;
    private static int restartCheatPos, mapCheatPos, powerCheatPos;
    static boolean powerToggle;
    private static boolean stopTimeFlag;
    private static int hpCheatPos;
    /**
     * Its state is compared with 400, the MMAPI value for a started Player, when the canvas is
     * hidden.
     * 当前音乐
     */
    private static Player bgmPlayer;
    /**
     * 是否打开音乐
     */
    private static boolean musicEnabled2;
    /**
     * -1 when nothing is playing.
     */
    private static int currentMusic;
    /**
     * Holds the track number to restart after an interruption; -1, set in the static initializer,
     * means nothing is waiting.
     */
    private static int resumeTrack;
    /**
     * Set to 3 by showNotify so the music restart waits a few frames instead of starting at once.
     */
    private static int delayFrames;
    /**
     * One rewindable stream per track, filled by loadMusicStreams.
     */
    private static InputStream[] midiStreams;
    private static int transitionType2;
    private static int[] delayTable;
    /**
     * dialogType selects the layout and exit target in state 21. dialogIndex2 walks dialogLines up
     * to dialogCount, and dialogKinds gives each line's box placement.
     */
    public static int dialogType;
    private static int dialogIndex2;
    private static int dialogCount;
    /**
     * dialogLines holds the text to show and dialogKinds holds the leading digit that showText
     * strips from each line.
     */
    private static String[] dialogLines;
    private static int[] dialogKinds;
    /**
     * When it is 0 or more at the end of a normal dialog, it is passed to startScript.
     * Reset to -1 when a script text action switches to screen 21.
     */
    public static int lastTextAction;
    /**
     * Height of the dialog panel while it opens. After a reset to 5 it grows by 40 per frame and
     * is capped at 58: 5, then 45, then 58. Text is drawn only at 58.
     */
    private static int panelHeight;
    private static Image[] images;
    /**
     * storyTextY is the y of the story text and moves up each frame. storyTextHeight decides
     * when scrolling ends. storyBefore picks the image column and what follows.
     * Starting y and line count for scrolling text, set by setScreen for screens 9, 52 and 60.
     */
    private static int storyTextY;
    private static int storyTextHeight;
    private static boolean storyBefore;
    public static int cameraDelay;
    private static Font font;
    /**
     * charWidth: Advance in pixels of a full-width character; characters up to '~' count as half
     * of it in every width calculation below.
     * charWidth: charWidth is measured on one wide glyph and sets characters per line in state 48.
     * fontHeight is the line spacing everywhere.
     */
    private static int charWidth, fontHeight;
    /**
     * Character offset where the next two-row page of drawTextPage begins.
     * 对话換页
     * Page index returned by drawTextPage and kept between frames. -1 is returned once the last
     * page has been shown, and fadeStep2 is then reset to 0.
     */
    private static int fadeStep2;
    public static boolean transitionActive;
    /**
     * 0 selects horizontal line wipes, 1 vertical column wipes, 2 a full-screen fill; any other
     * value draws nothing but leaves transitionActive set.
     */
    private static int transitionType;
    /**
     * Step counter; it counts up to the turning point and then back below zero to end the
     * transition.
     */
    private static int transitionStep;
    public static boolean transitionReversing;
    private static boolean needsRedraw;
    /**
     * When not null at loop exit, run asks the platform to open it before destroying the app.
     */
    private static String exitPrompt;
    private static int spawnCount;
    private static boolean battleOver;
    /**
     * Needs at least six entries, since drawRotatingRing indexes it with frameCounter % 6.
     */
    private static int[] colorPalette;
    /**
     * Top of the scrolling text block; it falls by 2 per frame and wraps back to 200.
     */
    private static int scrollY;
    private static int textHeight2;
    /**
     * Frames left before states 1 and 2 accept input.
     */
    private static int waitTimer;
    public static int startStage;
    public static int stageStep;
    /**
     * 普通对话text
     */
    private static String messageText;
    /**
     * 对话总行数
     */
    private static int lineCount;
    /**
     * Holds the pieces of messageText; it must be long enough for every \n-separated part, since
     * setMessage does no bounds check.
     */
    private static String[] lines;
    /**
     * Frames since setMessage; drawMessageLines uses it to reveal one line every 10 frames.
     */
    private static int lineRevealCount;
    /**
     * Read only by Actor type 38: while it is above 0 those actors restart their alert state 3.
     * Nothing writes it, so it stays 0.
     */
    public static int alertCount;
    /**
     * Counts the chests (Actor type 14) that finished opening; Actor increments it and nothing
     * reads it.
     */
    public static int chestCount;
    /**
     * Per-hero score, indexed by activePlayer: Actor adds each killed enemy's expReward and zeroes
     * it while scoreTarget of that hero is -1. Two entries, like the other per-hero arrays.
     */
    public static int[] stageScore = new int[2], scoreTarget = new int[2];
    /**
     * Toggled by Actor in the hero's special states 6 to 8 so the flash frame runs only once; while
     * it is set the hero's update returns before the hit-stop tick. Cleared when the hero is hurt.
     */
    public static boolean superFlash;
    /**
     * Argument of loadMap after a door teleport; nothing assigns it.
     */
    public static int mapToLoad;


    /**
     * Runs once when the class is loaded, before the constructor, so these values survive every
     * later construction; only the fields the constructor assigns are reset per instance.
     */
    static
    {
        // shopItemCount and counters share the value 5, matching the five-entry item arrays.
        shopItemCount = 5;
        counters = new int[5];
        stageDone = false;
        waveLevels = new int[2];
        fadeStep = 0;
        exitRequested = false;
        // At most 30 particles can exist at once, because the array never grows.
        particles = new Actor[30];
        popupValues = new int[5];
        popupRise = new int[5];
        popupKinds = new int[5];
        // layerCount has to be assigned before the next lines, since actors, layers, freeSlots,
        // saveBuffer and saveFlags are all sized from it.
        layerCount = 600;
        actors = new Actor[layerCount];
        layers = new Actor[layerCount];
        freeSlots = new int[layerCount];
        freeCount = 0;
        maxScriptActors = 10;
        scriptActors = new Actor[maxScriptActors];
        // Fourteen bytes per layer slot: with layerCount 600 this is 8400 bytes, and saveFlags
        // adds one byte per slot.
        saveBuffer = new byte[layerCount * 14];
        saveFlags = new byte[layerCount];
        // The chained assignment sets three values in one step: idStart is 56 plus the TextData
        // entry count plus 18, idEnd is one more and totalSteps one more again; with 10 entries
        // that gives 84, 85 and 86.
        totalSteps = (idEnd = (idStart = 56 + TextData.entries.length + 18) + 1) + 1;
        // spriteNeeded gets 45 zeroed slots, hasKey four and hasDoor two, all starting cleared.
        spriteNeeded = new int[45];
        hasKey = new int[]{0, 0, 0, 0};
        hasDoor = new int[]{0, 0};
        strings = new String[2][];
        extraStrings = new String[0];
        inDialog = false;
        clearPending = false;
        queuedScript = -1;
        endingFlag = false;
        // Five fixed values stored in one array.
        operandSizes = new int[]{6, 2, 2, 0, 2};
        saveBuffer2 = new byte[37];
        // Each of these sequences holds four single-bit values; the first three (4, 2, 2) are
        // shared and only the last entry tells them apart.
        victoryCheat = new int[]{4, 2, 2, 512};
        restartCheat = new int[]{4, 2, 2, 256};
        mapCheat = new int[]{4, 2, 2, 2};
        powerCheat = new int[]{4, 2, 2, 4};
        hpCheat = new int[]{4, 2, 2, 8};
        // Unlike the sequences above, this one begins 2, 1, 1 and ends with the same 512 as
        // victoryCheat.
        cheatCode = new int[]{2, 1, 1, 512};
        victoryCheatPos = 0;
        restartCheatPos = 0;
        mapCheatPos = 0;
        stopTimeFlag = false;
        musicEnabled2 = true;
        // Starting at -1 keeps showNotify from scheduling a music restart before hideNotify has
        // ever recorded a track.
        resumeTrack = -1;
        // Fourteen stream slots, so track numbers used as indices must stay between 0 and 13.
        midiStreams = new InputStream[14];
        // Four ascending delay values, with 0 first.
        delayTable = new int[]{0, 30, 60, 100};
        // dialogLines and dialogKinds are parallel arrays of 30 entries each, so an index valid
        // for one is valid for the other.
        dialogLines = new String[30];
        dialogKinds = new int[30];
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
        // previousState -1 and state 0 give every new canvas the same starting point, whatever an
        // earlier instance left behind.
        previousState = -1;
        frameCounter = 0;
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
        if (currentMusic >= 0 && bgmPlayer != null && bgmPlayer.getState() == Player.STARTED)
        {
            // Only a track that is actually playing is recorded; if the player is stopped or
            // missing, resumeTrack keeps its previous value.
            resumeTrack = currentMusic;
            stopPlayer();
            stopPlayer();
        }
        // Set even when no music was playing, so every hide counts as a pause.
        paused2 = true;
    }

    /**
     * Called by the platform when the canvas returns; the order is pause flag, state reset,
     * redirect, music, then clearInput, which drops the keys held across the interruption.
     */
    protected final void showNotify()
    {
        paused2 = false;
        // Any state outside this list has frameCounter reset to 0 on return; for the listed states
        // frameCounter keeps its value.
        if (state != 1 && state != 9 && state != 15 && state != 26 && state != 18 && state != 62)
        {
            frameCounter = 0;
        }
        // Returning while in state 8 or 21 always goes through setScreen(14) instead of resuming in
        // place.
        if (state == 8 || state == 21)
        {
            setScreen(14);
        }
        // resume the interrupted music after a short delay
        if (resumeTrack >= 0 && state != 14)
        {
            // The test reads state after the redirect above, so when that redirect has set state
            // to 14 no delay is scheduled and resumeTrack keeps its track number.
            delayFrames = 3;
        }
        // Runs last, after the pause flag, the state and the music delay have all been settled for
        // this return.
        clearInput();
    }

    /**
     * Called by a door (Actor type 28) after it has moved the player, marked the room visited and
     * recomputed leftLimit and rightLimit. All rooms are parts of the one stage map, so nothing is
     * loaded and the argument is unused; the camera is snapped to the player while the transition
     * covers the screen.
     */
    public static void loadMap(int map)
    {
        resetCamera();
    }

    /*
     * Runs the game's screens as a state machine driven by repeated paint calls. Each call stores the
     * Graphics for the helpers and Actor, increments frameCounter, and switches on state to draw one
     * frame of the current screen and read its input. A screen moves on by calling setScreen, and
     * previousState records where some screens return to. Most screens share static sprites: sprite sets
     * come from resource "/2" through an openResource, loadSprite/createImages/finishLoading, closeResource
     * sequence, and screens release them by nulling the fields. After the switch, paint drops the
     * Graphics reference and calls advanceInputFrame, so every screen sees one frame's input edges.
     */


    public final void paint(Graphics g)
    {
        try
        {
            // The same Graphics is given to the helper methods and to Actor for this frame only.
            // It is nulled again after the switch.
            graphics = g;
            Actor.graphics = g;
            frameCounter++;
            switch(state)
            {
            case 0:
            {
                // One-time setup: allocates the sprite table, selects the small plain font,
                // measures character width and line height, loads music, then moves to state 1.
                sprites = new Sprite[45];
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setFont(font);
                Font.getFont(0, 1, 16);
                // Measured on a full-width glyph, so dividing a pixel width by it gives a count of
                // wide characters per line.
                charWidth = font.charWidth('\u6676');
                fontHeight = font.getHeight();
                loadMusicStreams();
                setScreen(1);
                break;
            }

            case 1:
                clearScreen();
                // currentBackground doubles as the "intro image loaded" flag. It is nulled before
                // leaving for state 23, so a later visit reloads it.
                if(currentBackground == null)
                {
                    openResource("/2");
                    introSprite = loadSprite(36);
                    introSprite.createImages(0, 0, -1, -1);
                    introSprite.finishLoading();
                    currentBackground = introSprite;
                    closeResource();
                }
                introSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                // Loading is spread over frames while the intro image stays on screen: frame 1
                // loads the save and reads the cosine table, 8 loads strings, 15 loads title and battle
                // sprites, 17 resets the loader, and from 37 on the screen changes to 23.
                if(frameCounter == 1)
                {
                    saveGame(false);
                    openResource("/18");
                    seekResource(0);
                    cosTable = new int[256];
                    // Reads 256 consecutive words starting at offset 0 of "/18". The resource is
                    // closed after the loop.
                    for(int i = 0; i < 256; i++)
                        cosTable[i] = readDoubleWord();

                    closeResource();
                } else
                if(frameCounter == 8)
                {
                    // Table 1 is loaded before table 0.
                    loadStrings(1);
                    loadStrings(0);
                } else
                if(frameCounter == 15)
                {
                    loadUiSprites();
                    loadGameSprites();
                } else
                if(frameCounter == 17)
                    ResourceLoader.reset();
                else
                if(frameCounter >= 37)
                {
                    currentBackground = null;
                    setScreen(23);
                }
                break;


            case 2:
                // Input is handled before drawing, so a menu move shows in the same frame.
                handleInput(subMenuB);
                drawMenuPanel(bottomLayout);
                break;

            case 3:
                // Two-way toggle: the highlighted half of the pair is drawn in 0xff0000 and the
                // other in black. Mask 4112 sets musicEnabled2; 8256 clears it and stops the music.
                graphics.setClip(0, 0, 240, 320);
                uiSprite.drawImage(graphics, 14, 0, 0, 0, 0, 0);
                graphics.setColor(0x787060);
                if(musicEnabled2)
                {
                    drawTextColor(graphics, 0xff0000, "\u5F00", 95, 140, 20);
                    drawTextColor(graphics, 0x000000, "/", 120, 140, 17);
                    drawTextColor(graphics, 0x000000, "\u5173", 145, 140, 24);
                } else
                {
                    drawTextColor(graphics, 0x000000, "\u5F00", 95, 140, 20);
                    drawTextColor(graphics, 0x000000, "/", 120, 140, 17);
                    drawTextColor(graphics, 0xff0000, "\u5173", 145, 140, 24);
                }
                drawSoftKeys(-1, 38);
                if(isJustPressed(4112))
                {
                    if(!musicEnabled2)
                        musicEnabled2 = true;
                } else
                if(isJustPressed(8256))
                {
                    if(musicEnabled2)
                        musicEnabled2 = false;
                    stopAllMusic();
                } else
                if(isJustPressed(131072) || isJustPressed(262144) || isJustPressed(65568))
                {
                    if(previousState == 14)
                        menuIndex = 0;
                    setScreen(previousState);
                }
                break;

            case 5:
                drawHelpPages();
                break;

            case 6:
                graphics.setClip(0, 0, 240, 320);
                uiSprite.drawImage(graphics, 22, 0, 0, 0, 0, 0);
                graphics.setClip(0, 52, 240, 210);
                graphics.setColor(0xffffff);
                // Draws strings 129 to 148 (20 lines). Line k sits at scrollOffset2 + k *
                // fontHeight inside the clip band from 52 to 262.
                for(int i = 129; i <= 148; i++)
                {
                    int y = scrollOffset2 + fontHeight * (i - 129);
                    if(y > 52 - fontHeight || y < 262)
                        drawText(graphics, getString(0, i), 120, y, 17);
                }

                graphics.setClip(0, 0, 240, 320);
                // Wraps once the last line (k = 19) has scrolled above the clip top at 52, that is
                // when scrollOffset2 + 19 * fontHeight < 52. With fontHeight 16, that threshold is
                // 52 - 304 = -252. The text then restarts from y 262.
                if((scrollOffset2 -= 2) < 52 - 19 * fontHeight)
                    scrollOffset2 = 262;
                drawSoftKeys(-1, 38);
                // On mask 131072 the screen leaves for previousState, except stage 99, which returns to
                // screen 2.
                if(isJustPressed(131072))
                {
                    if(previousState == 14)
                        menuIndex = 0;
                    if(stage != 99)
                    {
                        setScreen(previousState);
                    } else
                    {
                        setScreen(2);
                    }
                }
                break;

            case 7:
            {
                // Intro cutscene: the frame background is drawn in two strips at y 0 and 289, and
                // the text band below is clipped to y 31 through 289.
                drawSoftKeys(37, 38);
                graphics.setClip(0, 0, 240, 320);
                bgSpriteA.drawModule(graphics, 0, 0, 0, 0);
                bgSpriteA.drawModule(graphics, 0, 0, 289, 0);
                cutsceneSpriteA.drawAnim(graphics, 19, 0, 29, 0, 0, 0, true);
                cutsceneSpriteA.drawAnim(graphics, 20, 0, 320, 0, 0, 0, true);
                bgSpriteB.drawModule(graphics, 0, 0, 0, 0);
                bgSpriteB.drawModule(graphics, 0, 0, 289, 0);
                graphics.setClip(0, 31, 240, 258);
                // cutsceneFlash chooses between fillRectWithColor with 0x30000000 and the plain
                // colour 0 fill for the text band.
                if(cutsceneFlash)
                    fillRectWithColor(graphics, 0x30000000, 0, 31, 240, 258);
                else
                    fillColoredRect(graphics, 0, 0, 31, 240, 258);

                // Text steps use string 267 + cutsceneStep + animIndex: step 0 shows 267 and 268,
                // step 2 shows 269 and 270, and step 6 shows 273 and 274.
                if(cutsceneStep == 0 || cutsceneStep == 2 || cutsceneStep == 4 || cutsceneStep == 6)
                {
                    cutsceneFlash = false;
                    // The first line moves right by 8 per frame. Starting from 0 it lands exactly
                    // on 120 after 15 frames, holds 10 frames, and then the second line starts at
                    // x 360.
                    if(animIndex <= 0)
                    {
                        drawTextCentered(graphics, strings[0][267 + cutsceneStep + animIndex],  animOffsetX, 120, 17);
                        if(animOffsetX == 120)
                        {
                            animTimer++;
                            if(animTimer >= 10)
                            {
                                animTimer = 0;
                                animIndex++;
                                animOffsetX = 360;
                            }
                        } else
                        if(animOffsetX < 120)
                            animOffsetX += 8;
                        else
                            animOffsetX = 120;
                    } else
                    {
                        //center label text
                        drawTextCentered(graphics, getString(0, 267 + cutsceneStep), 120, 120, 17);
                        // flying subtitle text
                        drawTextCentered(graphics, getString(0, 267 + cutsceneStep + animIndex), animOffsetX, 160, 17);
                        // The second line moves left by 25: 360, 335, down to 135, then 110, which
                        // the else branch clamps to 120. After a 20-frame hold the step advances,
                        // the band is filled, and the flash is set.
                        if(animOffsetX == 120)
                        {
                            animTimer++;
                            if(animTimer >= 20)
                            {
                                animIndex = 0;
                                animOffsetX = 0;
                                animTimer = 0;
                                cutsceneStep++;
                                cutsceneFlash = true;
                                fillColoredRect(graphics, 0, 0, 29, 240, 262);
                            }
                        } else
                        if(animOffsetX > 120)
                            animOffsetX -= 25;
                        else
                            animOffsetX = 120;
                    }
                } else
                if(cutsceneStep >= 8)
                {
                    // Steps 8 to 10 use string 275 + ((cutsceneStep - 8) << 1), because minus
                    // binds tighter than shift. Step 9 therefore shows 277 and 278.
                    if(animIndex <= 0)
                    {
                        drawTextCentered(graphics, getString(0, 275 + (cutsceneStep - 8 << 1) + animIndex), animOffsetX, 120, 17);
                        if(animOffsetX == 120)
                        {
                            animTimer++;
                            if(animTimer >= 10)
                            {
                                animTimer = 0;
                                animIndex++;
                                animOffsetX = 360;
                            }
                        } else
                        if(animOffsetX < 120)
                            animOffsetX += 8;
                        else
                            animOffsetX = 120;
                    } else
                    {
                        drawTextCentered(graphics, getString(0, 275 + (cutsceneStep - 8 << 1)), 120, 120, 17);
                        drawTextCentered(graphics, getString(0, 275 + (cutsceneStep - 8 << 1) + animIndex), animOffsetX, 160, 17);
                        if(animOffsetX == 120)
                        {
                            animTimer++;
                            if(animTimer >= 20)
                            {
                                animIndex = 0;
                                animOffsetX = 0;
                                animTimer = 0;
                                cutsceneStep++;
                                // Step 11 ends the cutscene: it switches to screen 18, drops the
                                // three cutscene sprites, and stops the particle effect.
                                if(cutsceneStep == 11)
                                {
                                    setScreen(18);
                                    cutsceneSpriteA = null;
                                    bgSpriteA = null;
                                    bgSpriteB = null;
                                    effectActive = false;
                                    cutsceneFlash = true;
                                    fillColoredRect(graphics, 0, 0, 29, 240, 262);
                                }
                            }
                        } else
                        if(animOffsetX > 120)
                            animOffsetX -= 25;
                        else
                            animOffsetX = 120;
                    }
                } else
                if(cutsceneStep == 1)
                {
                    // Layers are drawn in descending anim order. Only the last drawAnim's result
                    // decides when the step ends, and frameCounter is reset to 0 at that point.
                    cutsceneSpriteA.drawAnim(graphics, 9, 120, 160, 0, 0, 0, false);
                    cutsceneSpriteA.drawAnim(graphics, 8, 120, 160, 0, 0, 0, false);
                    cutsceneSpriteA.drawAnim(graphics, 7, 120, 160, 0, 0, 0, false);
                    boolean finished = cutsceneSpriteA.drawAnim(graphics, 6, 120, 160, 0, 0, 0, false);
                    if(finished)
                        cutsceneFlash = false;
                    if(finished)
                    {
                        frameCounter = 0;
                        cutsceneStep++;
                    }
                } else
                if(cutsceneStep == 3)
                {
                    cutsceneSpriteA.drawAnim(graphics, 12, 120, 160, 0, 0, 0, false);
                    cutsceneSpriteA.drawAnim(graphics, 11, 120, 160, 0, 0, 0, false);
                    boolean finished = cutsceneSpriteA.drawAnim(graphics, 10, 120, 160, 0, 0, 0, false);
                    if(finished)
                        cutsceneFlash = false;
                    if(finished)
                    {
                        frameCounter = 0;
                        cutsceneStep++;
                        cutsceneFlash = true;
                    }
                } else
                if(cutsceneStep == 5)
                {
                    cutsceneSpriteA.drawAnim(graphics, 15, 120, 160, 0, 0, 0, false);
                    cutsceneSpriteA.drawAnim(graphics, 14, 120, 160, 0, 0, 0, false);
                    boolean finished = cutsceneSpriteA.drawAnim(graphics, 13, 120, 160, 0, 0, 0, false);
                    if(finished)
                        cutsceneFlash = false;
                    if(finished)
                    {
                        frameCounter = 0;
                        cutsceneStep++;
                        cutsceneFlash = true;
                    }
                } else
                if(cutsceneStep == 7)
                {
                    cutsceneSpriteA.drawAnim(graphics, 18, 120, 160, 0, 0, 0, false);
                    cutsceneSpriteA.drawAnim(graphics, 17, 120, 160, 0, 0, 0, false);
                    boolean finished = cutsceneSpriteA.drawAnim(graphics, 16, 120, 160, 0, 0, 0, false);
                    if(finished)
                        cutsceneFlash = false;
                    if(finished)
                    {
                        frameCounter = 0;
                        cutsceneStep++;
                    }
                }
                if(effectActive)
                {
                    // Decremented once per frame for all slots, so at most one out-of-view
                    // particle respawns per cooldown expiry.
                    spawnCooldown--;
                    // Each of the 15 slots is created on first use, moved and drawn while its
                    // camera-relative position lies within the 240x320 screen, or respawned
                    // otherwise. Spawns take a random x across the screen width and a random y in
                    // rows 240 to 320 relative to the camera.
                    for(int i = 0; i < 15; i++)
                        if(particles[i] == null)
                        {
                            particles[i] = new Actor();
                            particles[i].sprite = particleSprite;
                            int anim = randomRange(3, 5);
                            particles[i].velX = randomRange(-4, 4);
                            particles[i].velY = randomRange(-3, -4);
                            particles[i].setState(anim);
                            particles[i].x = cameraX + randomRange(0, 240);
                            particles[i].y = cameraY + randomRange(240, 320);
                            activeParticles++;
                        } else
                        if((particles[i].x - cameraX) <= 240 && (particles[i].x - cameraX) >= 0 && (particles[i].y - cameraY) <= 320
                                && (particles[i].y - cameraY) >= 0)
                        {
                            particles[i].x += particles[i].velX;
                            particles[i].y += particles[i].velY;
                            particles[i].draw(cameraX, cameraY);
                            particles[i].advanceFrame();
                            if(particles[i].x > 240 || particles[i].x < 0 || particles[i].y > 320 || particles[i].y < 0)
                                activeParticles--;
                        } else
                        if(spawnCooldown < 0 && activeParticles < 15)
                        {
                            int anim = randomRange(3, 5);
                            particles[i].velX = randomRange(-4, 4);
                            particles[i].velY = randomRange(-3, -4);
                            particles[i].setState(anim);
                            activeParticles++;
                            spawnCooldown = randomRange(1, 10);
                            particles[i].x = cameraX + randomRange(0, 240);
                            particles[i].y = cameraY + randomRange(240, 320);
                        }

                }
                setClipRegion(0, 0, 240, 320);
                drawSoftKeys(-1, 38);
                // Mask 131072 skips the cutscene with the same cleanup as step 11. It also resets
                // the particle count.
                if(isJustPressed(131072))
                {
                    setScreen(18);
                    cutsceneSpriteA = null;
                    bgSpriteA = null;
                    bgSpriteB = null;
                    effectActive = false;
                    cutsceneFlash = true;
                    activeParticles = 0;
                }
                break;
            }

            case 8:
                // Gameplay. On stage 33 the scripts run until none is active, then the stage is
                // cleared and screen 2 is shown. On stage 10 the stage advances when the scripts
                // end or on 131072, 32 or 65536. The breaks skip the rest of the frame.
                if(stage == 33)
                {
                    if(!anyScriptActive())
                    {
                        clearStage();
                        setScreen(2);
                        break;
                    }
                    updateScripts();
                } else
                if(stage == 10)
                {
                    if(!anyScriptActive())
                    {
                        advanceStage();
                        break;
                    }
                    updateScripts();
                    if(isJustPressed(131072))
                    {
                        advanceStage();
                        break;
                    }
                    if(isJustPressed(32) || isJustPressed(65536))
                    {
                        advanceStage();
                        break;
                    }
                } else
                if(anyScriptActive())
                {
                    updateScripts();
                } else
                {
                    updateAll();
                }
                if(cooldown2 < 300)
                    cooldown2++;
                if(energy < 300)
                    energy++;
                // While the buff is active, rage drains by 1 per frame. At 0 the buff ends, the
                // player returns to state 0, attack is recomputed from level, critBonus is
                // cleared, and character 1 also resets its sprite anim to -1.
                if(Actor.transformed)
                {
                    rage[activePlayer]--;
                    if(rage[activePlayer] <= 0)
                    {
                        Actor.transformed = false;
                        player.setState(0);
                        attackPower[activePlayer] = getBaseAttack(heroLevels[activePlayer]);
                        critBonus = 0;
                        if(activePlayer == 1)
                            player.sprite.setPalette(-1);
                    }
                }
                if(idleTimer2 > 500)
                {
                    // Below stage 3 a random index picks one of strings 159 to 167 (index 8 maps
                    // to 161). From stage 3 on, index stays 0, so string 159 is always used. An
                    // index of 9 or more matches no branch and shows nothing.
                    int index = 0;
                    if(stage < 3)
                        index = randomRange(0, 9);
                    if(index == 0)
                        showMessage(getString(0, 159), false);
                    else
                    if(index == 1)
                        showMessage(getString(0, 160), false);
                    else
                    if(index == 2)
                        showMessage(getString(0, 162), false);
                    else
                    if(index == 3)
                        showMessage(getString(0, 163), false);
                    else
                    if(index == 4)
                        showMessage(getString(0, 164), false);
                    else
                    if(index == 5)
                        showMessage(getString(0, 165), false);
                    else
                    if(index == 6)
                        showMessage(getString(0, 166), false);
                    else
                    if(index == 7)
                        showMessage(getString(0, 167), false);
                    else
                    if(index == 8)
                        showMessage(getString(0, 161), false);
                }
                idleTimer2++;
                // Order per frame: achievements, target update, world drawing via paint2, then
                // input, then the camera.
                checkAchievements();
                updateTarget();
                paint2();
                if(isJustPressed(1))
                {
                    // 0x7f8000000 has bits 27 through 34 set. Stages 27 to 34 therefore never open
                    // screen 19 from mask 1; all other stages do.
                    if((1L << stage & 0x7f8000000L) == 0L)
                        setScreen(19);
                }
                // Menus 73 and 72 open only when no script is running, so a script is never
                // interrupted by a menu.
                if(!anyScriptActive())
                {
                    if(isJustPressed(131072))
                        setScreen(73);
                    else
                    if(isJustPressed(262144))
                    {
                        setScreen(72);
                        dirty = false;
                    }
                }
                // The camera moves after the frame is drawn, so this frame uses the previous
                // camera position.
                updateCamera(cameraFlags);
                checkCheats();
                break;

            case 9:
                updateLoadingScreen();
                break;

            // Screens 12 and 13 share one drawing routine.
            case 12:
            case 13:
                drawGameOver();
                break;

            case 14:
                handleInput(pauseMenu);
                drawMenuPanel(pauseMenu);
                // The flag set when the shop was left also drops uiSprite here.
                if(exitRequested)
                {
                    exitRequested = false;
                    uiSprite = null;
                }
                break;

            case 15:
                drawEndScreen();
                break;
            case 18:
            {
                graphics.setClip(0, 0, 240, 320);
                // The backdrop loads on first use.
                if(backdrop == null)
                    loadMainSprite();
                backdrop.drawAnim(graphics, 0, 120, 160, 0, 0, 0, false);
                backdrop.drawFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
                backdrop.drawFrame(graphics, 2, 0, 120, 160, 0, 0, 0);
                // Text is shown when frameCounter % 10 is 6 to 9, so it blinks 4 frames out of
                // every 10.
                if(frameCounter % 10 > 5)
                    drawTextColor(graphics, 0xffffff, "按任意键继续", 120, 240, 3);
                if(anyJustPressed())
                {
                    resultCode = 0;
                    setScreen(2);
                }
                break;
            }

            case 19:
                drawAreaMap();
                break;

            case 21:
            {
                graphics.setClip(0, 0, 240, 320);
                // Types 6 and 7 blank the screen to black. All other types draw the world behind
                // the dialog with paint2.
                if(dialogType == 7)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else
                if(dialogType == 6)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else
                {
                    paint2();
                }
                int boxY = 260;
                int panelTop;
                switch(dialogType)
                {
                case 0:
                case 4:
                case 5:
                case 7:
                    // panelTop holds the panel's top y. Types 4 and 5 use a tall panel from
                    // y 60 with text at y 180. Types 0 and 7 use a 60-pixel panel from y 240 with
                    // text at y 270.
                    if(dialogType != 4 && dialogType != 5)
                        panelTop = 240;
                    else
                        panelTop = 60;
                    if(dialogType == 4 || dialogType == 5)
                        drawDivider(0, panelTop, 240, 240);
                    else
                        drawDivider(0, panelTop, 240, 60);
                    if(dialogType == 4 || dialogType == 5)
                        drawTextCentered(graphics, dialogLines[0], 120, panelTop + 120, 3);
                    else
                        drawTextCentered(graphics, dialogLines[0], 120, panelTop + 30, 3);
                    // Dismissing leads to screen 27 for type 7, screen 15 for type 5, and screen 8
                    // otherwise.
                    if(isJustPressed(327712))
                        if(dialogType == 7)
                            setScreen(27);
                        else
                        if(dialogType == 5)
                            setScreen(15);
                        else
                            setScreen(8);
                    break;

                case 1:
                case 2:
                case 3:
                case 6:
                    // Every known kind from 0 to 4 gives 260, and unknown kinds keep the 260
                    // default, so only type 6 differs, at 232.
                    if(dialogType == 6)
                        boxY = 232;
                    else
                    if(dialogKinds[dialogIndex2] == 0)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 1)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 2)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 3)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 4)
                        boxY = 260;
                    // The panel stays centred on a 58-pixel box while it grows: an offset of (58 -
                    // 5) >> 1 = 26 at height 5, 6 at height 45, and 0 at height 58.
                    drawDivider(0, boxY + ((58 - panelHeight) >> 1), 240, panelHeight);
                    if(panelHeight < 58)
                    {
                        panelHeight += 40;
                        if(panelHeight > 58)
                            panelHeight = 58;
                    } else
                    {
                        // Dismissing after the last page advances to the next line and collapses
                        // the panel to 5, which replays the opening. On any other page it only
                        // stores the next page index.
                        int returnValue = drawTextPage(graphics, 0xffffff, dialogLines[dialogIndex2], 30, boxY + 10, 20, 200, 2);
                        drawSoftKeys(37, -1);
                        if(isJustPressed(327712))
                            if(returnValue == -1)
                            {
                                fadeStep2 = 0;
                                if(dialogIndex2 < dialogCount)
                                {
                                    dialogIndex2++;
                                    panelHeight = 5;
                                }
                            } else
                            {
                                fadeStep2 = returnValue;
                            }
                        // Checked in the same frame as the advance, so the dialog ends as soon as
                        // dialogIndex2 reaches dialogCount. The type chooses the exit: 6 goes to
                        // 27, 1 clears clearPending and goes to 8, 3 goes to 15, and the rest
                        // start lastTextAction and clear clearPending except on stage 10.
                        if(dialogIndex2 == dialogCount)
                            if(dialogType == 6)
                                setScreen(27);
                            else
                            if(dialogType == 1)
                            {
                                clearPending = false;
                                setScreen(8);
                            } else
                            if(dialogType == 3)
                            {
                                setScreen(15);
                            } else
                            {
                                if(lastTextAction >= 0)
                                    startScript(lastTextAction);
                                if(stage != 10)
                                    clearPending = false;
                                setScreen(8);
                            }
                    }
                    break;

                case 8:
                {
                    drawDivider(0, 260, 240, 58);
                    // A hint uses a fixed panel and the same paging. It returns to gameplay after
                    // the last page.
                    int returnValue = drawTextPage(graphics, 0xffffff, phaseText, 120, 270, 17, 200, 2);
                    drawDefaultSoftKeys();
                    if(isJustPressed(327712))
                        if(returnValue == -1)
                        {
                            fadeStep2 = 0;
                            setScreen(8);
                        } else
                        {
                            fadeStep2 = returnValue;
                        }
                    break;
                }

                case 9:
                    // Same box placement as the types above, except kind 3 moves the box up to y
                    // 60.
                    if(dialogType == 6)
                        boxY = 232;
                    else
                    if(dialogKinds[dialogIndex2] == 0)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 1)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 2)
                        boxY = 260;
                    else
                    if(dialogKinds[dialogIndex2] == 3)
                        boxY = 60;
                    drawDivider(0, boxY + ((58 - panelHeight) >> 1), 240, panelHeight);
                    if(panelHeight < 58)
                    {
                        panelHeight += 40;
                        if(panelHeight > 58)
                            panelHeight = 58;
                    } else
                    {
                        String text = dialogLines[dialogIndex2];
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setColor(0xffffff);
                        // the text holds up to four lines separated by '|'
                        String[] textLines = new String[4];
                        int lineCount = 0;
                        int start = 0;
                        int bar;
                        // Splits on '|' into up to four lines. For example, "ab|cd" gives "ab" and
                        // "cd", the remainder after the last bar fills the next slot, and null
                        // slots are skipped when drawing.
                        for(; lineCount < 4 && (bar = text.indexOf('|', start)) > 0; lineCount++, start = bar + 1)
                            textLines[lineCount] = text.substring(start, bar);
                        textLines[lineCount] = text.substring(start);
                        for(int line = 0; line < 4; line++)
                            if(textLines[line] != null)
                                graphics.drawString(textLines[line], 120, boxY + 10 + line * fontHeight, 17);
                        drawSoftKeys(37, -1);
                        if(isJustPressed(327712))
                            setScreen(8);
                    }
                    break;

                default:
                    break;
                }
                break;
            }

            case 23:
                clearScreen();
                // Mask 131072 goes to screen 62 with music off. Mask 327712 turns music on, sets
                // transition type 2, and plays track 12 once.
                introSprite.drawFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
                if(isJustPressed(131072))
                {
                    musicEnabled2 = false;
                    setScreen(62);
                } else
                if(isJustPressed(327712))
                {
                    musicEnabled2 = true;
                    transitionType2 = 2;
                    setScreen(62);
                    playMusic(0, 12, 1, false);
                }
                break;

            case 32:
                switch(subState)
                {
                case 0:
                    graphics.setClip(0, 0, 240, 320);
                    // The list screen also switches directly to the weapon screen 33 (mask 4112)
                    // or the status screen 31 (mask 8256).
                    if(isJustPressed(4112))
                        setScreen(33);
                    else
                    if(isJustPressed(8256))
                        setScreen(31);
                    else
                    if(isJustPressed(131072))
                    {
                        exitRequested = true;
                        setScreen(8);
                    }
                    // The background frame is 148 + selectedItem, so each cursor position has its
                    // own picture. Owned items get an overlay frame 164 at fixed row y values 82,
                    // 119, 154, 191 and 227.
                    uiSprite.drawImage(graphics, 148 + selectedItem, 0, 0, 0, 0, 0);
                    uiSprite.drawFrame(graphics, 3, (frameCounter / 2) % 2, 113, 16, 0, 0, 0);
                    drawSoftKeys(37, 38);
                    if((1 & armorOwned) != 0)
                        uiSprite.drawImage(graphics, 164, 66, 82, 0, 0, 0);
                    if((2 & armorOwned) != 0)
                        uiSprite.drawImage(graphics, 164, 66, 119, 0, 0, 0);
                    if((4 & armorOwned) != 0)
                        uiSprite.drawImage(graphics, 164, 66, 154, 0, 0, 0);
                    if((8 & armorOwned) != 0)
                        uiSprite.drawImage(graphics, 164, 66, 191, 0, 0, 0);
                    if((16 & armorOwned) != 0)
                        uiSprite.drawImage(graphics, 164, 66, 227, 0, 0, 0);
                    // Moves the cursor up and down, wrapping at both ends of shopItemCount.
                    if(isJustPressed(16388))
                    {
                        selectedItem--;
                        if(selectedItem < 0)
                        {
                            selectedItem = shopItemCount-1;
                        }
                    } else
                    if(isJustPressed(33024))
                    {
                        selectedItem++;
                        if(selectedItem == shopItemCount)
                            selectedItem = 0;
                    } else
                    {
                        if(isJustPressed(131072))
                        {
                            subState--;
                            break;
                        }
                        // Opens the detail view only for items whose ownership bit is still clear.
                        if(isJustPressed(327712))
                        {
                            messageShown = false;
                            if((armorOwned & (1 << selectedItem)) == 0)
                                subState++;
                        }
                    }

                    // Each row shows one fixed string when its ownership bit is set, and the
                    // item's own label otherwise.
                    if((1 & armorOwned) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 82, 20);
                    else
                        drawText(graphics, "轻布甲", 66, 82, 20);
                    if((2 & armorOwned) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 119, 20);
                    else
                        drawText(graphics, "\u7d20\u94f6\u7532", 66, 119, 20);
                    if((4 & armorOwned) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 154, 20);
                    else
                        drawText(graphics, "\u7965\u4e91\u5b9d\u7532", 66, 154, 20);
                    if((8 & armorOwned) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 191, 20);
                    else
                        drawText(graphics, "\u9e92\u9e9f\u7532", 66, 191, 20);
                    if((16 & armorOwned) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 227, 20);
                    else
                        drawText(graphics, "\u706b\u9f99\u7532", 66, 227, 20);
                    break;

                case 1:
                    // Detail view: the background frame is 153 + selectedItem, the name comes from
                    // LevelData.armorNames, and the price from GameTables.armorPrices.
                    uiSprite.drawImage(graphics, 153 + selectedItem, 0, 0, 0, 0, 0);
                    drawText(graphics, "\u7269\u54c1\u540d\u79f0\uff1a", 40, 80, 20);
                    drawText(graphics, "\u7269\u54c1\u4ef7\u683c\uff1a", 40, 120, 20);
                    drawText(graphics, "\u7269\u54c1\u4ecb\u7ecd\uff1a", 40, 160, 20);
                    drawText(graphics, "\u6301\u6709\u91d1\u94b1\uff1a", 40, 200, 20);
                    drawText(graphics, "\u6240\u9700\u91d1\u94b1\uff1a", 40, 240, 20);
                    drawText(graphics, LevelData.armorNames[selectedItem], 120, 80, 20);
                    drawNumber(graphics, GameTables.armorPrices[selectedItem], 120, 125, 20, 4);
                    // Defence bonus text is 1 + 2 * i, plus 1 for item 4: 1, 3, 5, 7 and 10. These
                    // match the reduction values the status screen shows.
                    drawText(graphics, "\u9632\u5fa1\u529b+".concat(String.valueOf(1 + 2 * selectedItem + (selectedItem != 4 ? 0 : 1))), 120, 160, 20);
                    drawNumber(graphics, money, 120, 205, 20, 4);
                    drawNumber(graphics, GameTables.armorPrices[selectedItem], 120, 245, 20, 4);
                    if(messageShown)
                    {
                        drawDialogBand();
                        drawTextCentered(graphics, message, 120, 160, 17);
                        drawSoftKeys(37, -1);
                        if(isJustPressed(327712))
                            messageShown = false;
                    } else
                    {
                        drawSoftKeys(37, 38);
                        if(isJustPressed(131072))
                        {
                            subState--;
                        } else
                        if(isJustPressed(327712))
                        {
                            // A purchase subtracts the price, sets the item's bit, and
                            // recalculates stats. Too little money only raises the message box.
                            if(money >= GameTables.armorPrices[selectedItem])
                            {
                                money -= GameTables.armorPrices[selectedItem];
                                armorOwned |= (1 << selectedItem);
                                updateStats(false);
                            } else
                            {
                                messageShown = true;
                                message = "\u91d1\u94b1\u4e0d\u8db3\uff01";
                            }
                        }
                    }
                    break;

                default:
                    break;
                }
                // Leaving the shop drops the hero and UI sprites and reloads sprite slots 7 and 20
                // from "/2" between open and close. A failure is only printed.
                if(exitRequested)
                {
                    exitRequested = false;
                    heroSprite = null;
                    uiSprite = null;
                    try
                    {
                        openResource("/2");
                        sprites[7] = loadSprite(7);
                        sprites[7].createImages(0, 0, -1, -1);
                        sprites[7].finishLoading();
                        sprites[20] = loadSprite(20);
                        sprites[20].createImages(0, 0, -1, -1);
                        sprites[20].finishLoading();
                        closeResource();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case 33:
                drawWeaponSelect();
                // Same release-and-reload as on leaving the shop.
                if(exitRequested)
                {
                    exitRequested = false;
                    heroSprite = null;
                    uiSprite = null;
                    try
                    {
                        openResource("/2");
                        sprites[7] = loadSprite(7);
                        sprites[7].createImages(0, 0, -1, -1);
                        sprites[7].finishLoading();
                        sprites[20] = loadSprite(20);
                        sprites[20].createImages(0, 0, -1, -1);
                        sprites[20].finishLoading();
                        closeResource();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case 47:
                drawPlayer();
                break;

            case 48:
            {
                handleInput(confirmMenu);
                // Centres the text vertically: charsPerLine = 200 / charWidth and lines = length /
                // charsPerLine + 2. With charWidth 12 that gives 16 characters per line, so a
                // 40-character text counts as 4 lines and starts at y = 160 - 2 * fontHeight.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                uiSprite.drawImage(graphics, 7, 0, 0, 0, 0, 0);
                String content = getString(0, confirmTextId);
                int charsPerLine = 200 / charWidth;
                int lines = content.length() / charsPerLine + 2;
                int y = 160 - fontHeight * (lines >> 1);
                drawColoredText(graphics, 0xffffff, content, 120, y, 17, 200, 30);
                drawSoftKeys(37, 38);
                break;
            }

            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Shows 8 rows, levelTop to levelTop + 7, every 30 pixels from y 30.
                // The cursor row is drawn red.
                for(int i = levelTop; i < levelTop + 7 + 1; i++)
                {
                    if(levelCursor == i)
                        graphics.setColor(0xff0000);
                    else
                        graphics.setColor(0xffffff);
                    if(showStageKeys)
                        graphics.drawString(LevelData.levelKeys[i], 120, 30 + 30 * (i - levelTop), 17);
                    else
                        graphics.drawString(LevelData.levelTitles[i], 120, 30 + 30 * (i - levelTop), 17);
                }

                drawDefaultSoftKeys();
                if(isJustPressed(2048))
                    showStageKeys = !showStageKeys;
                // Moving up wraps from 0 to the last entry. Stepping above the top row scrolls up
                // by one, and wrapping shows the last 8 rows. With 20 entries, levelTop
                // becomes 12.
                if(isJustPressed(16388))
                {
                    levelCursor--;
                    if(levelCursor < 0)
                        levelCursor = LevelData.stagePaths.length - 1;
                    if(levelCursor >= 0 && levelCursor == levelTop - 1)
                        levelTop = levelCursor;
                    else
                    if(levelCursor == LevelData.stagePaths.length - 1)
                        levelTop = LevelData.stagePaths.length - 1 - 7;
                } else
                if(isJustPressed(33024))
                {
                    // Moving down wraps modulo the table length. The top row follows so the cursor
                    // stays at most 7 rows below it, and a wrap to 0 scrolls back to the start.
                    levelCursor = (levelCursor + 1) % LevelData.stagePaths.length;
                    if(levelCursor - levelTop > 7)
                        levelTop = levelCursor - 7;
                    else
                    if(levelCursor == 0)
                        levelTop = 0;
                } else
                if(isJustPressed(65568))
                {
                    // Picks the highlighted stage, asks for garbage collection, and goes to the
                    // loading screen 9.
                    stage = levelCursor;
                    System.gc();
                    setScreen(9);
                } else
                if(isJustPressed(131072))
                    setScreen(previousState);
                break;

            case 52:
            {
                int resourceIndex = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Bonus mode reads column 0 of the stage's link row and normal mode reads column
                // 1. The value indexes both images and strings 173 onward.
                if(storyBefore)
                    resourceIndex = LevelData.stageLinks[stage][0];
                else
                    resourceIndex = LevelData.stageLinks[stage][1];
                if(images[resourceIndex] != null)
                    graphics.drawImage(images[resourceIndex], 120, 125, 33);
                graphics.setClip(0, 150, 240, 130);
                drawColoredText(graphics, 0xffffff, getString(0, 173 + resourceIndex), 25, storyTextY, 20, 200, 100);
                graphics.setClip(0, 0, 240, 320);
                // The text scrolls up 2 pixels per frame, or 6 while 327712 is held. It ends once
                // its bottom has passed the clip top at 150, that is when storyTextY < 150 -
                // storyTextHeight.
                storyTextY -= 2;
                if(isHeld(327712))
                    storyTextY -= 4;
                if(storyTextY < 150 - storyTextHeight)
                    if(storyBefore)
                    {
                        setScreen(8);
                        images[resourceIndex] = null;
                    } else
                    {
                        advanceStage();
                    }
                break;
            }
            case 53:
                // Waits 80 frames, then resumes gameplay.
                transitionTimer++;
                if(transitionTimer >= 80)
                    setScreen(8);
                break;

            case 61:
                updateGameState();
                break;

            case 62:
                drawSplash();
                break;

            case 63:
                clearScreen();
                uiSprite.drawImage(graphics, 7, 0, 0, 0, 0, 0);
                drawDefaultSoftKeys();
                drawTextCentered(graphics, "是否退出游戏访问网页？", 120, 106, 17);
                // Mask 327712 goes to screen 11. Mask 131072 clears exitPrompt and goes to 11 when
                // previousState is 48, or to 2 otherwise.
                if(isJustPressed(327712))
                    setScreen(11);
                else
                if(isJustPressed(131072))
                {
                    exitPrompt = null;
                    if(previousState == 48)
                        setScreen(11);
                    else
                        setScreen(2);
                }
                break;

            case 65:
                // Forwards straight to gameplay.
                setScreen(8);
                break;

            case 66:
                drawFadeOut();
                break;

            case 67:
                drawSkipIntro();
                break;

            case 72:
                runLoadingPhaseTwo();
                break;

            case 73:
                runLoadingPhaseOne();
                break;

            case 16:
                paint2();
                break;

            case 31:
            {
                uiSprite.drawImage(graphics, 24, 0, 0, 0, 0, 0);
                uiSprite.drawFrame(graphics, 3, (frameCounter / 2) % 2, 5, 16, 0, 0, 0);
                drawSoftKeys(-1, 38);
                // The portrait plays frames 0 to 7 while frameCounter is below 8, then holds frame
                // 7.
                if(frameCounter < 8)
                    heroSprite.drawFrame(graphics, activePlayer, frameCounter, 0, 0, 0, 0, 0);
                else
                    heroSprite.drawFrame(graphics, activePlayer, 7, 0, 0, 0, 0, 0);
                heroSprite.drawFrame(graphics, 2, activePlayer, 0, 0, 0, 0, 0);
                uiSprite.drawFrame(graphics, 3, (frameCounter / 2) % 2, 5, 16, 0, 0, 0);
                drawText(graphics, "\u7b49\u7ea7", 128, 103, 17);
                drawText(graphics, "\u7ecf\u9a8c", 128, 121, 17);
                drawText(graphics, "\u4f53\u529b", 128, 139, 17);
                drawText(graphics, "\u6012\u6c14", 128, 157, 17);
                drawText(graphics, "\u5185\u529b", 128, 175, 17);
                drawText(graphics, "\u653b\u51fb\u529b", 128, 193, 17);
                drawText(graphics, "\u9632\u5fa1\u529b", 128, 211, 17);
                drawText(graphics, "\u6740\u654c\u6570", 128, 229, 17);
                if(activePlayer == 1)
                    drawTextColor(graphics, 0, "\u8d75\u6b66", 165, 60, 17);
                else
                    drawTextColor(graphics, 0, "\u97e9\u53a5", 165, 60, 17);
                drawText(graphics, "\u6b66\u5668", 45, 155, 17);
                drawText(graphics, "\u9632\u5177", 45, 210, 17);
                drawNumber(graphics, heroLevels[activePlayer], 188, 109, 17, 1);
                // A expToNext of -1 shows "0/0" and also zeroes the stored experience.
                // Otherwise both values are shown multiplied by 10.
                if(expToNext[activePlayer] != -1)
                    drawDigits(experience[activePlayer] * 10 + "/" + expToNext[activePlayer] * 10, 188, 127, 17, 1);
                else
                {
                    experience[activePlayer] = 0;
                    drawDigits("0/0", 188, 127, 17, 1);
                }
                drawDigits(health[activePlayer] + "/" + healthMax[activePlayer], 188, 145, 17, 1);
                // Rage is shown against a fixed 250.
                drawDigits(rage[activePlayer] + "/" + 250, 188, 163, 17, 1);
                drawNumber(graphics, rageGain[activePlayer], 188, 181, 17, 1);
                drawNumber(graphics, attackPower[activePlayer], 188, 199, 17, 1);
                // While the buff is active and the sprite has an anim, the bonus from
                // GameTables.formPower for that palette is shown next to attack.
                if(player.sprite.getPalette() != -1 && Actor.transformed)
                {
                    drawText(graphics, "+", 198, 204, 3);
                    drawDigits(String.valueOf(GameTables.formPower[player.sprite.getPalette()]), 218, 199, 17, 1);
                }
                // Names are looked up at cursorIndex + 1. Icon frames start at 30 for character 0
                // and 34 for character 1, offset by the sprite's anim.
                if(activePlayer == 0)
                    drawText(graphics, LevelData.swordNames[cursorIndex + 1], 30, 176, 20);
                else
                    drawText(graphics, LevelData.chainNames[cursorIndex + 1], 30, 176, 20);
                if(activePlayer == 0)
                    heroSprite.drawImage(graphics, 30 + player.sprite.getPalette(), 30, 176, 0, 0, 0);
                else
                    heroSprite.drawImage(graphics, 34 + player.sprite.getPalette(), 30, 176, 0, 0, 0);
                drawNumber(graphics, defence[activePlayer], 188, 217, 17, 1);
                if(armorOwned != 0)
                {
                    int armorIndex;
                    // Scans from bit 4 down to find the highest owned armor. For example,
                    // armorOwned 0b00101 stops at 2, giving reduction 5 and icon frame 39.
                    for(armorIndex = 4; armorIndex >= 0 && (1 << armorIndex & armorOwned) == 0; armorIndex--);
                    int reduction = 0;
                    if(armorIndex == 0)
                    {
                        reduction = 1;
                        heroSprite.drawImage(graphics, 37, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 1)
                    {
                        reduction = 3;
                        heroSprite.drawImage(graphics, 38, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 2)
                    {
                        reduction = 5;
                        heroSprite.drawImage(graphics, 39, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 3)
                    {
                        reduction = 7;
                        heroSprite.drawImage(graphics, 40, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 4)
                    {
                        reduction = 10;
                        heroSprite.drawImage(graphics, 41, 30, 228, 0, 0, 0);
                    }
                    drawText(graphics, "+", 198, 222, 3);
                    drawDigits(String.valueOf(reduction), 218, 217, 17, 1);
                }
                drawNumber(graphics, enemyKills[activePlayer], 188, 235, 17, 1);
                heroSprite.drawImage(graphics, 28, 45, 155, 0, 0, 0);
                heroSprite.drawImage(graphics, 27, 45, 210, 0, 0, 0);
                // Mask 8256 opens the weapon screen and 4112 opens the shop. 131072 releases the
                // sprites, reloads slots 7 and 20, collects garbage, and returns to gameplay.
                if(isJustPressed(8256))
                {
                    setScreen(33);
                } else
                if(isJustPressed(4112))
                {
                    setScreen(32);
                } else
                if(isJustPressed(131072))
                {
                    heroSprite = null;
                    uiSprite = null;
                    try
                    {
                        openResource("/2");
                        sprites[7] = loadSprite(7);
                        sprites[7].createImages(0, 0, -1, -1);
                        sprites[7].finishLoading();
                        sprites[20] = loadSprite(20);
                        sprites[20].createImages(0, 0, -1, -1);
                        sprites[20].finishLoading();
                        closeResource();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    System.gc();
                    setScreen(8);
                }
                break;
            }

            default:
                break;
        }
        // Runs only when no exception was thrown. A failing frame keeps the Graphics reference and
        // skips advanceInputFrame.
        graphics = null;
        advanceInputFrame();
        return;
        }
        catch(Exception e)
        {
            // A failing frame is printed and abandoned, and the next paint starts again with the
            // same state.
            e.printStackTrace();
        }
    }

    /*
     * Runs the game loop on its own thread, repainting about every 66 ms and adding up play time and a
     * countdown while screen 8 is active, until the screen index becomes 11 and the MIDlet is
     * destroyed. All state is static and shared, so every method reads and writes the same camera,
     * screen, sprite and tile fields. setScreen moves between numbered screens and resets per-screen
     * cursors, text positions and music on each move. updateCamera moves the view toward a goal taken
     * from the focused actor or a zone actor, clamps it to world and zone bounds, adds shake and
     * publishes the result in viewRect. setTrackedActor and stopTrackedActor wall a zone in by
     * overwriting map tiles and later restore them from a stack.
     */

    private
    static
    int menuScroll;

    /**
     * Draws the splash in two phases chosen by previousState: the animation that leads to screen 67,
     * or the first phase that waits for a key.
     */
    private
    static
    void
    drawSplash(){
        // On entry from screen 23, animation 2 plays to its last frame, then the sprite is
        // released, screen 67 is shown and music track 0 loops.
        if(previousState==23)
        {
            clearScreen();
            introSprite.drawFrame(graphics,2,frameCounter,0,0,0,0,0);
            if(frameCounter>=introSprite.getFrameCount(2)-1)
            {
                introSprite=null;
                setScreen(67);
                playMusic(0,0,-1,true);
                return;
            }
        }
        else
        {
            clearScreen();
            // The sprite is loaded on the first frame only; any load error is swallowed.
            if(introSprite==null)
                try
                {
                    clearStage();
                    openResource("/2");
                    (introSprite=loadSprite(36)).createImages(0,0,-1,-1);
                    introSprite.finishLoading();
                    closeResource();
                }catch(Exception exception){}
            introSprite.drawFrame(graphics,3,0,0,0,0,0,0);
            // Both key masks lead to screen 11, which ends the run loop; only the first records a
            // page to open on exit.
            if(isJustPressed(327712))
            {
                exitPrompt="http://wap.portal.example/?from=game";
                setScreen(11);
                return;
            }
            if(isJustPressed(131072))
            {
                exitPrompt=null;
                setScreen(11);
            }
        }
    }

    /**
     * Loops the current stage's music track from LevelData.stageMusic.
     */
    private
    static
    void
    playStageMusic()
    {
        playMusic(0,LevelData.stageMusic[stage],-1,true);
    }

    /**
     * Moves to screen next and applies that screen's setup: cursors, text positions, music and the
     * dialog flag.
     */
    public
    static
    void
    setScreen(int next){
        // Asking for the current screen does nothing, so nothing on it is reset.
        if(state==next)return;
        messageShown=false;
        // Screen 9 releases the menu sprite and sprite slots 0 and 39; on stage 10 it also
        // prepares text 173 to scroll from y 220.
        if(next==9){
            if(stage==10){
                storyTextY=220;
                storyTextHeight=measureTextHeight(strings[0][173],200);
            }
            backdrop=null;
            stopPlayer();
            stopPlayer();
            sprites[39]=null;
            sprites[0]=null;
        }else if(next!=12&&next!=13){
            if(next==15){
                clearInput();
                stopPlayer();
                stopPlayer();
                playMusic(0,10,1,true);
            }else if((next==8||next==21)&&(state==9||state==14||state==52||state==54)){
                playStageMusic();
            }
        }else{
            clearInput();
            stopPlayer();
            stopPlayer();
            playMusic(0,11,1,true);
        }
        if(next==7)effectActive=true;
        if(next==21)inDialog=true;
        else if(next==8)Actor.releasesToSkip=1;
        // Puts the app version in place of a five-character placeholder; the text is rewritten in
        // place, so later visits find no placeholder. For example "Ver X.X.X" with version 1.2
        // becomes "Ver  1.2".
        if(next==6)
        {
            String s1=strings[0][131];
            String s2=cMidlet.instance.getAppProperty("MIDlet-Version");
            int i2;
            if((i2=s1.indexOf("X.X.X"))!=-1)
                strings[0][131]=s1.substring(0,i2)+
                " "+s2+s1.substring(i2+5);
            scrollOffset2=262;
            // The credits draw uiSprite, which a level load releases.
            loadUiSprites();
        }
        if(next==8&&stage==33)
        {
            String s1=strings[1][239];
            String s2=cMidlet.instance.getAppProperty("MIDlet-Version");
            int i2;
            if((i2=s1.indexOf("x.x.x"))!=-1)
                strings[1][239]=s1.substring(0,i2)+
                " "+s2+s1.substring(i2+5);
        }
        if(next==5)
            page=0;
        if(next==18){
            fillRectWithColor(graphics,16777215,0,0,240,320);
        }
        // Coming from screen 18, the menu cursor starts on entry 0 only when noSaveFound is set, and
        // the music is left alone; from any other screen music track 0 loops.
        if(next==2){
            loadMainSprite();
            menuScroll=0;
            if(state==18){
                if(noSaveFound)menuIndex=0;
                else menuIndex=1;
            }
            switch(state){
                case 18:
                    break;
                default:
                    playMusic(0,0,-1,true);
                    break;
            }
        }
        // A track from 1 to 9 is saved in resumeTrack before playback stops, so it can resume when
        // screen 8 is shown again from 14.
        if(next==14){
            if(currentMusic>0&&currentMusic<=9)resumeTrack=currentMusic;
            stopPlayer();stopPlayer();
            menuIndex=0;
        }
        // Screen 52 picks the first text id of the stage when entered from screen 9 and the second
        // otherwise; that id plus 173 gives the entry in text table 0.
        if(next==52){
            if(state==9)storyBefore=true;
            else storyBefore=false;
            int index;
            if(storyBefore)index=LevelData.stageLinks[stage][0];
            else index=LevelData.stageLinks[stage][1];
            storyTextY=280;
            storyTextHeight=measureTextHeight(strings[0][index+173],200);
        }
        // dialogOpen is cleared first and then set only for the listed screens.
        dialogOpen=false;
        if(next==21||next==13||next==12||next==16||next==28||next==15||next==12||next==13||next==14||next==40||next==43||next==47||next==51)
        {
            dialogOpen=true;
        }
        if((next==8)&&(resumeTrack>=0)&&(state==14))
        {
            playMusic(0,resumeTrack,1,false);
        }
        if((next==54)&&((state==9)||(state==52)||(state==60)))
        {
            selectedItem=0;
        }
        if(next==60){
            storyTextY=265;
        }
        if(next==21){
            fadeStep2=0;
        }
        // previousState is updated before screen is changed, so it holds the screen being left.
        frameCounter=0;
        previousState=state;
        // remember where the shop menu was opened from
        if(next==14&&(previousState==8||previousState==21)&&stage!=10){
            savedState=previousState;
        }
        state=next;
        // Input is cleared so the key press that caused this change is not seen by the new screen.
        clearInput();
    }

    /**
     * Each pass repaints unless paused, holds the frame to about 66 ms, then adds the frame's time
     * to the counters on screen 8.
     */
    public
    final
    void
    run(){
        while(state!=11){
            frameStartTime=System.currentTimeMillis();
            // While paused the loop keeps running and keeps time but does not repaint.
            if(!paused2){
                if(delayFrames>0){
                    while(--delayFrames==0){
                        playMusic(0,resumeTrack,1,false);
                    }
                }
                repaint();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception)
                {}
            }
            // hold each frame to about 66 ms
            while((frameElapsed=System.currentTimeMillis()-frameStartTime)>0L&&frameElapsed<66L){
                Thread.yield();
            }
            // Time adds up only on unpaused screen 8; a 70 ms frame adds 70 to counters[2] and to
            // playTime and takes 70 off objectiveTimer unless stopTimeFlag.
            if(state==8&&!anyScriptActive()&&System.currentTimeMillis()>frameStartTime){
                counters[2]=(int)(counters[2]+(System.currentTimeMillis()-frameStartTime));
                playTime=(int)(playTime+(System.currentTimeMillis()-frameStartTime));
                if(objectiveTimer>0){
                    if(!stopTimeFlag){
                        objectiveTimer=(int)(objectiveTimer-(System.currentTimeMillis()-frameStartTime));
                    }
                    if(objectiveTimer==0){
                        objectiveTimer=-1;
                    }
                }
            }
        }
        // Reached only after screen 11 is set; any failure to open the page is ignored before the
        // app is destroyed.
        if(exitPrompt!=null){
            try
            {
                cMidlet.instance.platformRequest(exitPrompt);
            }
            catch(Exception exception)
            {}
        }
        cMidlet.instance.destroyApp(true);
    }

    /**
     * Only clears the pause flag and turns full screen back on; music is not restarted here.
     */
    public
    final
    void
    resume(){
        if(paused2){
            paused2=false;
            setFullScreenMode(true);
        }
    }

    /**
     * Saves the playing track in resumeTrack only when a player exists, then stops playback.
     */
    public
    static
    void
    pause(){
        paused2=true;
        if((currentMusic>=0)&&(bgmPlayer!=null))resumeTrack=currentMusic;
        stopPlayer();stopPlayer();
        paused2=true;
    }

    /**
     * Sets the clip to the full 240x320 screen.
     */
    private
    static
    void
    setClipRegion(
    final
    int x,final
    int y,final
    int width,final
    int height){
        graphics.setClip(0,0,240,320);
    }

    /**
     * Zeroes camera position, goal, steps and speed, then snaps through updateCamera with the
     * reset flag, which focuses the hero.
     */
    private
    static
    void
    resetCamera(){
        cameraY=cameraX=0;
        cameraY2=cameraX2=0;
        cameraVelY=cameraVelX=0;
        cameraLocked=false;
        cameraSpeed=0;
        updateCamera(snapFlag);
    }

    public
    static
    void
    updateCamera(
    int validFlags)
    {
        // A reset sends focus back to the hero and drops any locked target, zone actor and track
        // offset.
        if((validFlags&snapFlag)!=0){
            player.getBounds();
            cameraTarget=player;
            Actor.player=null;
            zoneActor=null;
            scrollLimitY=0;
            scrollLimitX=0;
        }
        // A frozen camera keeps its position, but the clamping and shake below still apply.
        if(!cameraLocked){
            int targetX=0;
            int targetY=0;
            boolean hasValidTarget=false;
            // Mode 0 keeps the focus at the same offset that attackBounds has from the zone's
            // origin; with zone x 100, attackBounds[2] 160 and focus x 500, the goal x is 440.
            if((zoneActor!=null)&&(zoneActor.attackBounds!=null)){
                switch(zoneActor.linkA){
                    case 0:
                        cameraX2=cameraTarget.x-(zoneActor.attackBounds[2]-zoneActor.x);
                        cameraY2=cameraTarget.y-(zoneActor.attackBounds[3]-zoneActor.y);
                        targetX=1;
                        targetY=1;
                        hasValidTarget=true;
                        break;
                    // In mode 2 an offset of 1 holds that axis where it is, an offset above 1
                    // tracks the focus at that offset, and 0 or less falls back to the default
                    // framing.
                    case 2:
                    {
                        int deltaX=zoneActor.attackBounds[2]-zoneActor.x;
                        int deltaY=zoneActor.attackBounds[3]-zoneActor.y;
                        if(deltaX==1)targetX=1;
                        else if(deltaX>1){
                            cameraX2=cameraTarget.x-deltaX;
                            targetX=1;
                        }
                        if(deltaY==1)
                            targetY=1;
                        else if(deltaY>1){
                            cameraY2=cameraTarget.y-deltaY;
                            targetY=1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // By default the actor sits 200 px from the left edge when facing left and 40 px from
            // it otherwise, which leaves more room ahead.
            if(targetX==0)cameraX2=cameraTarget.facingLeft?cameraTarget.x-200:cameraTarget.x-40;
            if(targetY==0){
                // With neither view flag set the last vertical goal is kept; the bounds check then
                // keeps the actor's box 40 px inside the top and bottom edges. For example,
                // bounds[1] 100 with goal 80 gives a new goal of 60.
                if(cameraTarget.facingUp)cameraY2=cameraTarget.y-240;
                else if(cameraTarget.facingDown)cameraY2=cameraTarget.y-80;
                if(cameraTarget.bounds[1]<cameraY2+40)cameraY2=cameraTarget.bounds[1]-40;
                else if(cameraTarget.bounds[3]>cameraY2+320-40)cameraY2=cameraTarget.bounds[3]+40-320;
            }
            // In mode 1 the goal is held inside the zone's left and right edges and the world's
            // height.
            if((zoneActor!=null)&&(zoneActor.bounds!=null)&&(zoneActor.linkA==1)){
                short left=zoneActor.bounds[0],right=zoneActor.bounds[2];
                int bottom=mapHeight2;
                if(cameraX2<left)cameraX2=left;
                else if(cameraX2+240>right)cameraX2=right-240;
                if(cameraY2<0)cameraY2=0;
                else if(cameraY2+320>bottom)cameraY2=bottom-320;
            }
            // the camera speeds up while the action stays the same
            if(lastFocusState!=cameraTarget.state){
                if(cameraSpeed<28)cameraSpeed++;
            }
            else cameraSpeed=14;
            lastFocusState=cameraTarget.state;
            if((validFlags&snapFlag)!=0){
                cameraX=cameraX2;
                cameraY=cameraY2;
                cameraVelX=0;
                cameraVelY=0;
                boundBottom=0;
                boundRight=0;
                boundTop=0;
                boundLeft=0;
            }
            else{
                // Horizontal easing stops only when the actor is still and there is no follow
                // flag, no dialog actor and no zone target; vertical easing needs vertical speed.
                if((cameraTarget.velX==0)&&((validFlags&smoothFlag)==0)&&(target==null)&&(!hasValidTarget))cameraVelX=0;
                else cameraVelX=clampStep(cameraX2-cameraX,cameraSpeed);
                if(cameraTarget.velY!=0)cameraVelY=clampStep(cameraY2-cameraY,cameraSpeed);
                else cameraVelY=0;
                cameraX+=cameraVelX;
                cameraY+=cameraVelY;
            }
        }
        // World bounds are applied first and the nonzero min/max limits after them, so the limits
        // win when they disagree.
        if(cameraX<0)cameraX=0;
        else if(cameraX>mapWidth-240)cameraX=mapWidth-240;
        if(cameraY<0)cameraY=0;
        else if(cameraY>mapHeight2-320)cameraY=mapHeight2-320;
        if(boundLeft>0&&cameraX<boundLeft)cameraX=boundLeft;
        else if(boundRight>0&&cameraX>boundRight-240)cameraX=boundRight-240;
        if(boundTop>0&&cameraY<boundTop)cameraY=boundTop;
        else if(boundBottom>0&&cameraY>boundBottom-320)cameraY=boundBottom-320;
        // Shake alternates sign and shrinks each frame: from 3 the offsets are -3, +2, -1.
        if(shakeTimer>0){
            int shakeAmount=shakeTimer;
            if((shakeTimer&1)!=0)shakeAmount=-shakeAmount;
            cameraY+=shakeAmount;shakeOffset=shakeAmount;
            shakeTimer--;
        }else shakeOffset=0;
        viewRect[0]=(short)cameraX;
        viewRect[1]=(short)cameraY;
        viewRect[2]=(short)(cameraX+240);
        viewRect[3]=(short)(cameraY+320);
    }

    /**
     * Returns half the remaining distance, capped at plus or minus maxSpeed; delta 50 with max 14
     * gives 14, delta 3 gives 1, and delta 1 gives 0, so the camera can stop one pixel short.
     */
    private
    static
    int
    clampStep(
    int delta,
    int maxSpeed){
        int dir;
        if((dir=delta/2)>maxSpeed)dir=maxSpeed;
        else if(dir<-maxSpeed)dir=-maxSpeed;
        return
        dir;
    }

    /**
     * Makes actor the zone actor and starts the bar sliding in; zone mode 1 also blocks map tiles.
     */
    public
    static
    void
    setTrackedActor(
    Actor actor){
        zoneActor=actor;
        highlightOffset=-52;
        highlightStep=4;
        // Zone edges in pixels become 20 px tile columns, and two columns on each side are blocked
        // for rows top to bottom-1; area 40 to 400 blocks columns 1, 2, 20 and 21. Nothing is
        // blocked if either edge is column 0.
        if(zoneActor.linkA==1){
            int left=zoneActor.bounds[0]/20,
            top=zoneActor.bounds[1]/20,
            right=zoneActor.bounds[2]/20,
            bottom=zoneActor.bounds[3]/20;
            // wall the zone in on both sides
            if((left!=0)&&(right!=0)){
                for(int row=top;row<bottom;row++){
                    blockTile(left,row,20);blockTile(left-1,row,20);
                    blockTile(right,row,20);blockTile(right+1,row,20);
                }
            }
        }
    }

    /**
     * zoneActor must be set; in mode 1 the tiles blocked by setTrackedActor are put back.
     */
    public
    static
    void
    stopTrackedActor()
    {
        if(zoneActor.linkA==1)restoreTiles();
        highlightOffset=-1;highlightStep=-4;zoneActor=null;
    }

    /**
     * Sets one map cell to tile 20 after saving its old value and index, unless the index is past
     * the end of tiles.
     */
    private
    static
    void
    blockTile(
    int x,int y,int tileValue){
        int index;
        // the old tile and its index are saved so restoreTiles can undo this
        if((index=x+y*mapTileCols)<collisionTiles.length){
            tileUndoStack[++lastIndex]=collisionTiles[index];
            tileUndoStack[++lastIndex]=index;
            collisionTiles[index]=(byte)20;
        }
    }

    /**
     * Pops pairs in reverse order, so a tile blocked twice ends up with its value from before the
     * first block.
     */
    private
    static
    void
    restoreTiles(){
        while(lastIndex>0){
            int i=tileUndoStack[lastIndex--];
            collisionTiles[i]=(byte)tileUndoStack[lastIndex--];
        }
    }

    /**
     * Starts a shake only when none is running: the size gives its length in frames and the sign
     * sets shakeDirection.
     */
    static
    void
    shake(int i)
    {
        if(shakeTimer==0)
        {
            if(i>0){
                shakeTimer=i;
                shakeDirection=true;
                return;
            }
            shakeTimer=-i;
            shakeDirection=false;
        }
    }

    private
    static
    void
    drawDefaultSoftKeys(){
        drawSoftKeys(37,38);
    }

    /**
     * Passing -1 skips that side; on gameplay screens fixed frames 2 and 3 of hudSprite
     * replace the frames asked for.
     */
    private
    static
    void
    drawSoftKeys(int left,int right){
        if(left!=-1){
            if(state!=8&&state!=21&&state!=12&&state!=13){
                uiSprite.drawImage(graphics,left,0,0,0,0,0);
            }else{
                hudSprite.drawImage(graphics,2,0,0,0,0,0);
            }
        }
        if(right!=-1){
            if(state==8||state==21||state==12||state==13||state==19){
                hudSprite.drawImage(graphics,3,0,0,0,0,0);
                return;
            }
            uiSprite.drawImage(graphics,right,0,0,0,0,0);
        }
    }

    /**
     * Fills the middle band from y 80 to 240 and draws two one-pixel lines of different colours
     * just above and below it.
     */
    private
    static
    void
    drawDialogBand(){
        fillRectWithColor(graphics,-865048504,0,80,240,160);
        graphics.setColor(11577456);
        graphics.drawLine(0,78,240,78);
        graphics.drawLine(0,241,240,241);
        graphics.setColor(13684896);
        graphics.drawLine(0,79,240,79);
        graphics.drawLine(0,240,240,240);
    }

    private
    static
    void
    loadMainSprite(){
        try
        {
            openResource("/2");
            (backdrop=loadSprite(34)).createImages(0,0,-1,-1);
            backdrop.finishLoading();
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Slots 29 and 31 are loaded only to supply frames to particleSprite and bgSpriteB,
     * then released; any error is printed and loading stops.
     */
    private
    static
    void
    loadGameSprites(){
        try
        {
            openResource("/2");
            particleSprite=loadSprite(28);
            sprites[29]=loadSprite(29);
            particleSprite.createMaskedImages(0,0,-1,sprites[29]);
            sprites[29]=null;
            bgSpriteA=loadSprite(30);
            bgSpriteB=loadSprite(30);
            sprites[31]=loadSprite(31);
            bgSpriteB.createMaskedImages(0,0,-1,sprites[31]);
            sprites[31]=null;
            (cutsceneSpriteA=loadSprite(8)).createImages(0,0,-1,-1);
            cutsceneSpriteA.finishLoading();
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads only the sprites still missing, so repeated calls read nothing more.
     */
    private
    static
    void
    loadUiSprites(){
        try
        {
            openResource("/1");
            if(uiSprite==null){
                uiSprite=loadSprite(0);
            }
            if(heroSprite==null){
                heroSprite=loadSprite(2);
            }
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Either key goes to screen 7, which setScreen marks as the intro having been seen.
     */
    private
    static
    void
    drawSkipIntro(){
        uiSprite.drawImage(graphics,7,0,0,0,0,0);
        drawText(graphics,"\u6309\u53f3\u8f6f\u4ef6\u53ef\u8df3\u8fc7\u5f00\u573a\u52a8\u753b",120,160,3);
        drawSoftKeys(37,38);
        if(isJustPressed(327712)||isJustPressed(131072)){
            setScreen(7);
        }
    }

    private
    static
    void
    drawGameOver(){
        clearScreen();
        // The fill is drawn every frame for the first 10 frames and after that only on every tenth
        // frame.
        if(frameCounter<10){
            fillRectWithColor(graphics,805306368,0,0,240,320);
        }else{
            if(frameCounter%10==0){
                fillRectWithColor(graphics,805306368,0,0,240,320);
            }
            int x=randomRange(60,180);
            int y=randomRange(64,192);
            if(!battleOver&&spawnCount<=0){
                for(int n=0;n<=0;n++){
                    if(((Actor)null).state<0){
                        int anim=randomRange(7,11);
                        ((Actor)null).x=x;
                        ((Actor)null).y=y;
                        ((Actor)null).setState(anim);
                        spawnCount++;
                    }
                }
            }
        }
        drawTextColor(graphics,16711680,"\u6218\u5f79\u5931\u8d25",120,160,3);
        if(!battleOver&&spawnCount>0){
            for(int n=0;n<=0;n++){
                if(((Actor)null).state>=0){
                    ((Actor)null).draw(0,0);
                }
            }
        }
        if(frameCounter%3==0&&!battleOver&&spawnCount>0){
            for(int n=0;n<=0;n++){
                if(((Actor)null).state>=0){
                    if(((Actor)null).isAnimDone()){
                        ((Actor)null).state=-1;
                        spawnCount--;
                    }else{
                        ((Actor)null).advanceFrame();
                    }
                }
            }
        }
        drawSoftKeys(-1,38);
        // The prompt changes colour every 5 frames, so it blinks.
        if(frameCounter%10<5){
            drawTextColor(graphics,16711680,"\u6309\u4efb\u610f\u952e\u7ee7\u7eed",120,290,17);
        }else{
            drawTextColor(graphics,805306368,"\u6309\u4efb\u610f\u952e\u7ee7\u7eed",120,290,17);
        }
        // Keys are ignored for the first 10 frames so a key still held from play does not skip
        // this screen.
        if(frameCounter>10&&anyJustPressed()){
            reloadStage(true);
        }
    }

    /*
     * Static, shared game state and screen code for a 240x320 canvas: per-player values live in
     * two-slot arrays indexed by activePlayer, and derived stats are looked up from level-indexed
     * tables. A level change or save calls updateStats, which rebuilds expToNext, healthMax,
     * chargeRate, rageGain, attackPower and defence from heroLevels. saveGame packs progress into
     * fixed offsets of saveBuffer2 before writing it to the record store. newGame resets progress
     * to starting values but keeps the bonus bytes already in that buffer. The screen routines (help pages, tutorial, weapon
     * select) are called once per frame: each redraws from scratch, reads edge-triggered input through
     * isJustPressed and leaves by calling setScreen.
     */

    /**
     * Every field is static, so all instances and all screens share one copy of the game state.
     */


    /**
     * Draws one page of the seven-page help screen and handles paging and exit. Sprites 6, 0, 39
     * and 19 are loaded on demand the first time. Page 6 is text only; pages 0-5 pair two text
     * lines with a looping demo animation.
     */
    private static void drawHelpPages() {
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
                openResource("/2");
                if (sprites[6] == null) {
                    sprites[6] = loadSprite(6);
                    sprites[6].createImages(0, 0, -1, -1);
                    sprites[6].finishLoading();
                }
                if (sprites[0] == null) {
                    sprites[0] = loadSprite(0);
                    sprites[0].createImages(0, 0, -1, -1);
                    sprites[0].finishLoading();
                }
                if (sprites[39] == null) {
                    sprites[39] = loadSprite(39);
                    sprites[39].createImages(0, 0, -1, -1);
                    sprites[39].finishLoading();
                }
                if (sprites[19] == null) {
                    sprites[19] = loadSprite(19);
                    sprites[19].createImages(0, 0, -1, -1);
                    sprites[19].finishLoading();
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
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][92], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][93], 40, 90);
            // frameCounter / 2 advances the animation every second tick and wraps it: at
            // frameCounter 13 with 4 frames, 6 % 4 gives frame 2.
            sprites[39].drawFrame(GameCanvas.graphics, 2, frameCounter / 2 % sprites[39].getFrameCount(2), 80, 230, 0, 0, 0);
            sprites[0].drawFrame(GameCanvas.graphics, 2, frameCounter / 2 % sprites[0].getFrameCount(2), 80, 230, 0, 0, 0);
        } else if (page == 1) {
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][94], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][95], 40, 90);
            // A new random animation index is picked only on every 30th tick, so each clip plays
            // for a while before it changes.
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(3, 6);
            }
            sprites[39].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1,
                    0, 0);
            sprites[0].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0, 0);
        } else if (page == 2) {
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][96], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][97], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(18, 21);
            }
            sprites[39].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 60, 230, 0, 0, 0);
            sprites[0].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 60, 230, 0, 0, 0);
        } else if (page == 3) {
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            // Every 20 ticks the demo restarts at animation 17 with subFrame 0. Sprite 6 stops at
            // frame 15 and sprite 0 at frame 8, so both hold their last pose until the next
            // restart.
            if (frameCounter % 20 == 0) {
                spriteIndex = 17;
                subFrame = 0;
            }
            sprites[6].drawFrame(GameCanvas.graphics, 38, subFrame <= 15 ? subFrame : 15, 180, 200, 1, 0, 0);
            sprites[39].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1,
                    0, 0);
            sprites[0].drawFrame(GameCanvas.graphics, spriteIndex, subFrame <= 8 ? subFrame : 8, 180, 230, 1, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][98], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][99], 40, 90);
            // subFrame only advances while page 3 is visible; other pages leave it where it
            // stopped.
            subFrame++;
        } else if (page == 4) {
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][102], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][103], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = randomRange(6, 9);
            }
            sprites[39]
                    .drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1, 0, 0);
            sprites[0].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0,
                    0);
        } else if (page == 5) {
            uiSprite.drawImage(GameCanvas.graphics, 20, 0, 0, 0, 0, 0);
            drawHudText(GameCanvas.graphics, strings[0][109], 40, 60);
            drawHudText(GameCanvas.graphics, strings[0][110], 40, 90);
            if (frameCounter % 30 == 0) {
                spriteIndex = 14;
            }
            sprites[39].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[39].getFrameCount(spriteIndex), 180, 230, 1, 0,
                    0);
            sprites[0].drawFrame(GameCanvas.graphics, spriteIndex, frameCounter / 2 % sprites[0].getFrameCount(spriteIndex), 180, 230, 1, 0,
                    0);
        } else if (page == 6) {
            uiSprite.drawImage(GameCanvas.graphics, 21, 0, 0, 0, 0, 0);
            // Strings 104..108 are stacked fontHeight apart, centred at x = 120.
            for (int i1 = 104; i1 <= 108; i1++) {
                drawText(GameCanvas.graphics, strings[0][i1], 120, 100 + fontHeight * (i1 - 104), 17);
            }

        }
        // Page indicator from 1/7 to 7/7; drawDigits renders the slash with its own glyph.
        drawDigits((page + 1) + "/" + 7, 186, 248, 0, 1);
        drawSoftKeys(-1, 38);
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
            if (previousState == 2) {
                sprites[6] = null;
                sprites[0] = null;
                sprites[39] = null;
                System.gc();
            }
            if (previousState == 14) {
                menuIndex = 0;
            }
            setScreen(previousState);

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
     * counter (0 comboHits, 1 enemyKills, 2 playTime, 3 kills) and column 1 is the threshold. For
     * example, a kind-3 row at index 2 with threshold 5 and kills at 5 sets bit 4 and shows the
     * reward message. Rows past index 31 share bits, because 1 << i wraps in an int.
     */
    private static void checkAchievements() {
        for (int i = 0; i < rewardTable.length; i++) {
            if ((achievedMask[activePlayer] & 1 << i) == 0) {
                boolean reached = false;
                switch (rewardTable[i][0]) {
                    case 0:
                        if (comboHits >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    case 1:
                        if (enemyKills[activePlayer] >= rewardTable[i][1]) {
                            reached = true;
                        }
                        break;
                    case 2:
                        if (playTime >= rewardTable[i][1]) {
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
     * Direct lookup in baseAttack; the caller must pass an index inside the table.
     */
    public static int getBaseAttack(int index) {
        return baseAttack[index];
    }

    /**
     * Adds a bonus chosen by the highest set bit of armorOwned to baseDefence. The callers pass a
     * level here, not a separate index.
     */
    private static int getDefence(int sheathIndex) {
        // highest armorOwned bit set decides the bonus
        int j = 4;
        // The scan runs from bit 4 down; with no bit set among 0..4, j ends at -1 and the default
        // case leaves the bonus at 0.
        for (; j >= 0; j--) {
            if (((1 << j) & armorOwned) != 0) {
                break;
            }
        }

        int l = 0;
        // Bits 0..4 map to bonuses 1, 3, 5, 7 and 10; armorOwned 6 (bits 1 and 2) gives j = 2, so
        // the result is baseDefence[sheathIndex] + 5.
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
        return baseDefence[sheathIndex] + l;
    }


    /**
     * Starts a fresh profile: levels at 1, counters cleared, stage 10, flags reset. Only the six
     * bonus bytes already in saveBuffer2 carry over. It then saves at once, so the buffer matches
     * the reset state.
     */
    private static void newGame() {
        heroLevels[0] = 1;
        heroLevels[1] = 1;
        experience[0] = 0;
        experience[1] = 0;
        enemyKills[0] = 0;
        enemyKills[1] = 0;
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
        stage0Cleared = false;
        hintsOn = false;
        noSaveFound = false;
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
        writeByte(saveBuffer2, 0, heroLevels[0]);
        writeByte(saveBuffer2, 1, heroLevels[1]);
        // The short cast keeps only the low 16 bits, so experience above 32767 is stored wrapped.
        writeShort(saveBuffer2, 2, (short) experience[0]);
        writeShort(saveBuffer2, 4, (short) experience[1]);
        writeShort(saveBuffer2, 6, (short) enemyKills[0]);
        writeShort(saveBuffer2, 8, (short) enemyKills[1]);
        // 0x200 has only bit 9 set, and a long shift uses the low six bits of stage, so byte 12 is
        // skipped for stage 9 (or any stage that is 9 mod 64) and while state is 61.
        if ((0x200L & (1L << stage)) == 0L && state != 61) {
            writeByte(saveBuffer2, 12, stageLinks[stage][2]);
        }
        writeByte(saveBuffer2, 13, finished ? 1 : 0);
        writeByte(saveBuffer2, 14, stage0Cleared ? 1 : 0);
        writeByte(saveBuffer2, 15, hintsOn ? 1 : 0);
        updateStats(false);
        writeByte(saveBuffer2, 16, bonusA);
        writeByte(saveBuffer2, 17, bonusB);
        writeByte(saveBuffer2, 18, bonusC);
        writeByte(saveBuffer2, 19, bonusD);
        writeByte(saveBuffer2, 20, bonusValue);
        writeByte(saveBuffer2, 21, bonusTimer);
        writeInt(saveBuffer2, 28, money);
        // -1 marks that no player actor exists when the save is made.
        if (player != null) {
            writeByte(saveBuffer2, 32, player.sprite.getPalette());
        } else {
            writeByte(saveBuffer2, 32, -1);
        }
        writeByte(saveBuffer2, 36, armorOwned);
        writeByte(saveBuffer2, 33, mode);
        saveGame(true);
    }

    /**
     * Raises the level of both slots by one while the active slot is below 29, so the active slot
     * never passes 29. Experience of both slots is cleared, jump and pause state are reset, and
     * the stat tables are rebuilt with the active slot's health refilled. For example, levels {5,
     * 5} become {6, 6}.
     */
    public static void advanceLevel() {
        if (heroLevels[activePlayer] < 29) {
            heroLevels[activePlayer] = heroLevels[activePlayer] + 1;
            int j = (activePlayer + 1) % 2;
            heroLevels[j] = heroLevels[j] + 1;
        }
        experience[activePlayer] = 0;
        experience[(activePlayer + 1) % 2] = 0;
        jumpCount = 0;
        falling = true;
        paused = false;
        updateStats(true);
    }

    /**
     * Rebuilds derived stats from each slot's level. expToNext and attackPower use the level
     * itself, healthMax and rageGain use level / 3, and chargeRate uses level / 5. At level 7
     * that gives baseMaxHealth[2] and chargeRates[1]. Only the active slot's health is refilled,
     * and only when updateHealth is true.
     */
    private static void updateStats(boolean updateHealth) {
        expToNext[0] = expToNextLevel[heroLevels[0]];
        expToNext[1] = expToNextLevel[heroLevels[1]];
        healthMax[0] = baseMaxHealth[heroLevels[0] / 3];
        healthMax[1] = baseMaxHealth[heroLevels[1] / 3];
        chargeRate[0] = chargeRates[heroLevels[0] / 5];
        chargeRate[1] = chargeRates[heroLevels[1] / 5];
        rageGain[0] = rageGains[heroLevels[0] / 3];
        rageGain[1] = rageGains[heroLevels[1] / 3];
        attackPower[0] = baseAttack[heroLevels[0]];
        attackPower[1] = baseAttack[heroLevels[1]];
        defence[0] = getDefence(heroLevels[0]);
        defence[1] = getDefence(heroLevels[1]);
        if (updateHealth) {
            health[activePlayer] = healthMax[activePlayer];
        }
    }

    // tutorial steps: show key hints until each direction was pressed, then run the scripted lessons
    private static void updateTutorial() {
        // A hint stays on screen for each of the four tutorial keys until that key has been
        // pressed once in phase 0.
        if (!upKeySeen) {
            player.spawnChildSprite(158, 6, 34, 302);
        }
        if (!leftKeySeen) {
            player.spawnChildSprite(158, 6, 36, 302);
        }
        if (!downKeySeen) {
            player.spawnChildSprite(158, 6, 35, 302);
        }
        if (!rightKeySeen) {
            player.spawnChildSprite(158, 6, 37, 302);
        }
        // While the tutorial runs, the player is made to carry the object for the phase: 15 +
        // phase, with 15 for phase 0 and 16 or 17 in phase 2 depending on tutorialFormUsed. Object 15 is
        // never forced, and the check is skipped while the player is in state 6, 7 or 8.
        if (lives > 0 && phase != -1) {
            int val0 = 15 + phase;
            if (phase == 0) {
                val0 = 15;
            } else if (phase == 2) {
                if (tutorialFormUsed) {
                    val0 = 16;
                } else {
                    val0 = 17;
                }
            }

            if ((player.carried == null || player.carried.state != val0) && val0 != 15 && player.state != 6 &&
                    player.state != 7 && player.state != 8) {
                player.spawnFor(val0, player.x, player.y);
            }
        }
        // These resources are zeroed on every call, so phase 2 (rage 250) and phase 3 (energy
        // 300) are the only steps where they are available.
        rage[activePlayer] = 0;
        energy = 0;
        cooldown2 = 0;

        switch (phase) {
            // First call: request step code 1, give 30 lives, clear the four key flags and move to
            // phase 0.
            case -1:
                Actor.tutorialActionsLeft = 1L;
                lives = 30;
                phase++;
                upKeySeen = false;
                leftKeySeen = false;
                downKeySeen = false;
                rightKeySeen = false;
                break;
            case 0:
                if (isJustPressed(0x4004)) {
                    upKeySeen = true;
                }
                if (isJustPressed(0x1010)) {
                    leftKeySeen = true;
                }
                if (isJustPressed(0x2040)) {
                    rightKeySeen = true;
                }
                if (isJustPressed(0x8100)) {
                    downKeySeen = true;
                }
                // Once all four keys are seen, tutorialStepDone is cleared and tutorialActionsLeft is
                // set to 10; allKeysDone keeps this from repeating every frame.
                if (upKeySeen && leftKeySeen && downKeySeen && rightKeySeen && !allKeysDone) {
                    Actor.tutorialStepDone = false;
                    Actor.tutorialActionsLeft = 10L;
                    allKeysDone = true;
                }
                // The phase advances only on a tutorialStepDone that arrives after that request, then
                // script 1 starts.
                if (Actor.tutorialStepDone && allKeysDone) {
                    lives = 30;
                    Actor.tutorialStepDone = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                    Actor.tutorialActionsLeft = 1L;
                }
                break;
            case 1:
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    lives = 30;
                    phase++;
                    resetScripts();
                    startScript(phase);
                    Actor.tutorialActionsLeft = 1L;
                }
                break;
            case 2:
                rage[activePlayer] = 250;
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    phase++;
                    lives = 30;
                    resetScripts();
                    startScript(phase);
                    Actor.tutorialActionsLeft = 1L;
                }
                break;
            case 3:
                energy = 300;
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    phase = 4;
                    lives = 30;
                    resetScripts();
                    startScript(4);
                    Actor.tutorialActionsLeft = 1L;
                }
                break;
            // Phase 4 jumps straight to 7 while starting script 5, so phases 5 and 6 are not
            // reached along this path, and no new step code is set here.
            case 4:
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    lives = 30;
                    phase = 7;
                    resetScripts();
                    startScript(5);
                }
                break;
            case 5:
                energy = 0;
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                }
                break;
            case 6:
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
                    phase++;
                    resetScripts();
                    startScript(phase);
                }
                break;
            case 7:
                if (Actor.tutorialStepDone) {
                    Actor.tutorialStepDone = false;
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
        drawDigits("" + value, x, y, colorIndex, option);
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
            sprites[19].drawImage(graphics, frame, drawX, drawY, 0, 0, 0);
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
        uiSprite.drawImage(graphics, 25, 0, 0, 0, 0, 0);
        uiSprite.drawAnim(graphics, 3, 59, 16, 0, 0, 0, true);
        if (activePlayer == 0) {
            // Slot 0 uses fixed preview frames per cursor value; slot 1 uses frame 161 + cursor.
            switch (cursorIndex) {
                case -1:
                    uiSprite.drawImage(graphics, 158, 0, 0, 0, 0, 0);
                    break;
                case 0:
                    uiSprite.drawImage(graphics, 29, 0, 0, 0, 0, 0);
                    break;
                case 1:
                    uiSprite.drawImage(graphics, 28, 0, 0, 0, 0, 0);
                    break;
                case 2:
                    uiSprite.drawImage(graphics, 159, 0, 0, 0, 0, 0);
                    break;
                default:
                    break;
            }
            drawText(graphics, swordNames[cursorIndex + 1], 120, 62, 3);
        } else {
            uiSprite.drawImage(graphics, 161 + cursorIndex, 0, 0, 0, 0, 0);
            drawText(graphics, chainNames[cursorIndex + 1], 120, 62, 3);
        }
        graphics.setClip(0, 0, 240, 320);
        uiSprite.drawAnim(graphics, 12, 40, 46, 0, 0, 0, true);
        uiSprite.drawAnim(graphics, 13, 40, 96, 0, 0, 0, true);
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
            drawSoftKeys(37, -1);
            if (isJustPressed(0x00050020)) {
                messageShown = false;
            }
        } else {
            // The current cursor entry is the equipped one, so the equipped label replaces the
            // confirm prompt.
            if (cursorIndex == equippedWeapon) {
                drawTextColor(graphics, 0, "已装备", 135, 200, 20);
                drawSoftKeys(-1, 38);
            } else {
                uiSprite.drawAnim(graphics, 0, 0, 10, 0, 0, 0, true);
                drawSoftKeys(37, 38);
            }

            if (isJustPressed(0x1010)) {
                setScreen(31);
            } else if (isJustPressed(0x2040)) {
                setScreen(32);
            } else if (isJustPressed(0x20000)) {
                exitRequested = true;
                setScreen(8);
            }

            drawSoftKeys(-1, 38);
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
                        equippedWeapon = cursorIndex;
                        if (activePlayer == 0) {
                            sprites[39].setPalette(cursorIndex);
                        }
                    }
                }
            }
        }
    }

    /*
     * Renders and drives the game screen each frame from shared static state. drawAreaMap paints the
     * selection box, with a pulsing frame, its entries and a flickering cursor. updateAll steps
     * physics for the player and for active actors. paint2 draws the background and foreground tile
     * layers, a fade, the depth-sorted actors with their floating texts, the HUD, the letterbox bars
     * and the scripted-scene overlays. paint2 saves graphics into backGraphics first and restores
     * graphics and Actor.graphics from it before the HUD, so later drawing goes to the same target.
     */

    /**
     * All state is static and shared between the static methods, so one instance of this canvas is
     * assumed to exist at a time.
     */

   /**
    * Sprite 12 is loaded from resource "/2" on the first call only and cached, so later calls
    * reuse it; a load exception is printed and drawing continues.
    */
   private static void drawAreaMap() {
      try {
         if(sprites[12] == null) {
            openResource("/2");
            sprites[12] = loadSprite(12);
            sprites[12].createImages(0, 0, -1, -1);
            closeResource();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      fillRectWithColor(graphics, -1879048192, 0, 0, 240, 320);
      graphics.setColor(13421772);
      // pulseValue steps by 5 per call and wraps from above 200 back to 50, so it cycles 50, 55,
      // ..., 200, 50.
      pulseValue += 5;
      if(pulseValue > 200) {
         pulseValue = 50;
      }

      // pulsing frame around the box: fades in, then out
      if(pulseValue < 125) {
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY - 4, boundsWidth + 8, 4);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX + boundsWidth, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY + boundsHeight, boundsWidth + 8, 4);
      } else {
         fillRectWithColor(graphics, 250 - pulseValue << 24 | 13421772, boxX - 4, boxY - 4, boundsWidth + 8, 4);
         fillRectWithColor(graphics, 250 - pulseValue << 24 | 13421772, boxX - 4, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, 250 - pulseValue << 24 | 13421772, boxX + boundsWidth, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, 250 - pulseValue << 24 | 13421772, boxX - 4, boxY + boundsHeight, boundsWidth + 8, 4);
      }

      // Index 0 is skipped here and drawn last, over the entries and the cursor fill; only entries
      // whose visitedAreas value is 1 are shown.
      for(int i = 1; i < visitedAreas.length; ++i) {
         if(visitedAreas[i] == 1) {
            sprites[12].drawFrame(graphics, stage, i, boxX, boxY, 0, 0, 0);
            if(i == currentArea) {
               short[] bounds = new short[4];
               sprites[12].getRect(bounds, stage, i, 0, 0, 0, 0);
               // frameCounter % 4 > 1 switches the cursor colour every two frames, making it
               // flicker.
               if(frameCounter % 4 > 1) {
                  graphics.setColor(11338508);
               } else {
                  graphics.setColor(15401740);
               }

               // Bounds are read as unsigned bytes (x0, y0, x1, y1) relative to the box, so the
               // fill spans x1 - x0 by y1 - y0 at the box offset.
               graphics.fillRect((bounds[0] & 255) + boxX, (bounds[1] & 255) + boxY, (bounds[2] & 255) - (bounds[0] & 255), (bounds[3] & 255) - (bounds[1] & 255));
            }
         }
      }

      sprites[12].drawFrame(graphics, stage, 0, boxX, boxY, 0, 0, 0);
      // A box taller than it is wide gets frame 13 at its right edge, halfway down. Otherwise
      // frame 12 is centred at x 120 under the box, and the caption below sits 70 instead of 40
      // pixels lower.
      if(boundsHeight > boundsWidth) {
         sprites[12].drawFrame(graphics, 13, 0, boxX + boundsWidth, boxY + (boundsHeight >> 1), 0, 0, 0);
      } else {
         sprites[12].drawFrame(graphics, 12, 0, 120, boxY + boundsHeight, 0, 0, 0);
      }

      drawColoredText(graphics, 16777215, strings[0][stage + 197], 120, boxY + boundsHeight + (boundsHeight > boundsWidth?40:70), 17, 200, 100);
      drawSoftKeys(-1, 38);
      // On that input the screen switches to 8; cheat input is checked every call regardless.
      if(isJustPressed(131072)) {
         setScreen(8);
      }

      checkCheats();
   }

   /**
    * Insertion step of a sort by y: the scan stops at the first entry whose y is not less than the
    * new actor's, so it goes before equal ones. For ys [10, 30, 50], inserting 30 gives [10,
    * 30(new), 30, 50]. The array needs room for sortedCount + 1 entries.
    */
   private static void insertByDepth(Actor actor) {
      int i = 0;

      while(i < sortedCount && layers[i].y < actor.y) {
         ++i;
      }

      for(int k = sortedCount; k > i; --k) {
         layers[k] = layers[k - 1];
      }

      layers[i] = actor;
      ++sortedCount;
   }

   private static void updateAll() {
      // The player and whatever it carries are always updated, whatever their flags or distance.
      player.updatePhysics();
      if(player.carried != null) {
         player.carried.updatePhysics();
      }

      // Cleared after the player's update and before the other actors' updates in this pass.
      Actor.fired = false;

      for(int i = 0; i < actorCount; ++i) {
         // Flag 256 always excludes an actor. Otherwise it updates when distance < 2 with flag 32
         // clear, or whenever flag 16 is set.
         if(actors[i] != null && (actors[i].flags & 256) == 0 && (actors[i].distance < 2 && (actors[i].flags & 32) == 0 || (actors[i].flags & 16) != 0)) {
            actors[i].updatePhysics();
            // The slot is checked again because it may be cleared during the update.
            if(actors[i] != null && actors[i].carried != null) {
               actors[i].carried.updatePhysics();
            }
         }
      }

   }

   private static void paint2() {
      backGraphics = graphics;

      if(ended) {
         // In player state 8 before frame 14 the screen stays solid; otherwise it alternates
         // colour every two frames.
         if(player.state == 8 && player.frame < 14) {
            graphics.setColor(0);
         } else if(frameCounter % 4 > 1) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16711680);
         }

         graphics.fillRect(0, 0, 240, 320);
      } else if(bossMode) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         // background layer, scrolled slower than the camera
         int firstCol = (cameraX - leftLimit) * (mapCols - 13) / ((rightLimit - leftLimit) / 20 - 13);
         int firstRow = cameraY * (mapRows - 18) / (mapTileRows - 18);
         if(shakeOffset != 0) {
            firstRow = firstRow - shakeOffset;
         }

         // Integer division truncates toward zero, so a negative offset is shifted down 20 before
         // dividing. For firstRow -5, startRow becomes -25 / 20 = -1, and after adding 20 back,
         // startY is -20 - (-5) = -15, placing row -1 correctly.
         if(firstRow < 0) {
            firstRow -= 20;
         }

         int startCol = firstCol / 20;
         int startRow = firstRow / 20;
         int endCol = (firstCol + 240 - 1) / 20;
         int endRow = (firstRow + 320 - 1) / 20;
         if(firstRow < 0) {
            firstRow += 20;
         }

         int startX = startCol * 20 - firstCol;

         for(int i = startCol; i <= endCol; ++i) {
            int startY = startRow * 20 - firstRow;

            for(int k = startRow; k <= endRow; ++k) {
               int mapIdx = i + k * mapCols;
               // Cells outside the array or holding 255 are left unpainted.
               if(tileIndexMap != null && mapIdx >= 0 && mapIdx < tileIndexMap.length && (tileIndexMap[mapIdx] & 255) != 255) {
                  int flip = 0;
                  int tileIdx = tileIndexMap[mapIdx] & 255;
                  int dataIdx = tileAttrMap[mapIdx >> 2] & 255;
                  int attrVal;
                  // two flip bits per tile, four tiles per byte
                  if((attrVal = dataIdx >> (3 - (mapIdx & 3) << 1) & 3) != 0) {
                     // Converted to MIDP Sprite transforms: bit 1 gives TRANS_MIRROR (2) and bit 2
                     // gives TRANS_MIRROR_ROT180 (1), so both bits give TRANS_ROT180 (3).
                     if((attrVal & 1) != 0) {
                        flip += 2;
                     }

                     if((attrVal & 2) != 0) {
                        flip |= 1;
                     }
                  }

                  // Tiles are laid out left to right in 20-pixel rows of the image. With an image
                  // width of 100, tile 7 is read from x 40, y 20.
                  int srcX = tileIdx * 20 % background.getWidth();
                  int srcY = tileIdx * 20 / background.getWidth() * 20;
                  // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                  graphics.drawRegion(background, srcX, srcY, 20, 20, flip, startX, startY, 20);
               }

               startY += 20;
            }

            startX += 20;
         }

         // foreground tile layer
         int tx = cameraX;
         int ty = cameraY;
         firstCol = tx;
         // The foreground is drawn one to one with the camera; a negative camera y is clamped to
         // 0, and rows from mapTileRows on are skipped.
         if(ty < 0) {
            ty = 0;
         }

         startCol = firstCol / 20;
         startRow = ty / 20;
         endCol = (firstCol + 240 - 1) / 20;
         endRow = (ty + 320 - 1) / 20;
         setClipRegion(0, 0, 240, 320);
         startX = startCol * 20 - firstCol;

         for(int i = startCol; i <= endCol; ++i) {
            int startY = startRow * 20 - ty;

            for(int k = startRow; k <= endRow; ++k) {
               if(k < mapTileRows && k >= 0) {
                  // The foreground row stride is mapTileCols, not the background's mapCols.
                  int mapIdx = i + k * mapTileCols;
                  if(mapIdx >= 0 && mapIdx < foregroundTiles.length && (foregroundTiles[mapIdx] & 255) != 255) {
                     int flip = 0;
                     int tileId = foregroundTiles[mapIdx] & 255;
                     int dataIdx = mapAttrs[mapIdx >> 2] & 255;
                     int attrVal = dataIdx >> (3 - (mapIdx & 3) << 1) & 3;
                     // Without per-tile images, drawModule gets bit 1 as 1 and bit 2 as 2. The
                     // drawRegion path instead translates the bits into MIDP transforms, as on the
                     // background layer.
                     if(mainImages.images == null) {
                        if(attrVal != 0) {
                           if((attrVal & 1) != 0) {
                              ++flip;
                           }

                           if((attrVal & 2) != 0) {
                              flip |= 2;
                           }
                        }

                        mainImages.drawModule(graphics, tileId, startX, startY, flip);
                     } else {
                        if(attrVal != 0) {
                           if((attrVal & 1) != 0) {
                              flip += 2;
                           }

                           if((attrVal & 2) != 0) {
                              flip |= 1;
                           }
                        }

                        graphics.drawRegion(mainImages.images[mainImages.selectedRow][tileId], 0, 0, 20, 20, flip, startX, startY, 20);
                     }
                  }

                  startY += 20;
               }
            }

            startX += 20;
         }
      }

      // Only runs in state 65 before the first completed fade; fadeMode is forced to 2 here.
      if(state == 65 && fadeCount == 0) {
         fadeMode = 2;
         if(fadeMode != 0) {
            int alpha;
            switch(fadeMode) {
            case 1:
            case 5:
               if((alpha = fadeValue) <= 0) {
                  alpha = 0;
                  fadeMode = 0;
               }

               fadeValue = alpha;
               int color = alpha << 24;
               if(fadeMode == 1) {
                  color |= 16777215;
               }

               fillRectWithColor(graphics, color, 0, 0, 240, 320);
               break;
            case 2:
               // Once fadeValue passes 255 it is clamped and the fade ends. fadeCount is
               // incremented so this block does not run again, and the player drops what it
               // carries.
               if((alpha = fadeValue) > 255) {
                  alpha = 255;
                  fadeTarget = 0;
                  fadeMode = 0;
                  if(state == 65) {
                     ++fadeCount;
                     player.carried = null;
                  }
               }

               fadeValue = alpha;
               fillRectWithColor(graphics, alpha << 24 | 0, 0, 0, 240, 320);
            }
         }
      }

      setClipRegion(0, 0, 240, 320);
      sortedCount = 0;

      Actor lc;
      int i;
      // An actor is drawn if it is near the player or has flag 16 or 256 set, and its type is
      // neither 2 nor 146.
      for(i = 0; i < actorCount; ++i) {
         if(actors[i] != null && ((lc = actors[i]).isNearView() || (lc.flags & 16) != 0 || (lc.flags & 256) != 0) && lc.type != 2 && lc.type != 146) {
            insertByDepth(lc);
         }
      }

      if(anyScriptActive()) {
         for(i = 0; i < scriptActorCount; ++i) {
            // Script actors are added only while a script runs, and flag 128 keeps them out, as it
            // does the player.
            if(scriptActors[i] != null && (lc = scriptActors[i]).isNearView() && (lc.flags & 128) == 0) {
               insertByDepth(lc);
            }
         }
      }

      if((player.flags & 128) == 0) {
         insertByDepth(player);
      }

      // Layers are drawn in ascending y so lower actors overlap higher ones. A child is drawn
      // before its parent, and a carried actor after it.
      for(i = 0; i < sortedCount; ++i) {
         if((lc = layers[i]).child != null) {
            lc.child.update();
         }

         lc.update();
         if(lc.carried != null && lc.carried.isNearView() && (lc.carried.flags & 128) == 0) {
            lc.carried.update();
         }

         Actor lc1 = lc;
         if(isCollidable(lc)) {
            // The damage number starts 30 pixels above hitY and rises as hitTimer falls by 5 per
            // frame.
            if(lc1.hitTimer > 0) {
               lc1.hitTimer -= 5;
               drawNumber(graphics, (int) lc1.damage * 10, lc1.x - cameraX, lc1.hitY - 30 + lc1.hitTimer - cameraY, 20, 4);
            }
         } else if(lc1.type != 100 && lc1.type == 0) {
            // rising pickup texts above the actor
            String s = null;
            int color = 0;

            for(int i2 = 0; i2 < popupCount; ++i2) {
               if(popupKinds[i2] == 0) {
                  s = strings[0][69] + " " + popupValues[i2];
                  color = 16776960;
               } else if(popupKinds[i2] == 1) {
                  s = strings[0][70] + " " + popupValues[i2];
                  color = 16722944;
               } else if(popupKinds[i2] == 2) {
                  s = strings[0][66];
                  color = 16719570;
               } else if(popupKinds[i2] == 3) {
                  s = "POWER UP";
                  color = 16719570;
               } else if(popupKinds[i2] == 4) {
                  s = strings[0][67];
                  color = 16719570;
               } else if(popupKinds[i2] == 5) {
                  s = strings[0][71] + " " + popupValues[i2];
                  color = 16719570;
               }

               int sx = lc1.x - cameraX;
               int sy = lc1.y - cameraY - popupRise[i2];
               // Four black copies offset around the position form an outline, and the coloured
               // copy is drawn last, one pixel lower.
               drawTextColor(graphics, 0, s, sx - 1, sy, 17);
               drawTextColor(graphics, 0, s, sx, sy - 1, 17);
               drawTextColor(graphics, 0, s, sx, sy, 17);
               drawTextColor(graphics, 0, s, sx + 1, sy, 17);
               drawTextColor(graphics, color, s, sx, sy + 1, 17);
               // Each entry rises 4 pixels per frame. The loop stops at the first entry still
               // below 95, so the next entry appears only once the one before has risen about 96
               // pixels (24 frames from 0).
               popupRise[i2] += 4;
               if(popupRise[i2] < 95) {
                  break;
               }
            }

            // At 120 the oldest entry is dropped and the values, kinds and rises shift down one slot.
            if(popupRise[0] >= 120) {
               popupRise[0] = 0;
               popupValues[0] = 0;

               for(int i2 = 0; i2 < popupCount - 1; ++i2) {
                  popupValues[i2] = popupValues[i2 + 1];
                  popupKinds[i2] = popupKinds[i2 + 1];
                  popupRise[i2] = popupRise[i2 + 1];
               }

               --popupCount;
            }
         }
      }

      if(clearPending) {
         Actor.graphics = graphics = backGraphics;
         needsRedraw = false;
      }

      Actor.graphics = graphics = backGraphics;
      // The HUD is hidden while a script runs or in states 21 and 65; stage 10 also skips the
      // panels but still gets the flashing border.
      if(!anyScriptActive() && state != 21 && state != 65) {
         if(stage != 10) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            // The top panel shows while zoneActor is set, while it is sliding, or in stages 9 and
            // 11, which pin it at offset 0.
            if(zoneActor != null || highlightOffset < 0 && highlightOffset > -62 || stage == 9 || stage == 11) {
               // highlightOffset moves by highlightStep per frame only while strictly between -62
               // and 0.
               if(highlightOffset < 0 && highlightOffset > -62) {
                  highlightOffset += highlightStep;
               }

               if(stage == 9 || stage == 11) {
                  highlightOffset = 0;
               }

               sprites[7].drawImage(graphics, 41, 0, highlightOffset, 0, 0, 0);
               if(activePlayer == 0) {
                  sprites[7].drawImage(graphics, 24, 0, 4 + highlightOffset, 0, 0, 0);
               } else {
                  sprites[7].drawImage(graphics, 0, 0, 4 + highlightOffset, 0, 0, 0);
               }

               // The level is padded to two digits, so 7 shows as "07".
               drawDigits(heroLevels[activePlayer] > 9?heroLevels[activePlayer] + "":"0" + heroLevels[activePlayer], 43, 49 + highlightOffset, 20, 5);
               // Each bar is drawn by clipping its full sprite to a width proportional to the
               // value. Health 45 of 90 gives 45 * 68 / 90 = 34 pixels.
               graphics.setClip(47, 16 + highlightOffset, health[activePlayer] * 68 / healthMax[activePlayer], 8);
               sprites[7].drawImage(graphics, 1, 47, 16 + highlightOffset, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
               graphics.setClip(51, 28 + highlightOffset, chargeGauge[activePlayer] * 68 / 300, 8);
               sprites[7].drawImage(graphics, 2, 51, 28 + highlightOffset, 0, 0, 0);
               // Every third frame the second bar is covered by a flash whose colour depends on
               // its level: full at 300, at least 200, or at least 100.
               if(frameCounter % 3 == 0) {
                  if(chargeGauge[activePlayer] == 300) {
                     graphics.setColor(16777215);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  } else if(chargeGauge[activePlayer] >= 200) {
                     graphics.setColor(16711680);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  } else if(chargeGauge[activePlayer] >= 100) {
                     graphics.setColor(16776960);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  }
               }

               graphics.setClip(0, 0, 240, 320);
               graphics.setClip(48, 40 + highlightOffset, rage[activePlayer] * 65 / 250, 5);
               sprites[7].drawImage(graphics, 4, 48, 40 + highlightOffset, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
            }

            sprites[7].drawImage(graphics, 40, 0, 289, 0, 0, 0);
            // The first icon is lit only when rage is full at 250, and in stage 11 only in
            // phase 2.
            boolean lit = !(stage == 11 && phase != 2 || rage[activePlayer] != 250);
            if(lit) {
               sprites[7].drawImage(graphics, 28, 66, 298, 0, 0, 0);
            } else {
               sprites[7].drawImage(graphics, 33, 66, 298, 0, 0, 0);
            }

            if(stage == 11 && phase != 4) {
               sprites[7].drawImage(graphics, 34, 96, 298, 0, 0, 0);
            } else {
               sprites[7].drawImage(graphics, 29, 96, 298, 0, 0, 0);
            }

            lit = energy >= 300;
            if(lit) {
               sprites[7].drawImage(graphics, 30, 126, 298, 0, 0, 0);
            } else {
               sprites[7].drawImage(graphics, 35, 126, 298, 0, 0, 0);
               // Below 300 the dim icon is overlaid with the lit one, clipped to energy * 21 / 300
               // rows. Energy 150 shows 10 rows.
               graphics.setClip(126, 298, 23, energy * 21 / 300);
               sprites[7].drawImage(graphics, 30, 126, 298, 0, 0, 0);
            }

            graphics.setClip(0, 0, 240, 320);
            if(stage != 11) {
               sprites[7].drawImage(graphics, 32, 156, 298, 0, 0, 0);
            } else {
               sprites[7].drawImage(graphics, 37, 156, 298, 0, 0, 0);
            }

            // The effect actor follows the player and animates for pickupCount frames.
            if(pickupCount > 0) {
               effectActor.x = player.x;
               effectActor.y = player.y;
               effectActor.draw(cameraX, cameraY);
               effectActor.advanceFrame();
               --pickupCount;
            }

            if(bossActor != null) {
               int maxHp = bossActor.maxHp;
               sprites[7].drawImage(graphics, bossActor.portraitFrame, 135, 0, 0, 0, 0);
               graphics.setClip(150, 27, 80, 7);
               sprites[7].drawImage(graphics, 8, 150, 27, 0, 0, 0);
               // Boss health is shown as hp * 80 / maxHp pixels over a fixed 80-pixel background.
               graphics.setClip(150, 27, bossActor.hp * 80 / maxHp, 7);
               sprites[7].drawImage(graphics, 9, 150, 27, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
            }

            // The combo count resets once frameStartTime and lastHitTime are more than 2000 ms
            // apart; maxComboHits keeps the highest count seen.
            if(Math.abs(frameStartTime - lastHitTime) > 2000L) {
               comboHits = 0;
            }

            if(maxComboHits < comboHits) {
               maxComboHits = comboHits;
            }

            if(comboHits > 0) {
               // skipComboDraw hides the counter for exactly one frame.
               if(skipComboDraw) {
                  skipComboDraw = false;
               } else {
                  sprites[7].drawImage(graphics, 5, 14, 80, 0, 0, 0);
                  drawNumber(graphics, comboHits, 53, 85, 0, 0);
               }
            }

            if(lastSpawnIndex > 0) {
               --lastSpawnIndex;
            }

            if(activeTarget != null && objectiveTimer > 0) {
               // The timer shows whole seconds, so 5999 ms shows as 5.
               int seconds = objectiveTimer / 1000;
               sprites[7].drawFrame(graphics, 1, 1, 175, 58, 0, 0, 0);
               drawNumber(graphics, seconds, 200, 60, 0, 6);
               // Targets in state 1 show the count against ammo beside the timer, with a frame
               // alternating every two frames; state 3 shows it fixed and lower.
               switch(activeTarget.state) {
               case 1:
                  if(activeTarget.linkA > 0) {
                     sprites[7].drawFrame(graphics, 0, frameCounter / 2 % 2, 185, 58, 0, 0, 0);
                     drawDigits(targetCount + "/" + activeTarget.linkA, 200, 60, 0, 1);
                  }
                  break;
               case 3:
                  if(activeTarget.linkA > 0) {
                     sprites[7].drawFrame(graphics, 0, 0, 185, 80, 0, 0, 0);
                     drawDigits(targetCount + "/" + activeTarget.linkA, 200, 80, 0, 1);
                  }
               }
            }

            if(message2 != null) {
               fillRectWithColor(graphics, -865048504, 0, 268, 240, fontHeight + 2);
               drawText(graphics, message2, messageX, 270, 20);
               // The message scrolls left 5 pixels per frame from messageX and is cleared
               // once it has moved its full width past the left edge. idleTimer2 stays 0 while it
               // shows.
               if((messageX -= 5) < -messageWidth) {
                  message2 = null;
               }

               idleTimer2 = 0;
            }

            sprites[7].drawImage(graphics, 7, 215, 326, 0, 0, 0);
            sprites[7].drawImage(graphics, 6, 1, 326, 0, 0, 0);
            if(stage == 11) {
               updateTutorial();
            }
         }

         if(zoneActor != null) {
            graphics.setColor(16711680);
            // The border shows when frameCounter % 10 is 6 to 9, four frames in ten.
            if(frameCounter % 10 > 5) {
               fillColoredRect(graphics, 16711680, 0, 0, 246, 3);
               fillColoredRect(graphics, 16711680, 0, 0, 3, 320);
               fillColoredRect(graphics, 16711680, 237, 0, 3, 320);
               fillColoredRect(graphics, 16711680, 0, 317, 246, 3);
            }
         }
      }

      // letterboxHeight moves toward letterboxTarget by 20 per frame and snaps when within 20. A target of 50
      // from 0 goes 20, 40, 50.
      if(letterboxTarget != letterboxHeight) {
         int delta;
         if((delta = letterboxTarget - letterboxHeight) > -20 && delta < 20) {
            letterboxHeight = letterboxTarget;
         } else {
            letterboxHeight += delta > 0?20:-20;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      // Equal bars of letterboxHeight height close in from the top and bottom edges.
      if(letterboxHeight > 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, letterboxHeight);
         graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
      }

      // Stage 10 outside state 21 shows the fixed hint string and the buttons, split around the
      // message lines.
      if(stage == 10 && state != 21) {
         drawText(graphics, "按5键跳过", 120, 320 - (fontHeight >> 1) - fontHeight, 17);
      }

      drawMessageLines();

      if(stage == 10 && state != 21) {
         drawSoftKeys(-1, 38);
      }

      // cameraDelay -1 means idle. From 0 it grows by 80 per frame through 80, 160, 240 and 320,
      // then becomes -1 on the next frame.
      if(cameraDelay >= 0) {
         if(cameraDelay <= 240) {
            cameraDelay += 80;
         } else {
            cameraDelay = -1;
         }
      }

      if(stage == 10 && anyScriptActive()) {
         // During a stage 10 script the white overlay fades over five frames: the top byte is
         // fadeFrames * 255 / 5, so 5 gives 255 and 4 gives 204.
         if(fadeFrames > 0) {
            --fadeFrames;
            fillRectWithColor(graphics, 16777215 | fadeFrames * 255 / 5 << 24, 0, 0, 240, 320);
         }
      }
      // A door's wipe runs on every stage; the hero waits while it plays.
      updateTransition();

   }

    /*
     * Runs the game's screens from static shared state: the victory screen, moving to the next stage,
     * the cutscene script player, the player fade, the staged resource loaders and the menu panel.
     * Each routine draws into the shared graphics context and moves on by calling setScreen with a
     * screen number. frameCounter paces blinking and waiting, and loadProgress paces the two menu
     * loaders in steps of 10 per call. stage indexes the LevelData tables that decide which screen
     * comes next. Sprites are loaded lazily into static fields and dropped when the game moves from
     * menu to level.
     */

    /**
     * 主游戏画布类
     */


    /**
     * 增加第4个等待计数
     * @param id 未使用
     */
    public static void incrementCounter(int id) {
        // The id argument is ignored, so every call bumps slot 3.
        counters[3]++;
    }

    /**
     * 清零所有等待计数
     */
    private static void clearCounters() {
        // Hard-coded bound of 5 rather than counters.length.
        for(int i = 0; i < 5; i++) counters[i] = 0;
    }

    /**
     * 战斗胜利画面
     * 显示通关信息, 等待玩家按键继续
     * 第11关直接继续, 不显示胜利文字
     */
    private static void drawEndScreen() {
        // Full-screen black at alpha 0x30. Nothing clears the screen first, so each frame layers
        // another translucent wash over the last.
        fillRectWithColor(graphics, 0x30000000, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        // For the first 10 ticks the title is not drawn, only a second wash.
        if (frameCounter < 10) {
            fillRectWithColor(graphics, 0x30000000, 0, 0, 240, 320);
        } else if (stage != 11) {
            drawTextColor(graphics, 0x00ff0000, "战役胜利", 120, 160, 3);
        }
        // Records the final stage's end and the stage-0 music switch as side effects of drawing.
        if (stage == 11) finished = true;
        if (stage == 0) stage0Cleared = true;

        // Red for ticks 0 to 4 of each 10, then redrawn in the translucent wash colour for ticks 5
        // to 9, which makes the prompt blink.
        if (frameCounter % 10 < 5) {
            drawTextColor(graphics, 0x00ff0000, "按任意键继续", 120, 290, 17);
        } else {
            drawTextColor(graphics, 0x30000000, "按任意键继续", 120, 290, 17);
        }

        // && binds tighter than ||, so stage 11 continues at once with no key. Other stages need
        // more than 10 ticks and a fresh key press.
        if (frameCounter > 10 && anyJustPressed() || stage == 11) {
            // Column 1 of stageLinks chooses the path: any value other than -1 goes to screen 52,
            // and -1 advances the stage directly.
            if (LevelData.stageLinks[stage][1] != -1) {
                setScreen(52);
            } else {
                advanceStage();
            }
        }
    }

    /**
     * 关卡切换到下一关
     * 重置游戏状态, 保存数据, 更新关卡号
     */
    private static void advanceStage() {
        // Set before clearStage, so the flag survives whatever clearStage resets.
        levelActive = true;

        clearStage();
        // Stage 10 skips the save here. A save still happens later if its link is -100.
        if (stage != 10) {
            saveGame();
        }

        // Stages 0 and 11 always follow column 2 of stageLinks. Other stages check it first for
        // two sentinels.
        if (stage != 11 && stage != 0) {
            // -100 leaves stage unchanged, sets hintsOn, saves, then goes to screen 6 with
            // previousState = 2 instead of loading a level.
            if (LevelData.stageLinks[stage][2] == -100) {
                hintsOn = true;
                saveGame();

                setScreen(6);
                previousState = 2;
                return;
            }
            stage = LevelData.stageLinks[stage][2];

            // After the stage number is replaced, 99 is treated as an end marker and also goes to
            // screen 6.
            if (stage == 99) {
                setScreen(6); return;
            }
        } else {
            stage = LevelData.stageLinks[stage][2];
        }
        // Every other case reaches screen 9 with the new stage number.
        setScreen(9);
    }

    // ============================================================
    // 剧情脚本系统
    //
    // scriptData[script][track][] 是每段剧情脚本中各轨道的字节码.
    // scriptCounters[] 存储每段脚本当前播到第几帧(小于0表示未运行).
    // scriptPositions[][] 记录每个轨道当前读到哪一个字节.
    //
    // 每个轨道首字节决定其对象: 1=镜头, 2=已有精灵, 3=按需生成的精灵.
    // 之后是若干关键帧: 帧号(2字节), 动作数(1字节), 动作列表.
    // 动作码 >= 100 交给 runScriptOpcode() 处理.
    // 整段脚本读完后 stopScript() 并切换到场景8.
    // ============================================================
    private static void runScripts() {
        // Survives across actions within this call: a 34–36 action stores a sprite here, and the
        // command that follows clears it.
        Actor commandTarget = null;
        int branchResult = 0;

        // Only the first script whose counter is non-negative is run. It is played to its end
        // inside this single call, then the method returns.
        for (int script = 0; script < scriptEntries.length; script++) {
            if (scriptCounters[script] >= 0) {
                int finished = 0;
                // Each pass is one script frame. The loop repeats while any track still has unread
                // keyframes.
                while (finished == 0) {
                    finished = 1;
                    byte[][] frames = scriptData[script];
                    // Post-increment: this pass works on the old value, and the stored counter
                    // moves one frame on.
                    short frameIdx = scriptCounters[script]++;

                    for (int track = 0; track < frames.length; track++) {
                        Actor obj = null;
                        byte[] data = frames[track];
                        // A keyframe header needs at least two bytes, so a track counts as
                        // finished once its position is within two bytes of the end.
                        if (scriptPositions[script][track] < data.length - 2) {
                            // Byte 0 of a track is its object kind. Bytes 2 and 3 hold a
                            // little-endian 16-bit id; byte 1 is not read here.
                            byte cmd = data[0];

                            switch (cmd) {
                                case 2:
                                    obj = findSpriteById((data[2] & 255) + ((data[3] & 255) << 8));
                                    break;
                                case 3:
                                    branchResult = data[2] & 255;
                                    branchResult += (data[3] & 255) << 8;
                                    short spawnIdx = (short) branchResult;
                                    // Packs the spawn index above bit 16, the script in bits 8–15
                                    // and the track in bits 0–7. For example, spawn 5, script 1
                                    // and track 2 give 0x50102. Keys stay distinct only while
                                    // script and track stay below 256.
                                    int key = (spawnIdx << 16) + (script << 8) + track;

                                    // A pooled actor with the same key is reused. Otherwise one is
                                    // spawned through the player, taken from Actor.pendingSpawn,
                                    // and that slot is cleared so it is not picked up twice.
                                    obj = findScriptActor(key);
                                    if (obj == null) {
                                        player.spawnChild(0, spawnIdx, 0, 200);
                                        obj = Actor.pendingSpawn;
                                        Actor.pendingSpawn = null;
                                        obj.id = key;
                                        obj.facingLeft = false;
                                        addScriptActor(obj);
                                    }
                                    break;
                            }

                            int ptr = scriptPositions[script][track];
                            int targetX = 0;
                            int targetY = 0;
                            // -1 means no movement keyframe applies on this pass.
                            short moveUntil = -1;

                            // Little-endian frame number, cast to short, so values of 0x8000 and
                            // above become negative.
                            short timeFrame = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                            byte totalAct = data[ptr++];

                            for (int act = 0; act < totalAct; act++) {
                                byte actCmd = data[ptr++];

                                if (actCmd >= 100) {
                                    // The handler returns how many operand bytes it used, and ptr
                                    // skips past them.
                                    ptr += runScriptOpcode(actCmd, data, ptr, frameIdx, timeFrame);
                                } else {
                                    short val1, val2;
                                    switch (actCmd) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 41:
                                            // Two little-endian signed shorts, x then y. They are
                                            // always consumed, even when the target is not
                                            // applied.
                                            val1 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                            val2 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                            // A target is applied only while the current frame has
                                            // not passed the keyframe, so the object is pulled
                                            // toward it over the preceding frames.
                                            if (frameIdx <= timeFrame) {
                                                targetX = val1;
                                                targetY = val2;
                                                if (actCmd == 12) {
                                                    // Subtracting half the 240x320 screen centres the
                                                    // camera on the given point instead of placing its
                                                    // top-left corner there.
                                                    targetX -= 120;
                                                    targetY -= 160;
                                                }

                                                // Camera targets are clamped so the view stays
                                                // inside the map. For example, with mapWidth 480 a
                                                // targetX of 300 becomes 240.
                                                if (actCmd == 11 || actCmd == 12) {
                                                    if (targetX < 0) {
                                                        targetX = 0;
                                                    } else if (targetX > mapWidth - 240) {
                                                        targetX = mapWidth - 240;
                                                    }

                                                    if (targetY < 0) {
                                                        targetY = 0;
                                                    } else if (targetY > mapHeight2 - 320) {
                                                        targetY = mapHeight2 - 320;
                                                    }
                                                }
                                                moveUntil = timeFrame;
                                            }

                                            // A freshly spawned actor with a keyframe at frame 0
                                            // is placed at the point at once rather than sliding
                                            // from its spawn position.
                                            if (cmd == 3 && frameIdx == 0 && timeFrame == 0) {
                                                obj.x = val1;
                                                obj.y = val2;
                                            }
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            if (timeFrame <= frameIdx) {
                                                // Read as a signed byte and lifted by 256, so state
                                                // codes 128–255 survive; for example, -1 becomes
                                                // 255.
                                                branchResult = data[ptr];
                                                if (branchResult < 0) {
                                                    branchResult += 256;
                                                }
                                                obj.setState(branchResult);
                                            }
                                            ptr++;
                                            break;
                                        case 23:
                                        case 43:
                                            if (timeFrame <= frameIdx) {
                                                int flagBits = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)
                                                        + ((data[ptr + 2] & 255) << 16) + ((data[ptr + 3] & 255) << 24);
                                                obj.flags |= flagBits;
                                                // Bit 0 of flags mirrors facing direction, so
                                                // facingLeft is refreshed after each flag change.
                                                obj.facingLeft = (obj.flags & 1) != 0;
                                            }
                                            ptr += 4;
                                            break;
                                        case 24:
                                        case 44:
                                            if (timeFrame <= frameIdx) {
                                                int flagBits = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)
                                                        + ((data[ptr + 2] & 255) << 16) + ((data[ptr + 3] & 255) << 24);
                                                obj.flags &= ~flagBits;
                                                obj.facingLeft = (obj.flags & 1) != 0;
                                            }
                                            ptr += 4;
                                            break;
                                        case 31:
                                            // The two operands are used only on the exact
                                            // keyframe, and skipped before it.
                                            if (timeFrame == frameIdx) {
                                                val1 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                                val2 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                                boolean handled = false;
                                                // Codes 994–999 are handled here. Any other value
                                                // falls through to showText as a text reference.
                                                switch (val1) {
                                                    case 998:
                                                        handled = true;
                                                        queuedScript = val2;
                                                        System.out.println(new StringBuffer().append("change to trailer: ").append(queuedScript).toString());
                                                        break;
                                                    case 994:
                                                        handled = true;
                                                        break;
                                                    case 995:
                                                        handled = true;
                                                        endingFlag=true;
                                                        player.spawnFor(46, player.x, player.y);
                                                        mode=1;
                                                        cooldown2=300;
                                                        break;
                                                    case 996:
                                                        handled = true;
                                                        break;
                                                    case 997:
                                                        handled = true;
                                                        clearPending = !clearPending;
                                                        break;
                                                    case 999:
                                                        handled = true;
                                                        inDialog = true;
                                                        // Row 1 of strings is indexed by the second operand.
                                                        setMessage(strings[1][val2]);
                                                        break;
                                                }

                                                if (!handled) {
                                                    int textType = 2;
                                                    if (stage == 33) textType = 9;
                                                    // Stage 33 passes 9 as the first argument instead of
                                                    // 2. A true result switches to screen 21.
                                                    if (showText(textType, 1, val1, val2)) {
                                                        setScreen(21);
                                                        lastTextAction = -1;
                                                    }
                                                }
                                            } else {
                                                ptr += 4;
                                            }
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Reads a sprite id and then falls through to share
                                            // the operand parsing of 37–39.
                                            int spriteId = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8); ptr += 2;
                                            commandTarget = findSpriteById(spriteId);
                                        case 37:
                                        case 38:
                                        case 39:
                                            // Gives 1, 2 or 3 operands: 34 and 37 take 1, 35 and
                                            // 38 take 2, 36 and 39 take 3. Only the first is kept
                                            // as the command id; the rest are skipped.
                                            int argCount = (actCmd - 34) % 3 + 1;
                                            int commandId = -1;

                                            if (argCount > 0) {
                                                commandId = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8);
                                                ptr += 2;
                                            }

                                            if (argCount >= 2) {
                                                ptr += 2;
                                            }

                                            if (argCount >= 3) {
                                                ptr += 2;
                                            }

                                            // A command that follows a 34–36 target lookup only
                                            // clears the target. Otherwise it is dispatched on its
                                            // exact frame.
                                            if (commandTarget != null) {
                                                commandTarget = null;
                                            } else if (timeFrame == frameIdx) {
                                                handleScriptCommand(commandId, argCount);
                                            }
                                    }
                                }
                            }

                            // The read position is saved only once the keyframe's frame is
                            // reached, so a future keyframe is parsed again on each pass until its
                            // time comes.
                            if (timeFrame == frameIdx) {
                                scriptPositions[script][track] = ptr;
                            } else if (timeFrame < frameIdx) {
                                scriptPositions[script][track] = ptr;
                            }

                            if (scriptPositions[script][track] < data.length - 2) {
                                finished = 0;
                            } else if (cmd == 3) {
                                removeSprite(obj);
                            }

                            if (moveUntil >= 0) {
                                if (cmd == 1) {
                                    // Closes the remaining distance evenly over the frames left.
                                    // For example, from 0 to 100 with moveUntil 4: at frame 0 the
                                    // step is 100/5 = 20, at frame 1 it is 80/4 = 20, and the
                                    // divisor reaches 1 on the final frame.
                                    cameraX += (targetX - cameraX) / (moveUntil - frameIdx + 1);
                                    cameraY += (targetY - cameraY) / (moveUntil - frameIdx + 1);
                                } else {
                                    obj.x += (targetX - obj.x) / (moveUntil - frameIdx + 1);
                                    obj.y += (targetY - obj.y) / (moveUntil - frameIdx + 1);
                                    // Called after every scripted move so the actor's proximity
                                    // state follows its new position.
                                    obj.isNearView();
                                }
                            }
                        }
                    }
                }

                // Reached after every track is exhausted. The script is stopped and play resumes
                // on screen 8.
                stopScript(script);
                setScreen(8);
                return;
            }
        }
    }

    /**
     * 绘制角色光环并推进其动画, 播放到第4帧后切换到场景8
     */
    private static void drawPlayer() {
        Actor actor = player;
        actor.getBounds();
        paint2();
        if (actor.frame >= 0 &&actor.frame <= 4) {
            // Both centre arguments are the midpoint of the bounds in screen coordinates. Because
            // - binds tighter than >>, the width is halved before being added; for example, bounds
            // 10..50 give 30, minus cameraX.
            drawRotatingRing(graphics,actor.bounds[0] + (actor.bounds[2] -actor.bounds[0] >> 1) - cameraX,actor.bounds[1] + (actor.bounds[3] -actor.bounds[1] >> 1) - cameraY,actor.bounds[0] + (actor.bounds[2] -actor.bounds[0] >> 1) - cameraX,actor.bounds[1] + (actor.bounds[3] -actor.bounds[1] >> 1) - cameraY, 50,80,  frameCounter * 5,true);
            cooldown-=5;
        }
        actor.draw(cameraX, cameraY);
        actor.advanceFrame();
        // Switches away once the animation reaches frame 4.
        if (actor.frame == 4) setScreen(8);
    }

    /**
     * 开始淡出动画
     */
    public static void startFadeOut() {
        // Starting values for drawFadeOut, which then runs on screen 66.
        fadeAlpha=16;
        cooldown=50;
        cameraDelay=0;
        fadeStep = 0;
        fading=true;
        setScreen(66);
    }

    /**
     * 绘制玩家淡出动画
     */
    private static void drawFadeOut() {
        // Ten frames of darkening: alpha goes 36, 56, … up to 196, then 216 is clamped to 204 on
        // the tenth.
        if (fadeStep < 10) {
            paint2();
            fadeAlpha += 20;
            if (fadeAlpha > 204) fadeAlpha = 204;
            fillRectWithColor(graphics,fadeAlpha<< 24, 0, 0, 240, 320);
            // Centres the ring on player.bounds as they stand; the bounds are not recomputed here.
            drawRotatingRing(graphics,player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY,player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY, 50,80,  frameCounter * 5,true);
            cooldown-=5;

            player.draw(cameraX, cameraY);
            fadeStep++;
        } else {
            // After the tenth frame the flag drops and play returns to screen 8.
            fading = false;
            setScreen(8);
        }
    }

    /**
     * 判断精灵类型是否属于可碰撞的几种类型
     * @param obj 精灵对象
     * @return true=可碰撞
     */
    public static boolean isCollidable(Actor obj) {
        // Six type codes count as collidable; every other type returns false.
        if (obj.type == 21 || obj.type == 23 ||obj.type == 22 ||obj.type == 20 ||obj.type == 12||obj.type == 35) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断精灵类型是否属于阻挡类型
     * @param type 精灵类型
     * @return true=阻挡
     */
    private static boolean isBlockingType(int type) {
        // A different set from isCollidable, with only 12 and 23 in both.
        return type == 23 ||type == 11 || type == 12|| type == 33;
    }

    /**
     * 绘制进度条和百分比文本
     * @param current 当前进度百分比(0-100)
     * @param max 未使用
     */
    private static void drawProgressBar(int current, int max) {
        // Clip covers the 120-pixel bar and the text under it. The fill width scales the
        // percentage, so 45 gives 54 pixels.
        graphics.setClip(60, 240, 120, 22);
        graphics.setColor(0x484848);
        graphics.fillRect(60, 240, 120, 2);
        if (current > 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect(60, 240, current * 120 / 100, 2);
        }
        drawText(graphics, "" + current * 100 / 100 + "%", 120, 240, 17);
    }

    /**
     * 加载阶段1资源
     * 加载/1, 完成后切换到场景14
     */
    private static void runLoadingPhaseOne() {
        clearScreen();
        drawProgressBar(loadProgress, 100);

        // Each call advances 10. Loading, decoding and frame building take the first three calls,
        // the next seven only pad, and the eleventh call switches to screen 14 and resets the
        // counter.
        if (loadProgress < 10) {
            try {
                // The null check makes the first step reusable when the sprite is already loaded.
                if (uiSprite == null) {
                    openResource("/1");
                    uiSprite = loadSprite(0);
                    closeResource();
                }
            } catch (Exception e) {
                // A failed load is only printed; progress still advances to the decode step.
                e.printStackTrace();
            }
            loadProgress += 10;
        } else if (loadProgress < 20) {
            uiSprite.createImages(0, 0, -1, -1);
            loadProgress += 10;
        } else if (loadProgress < 30) {
            uiSprite.finishLoading();
            loadProgress += 10;
        } else if (loadProgress < 100) {
            loadProgress += 10;
        } else if (loadProgress >= 100) {
            setScreen(14);
            loadProgress = 0;
        }
    }

    /**
     * 加载阶段2资源
     * 加载/1中的资源, 完成后切换到场景31
     */
    private static void runLoadingPhaseTwo() {
        clearScreen();
        drawProgressBar(loadProgress, 100);

        if (loadProgress < 10) {
            // Drops the references to global sprites 7 and 20 before loading menu graphics.
            if (sprites[7] != null || sprites[20] != null) {
                sprites[7] = null;
                sprites[20] = null;
            }
            try {
                // Both are read again when either one is missing.
                if (uiSprite == null || heroSprite == null) {
                    openResource("/1");
                    heroSprite=loadSprite(2);
                    uiSprite = loadSprite(0);
                    closeResource();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadProgress += 10;
        } else if (loadProgress < 20) {
            heroSprite.createImages(0, 0, -1, -1);
            uiSprite.createImages(0, 0, -1, -1);
            loadProgress += 10;
        } else if (loadProgress < 30) {
            heroSprite.finishLoading();
            uiSprite.finishLoading();
            loadProgress += 10;
        } else if (loadProgress < 100) {
            loadProgress += 10;
        } else if (loadProgress >= 100) {
            setScreen(31);
            loadProgress = 0;
        }
    }

    /**
     * 关卡加载画面
     * 释放菜单资源并加载/2, 显示加载进度, 之后显示关卡标题并等待按键,
     * 加载完成后进入关卡
     */
    private static void updateLoadingScreen() {
        // Menu sprites still held means this is the first call. They are released and the HUD
        // atlas is loaded from /2, so this block runs once per load.
        if (uiSprite!=null ||heroSprite != null) {
            if (uiSprite != null) {
                uiSprite=null;
            }
            if (heroSprite != null) {
                heroSprite=null;
            }
            try {
                openResource("/2");
                hudSprite = loadSprite(43);
                hudSprite.createImages(0, 0, -1,-1);
                hudSprite.finishLoading();
                closeResource();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        graphics.setClip(0, 0, 240, 320);
        // Three phases keyed to idEnd: the progress bar, a nine-tick transition, then the level
        // title with a blinking prompt.
        if (frameCounter <= idEnd + 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            graphics.setClip(60, 240, 120, 22);
            graphics.setColor(0x484848);
            graphics.fillRect(60, 240, 120, 2);
            if (frameCounter > 0) {
                graphics.setColor(0xff0000);
                // Scales by totalSteps instead of 100. For example, with totalSteps 40 at tick 10 the
                // bar is 30 pixels and the label reads 25%.
                graphics.fillRect(60, 240, frameCounter * 120 / totalSteps, 2);
            }
            drawText(graphics, "" + frameCounter * 100 / totalSteps + "%", 120, 240, 17);

            barOffset = 0;
            blinkCount = -1;
        } else if (frameCounter <= idEnd + 10) {
            barOffset += 25;
            if (frameCounter == idEnd + 10) blinkCount = 5;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0x0ff00000);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Anchor 17 is HCENTER|TOP in MIDP, so the title is centred horizontally at x 120.
            graphics.drawSubstring(LevelData.levelTitles[stage], 0, LevelData.levelTitles[stage].length(), 120, 160, 17);

            // Counts down only on even ticks, so the prompt appears about ten ticks after the
            // title.
            if (blinkCount > 0 && frameCounter % 2 == 0) blinkCount--;
            if (blinkCount == 0 && frameCounter % 10 < 5) {
                drawTextColor(graphics, 0xff0000, "按任意键继续", 120, 290, 17);
            }
        }

        if (loadStep(frameCounter)) {
            // Stages 10 and 11 start without waiting; others need the countdown finished and a
            // fresh key press.
            if (stage == 10 || (blinkCount == 0 && anyJustPressed()) || stage == 11) {
                tempImages = null;
                enterStage();
                letterboxHeight = 0xa0;
                letterboxTarget = 0;
                phaseText = null;

                // Column 0 of stageLinks sends the stage to screen 52 first. Otherwise the stage's
                // two stageDialogLines entries (index stage*4 and the next) are offered to showText, and
                // screen 8 is the fallback.
                if (LevelData.stageLinks[stage][0] != -1) {
                    setScreen(52);
                } else if (showText(1, 1,LevelData.stageDialogLines[stage << 2], LevelData.stageDialogLines[(stage << 2) + 1])) {
                    setScreen(21);
                } else {
                    setScreen(8);
                }
                // A stage with an entry other than -1 starts its opening script right after the
                // screen is chosen.
                if (LevelData.stageScripts[stage] != -1) startScript(LevelData.stageScripts[stage]);
            }
        }
        System.gc();
    }

    /**
     * 绘制菜单面板
     * @param layout 选项图块编号数组
     *   menuArrayA / bottomLayout → 带背景和左右滚动动画的选项面板
     *   pauseMenu → 固定位置的选项画面
     */
    private static void drawMenuPanel(int[] layout) {
        if (uiSprite == null) {
            try {
                openResource("/1");
                uiSprite = loadSprite(0);
                closeResource();
                uiSprite.createImages(0, 0, -1,-1);
                uiSprite.finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int frameBase;
        // Layouts are told apart by array identity, not content. Only pauseMenu uses frames 9 +
        // menuIndex.
        if (layout == pauseMenu) {
            frameBase = 9;
        } else {
            frameBase = -100;
        }

        if (layout == menuArrayA || layout == bottomLayout) {
            // Without the backdrop the panel layouts draw nothing at all, not even the buttons.
            if(backdrop==null) return;
            backdrop.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
            backdrop.drawFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
            backdrop.drawFrame(graphics, 2, 0, 120, 160, 0, 0, 0);

            uiSprite.drawImage(graphics, 173, 5, 180, 0, 0, 0);
            uiSprite.drawAnim(graphics, 0xb, 0x35, 0x104,0,0,0, true);
            uiSprite.drawAnim(graphics, 10, 0xa8, 0x104, 0, 0,0, true);

            if (scrollingDown) {
                // The 75x75 clip hides the two items outside the selection window while they
                // slide.
                graphics.setClip(0x4e, 0xc8, 0x4b, 0x4b);
                // The old item is drawn at scrollDelay and the new one 80 pixels to its right.
                // Both move 28 left per frame until scrollDelay drops below 40.
                uiSprite.drawImage(graphics, layout[leftIndex], scrollDelay, 180, 0, 0, 0);
                uiSprite.drawImage(graphics, layout[menuIndex], (scrollDelay) + 0x50, 180, 0, 0, 0);

                scrollDelay -= 28;
                if (scrollDelay < 40) {
                    scrollingDown = false;
                }
                graphics.setClip(0, 0, 240, 320);
            } else if (scrollingUp) {
                graphics.setClip(0x4e, 0xc8, 0x4b, 0x4b);
                uiSprite.drawImage(graphics, layout[leftIndex], scrollDelay, 180, 0, 0, 0);
                // The mirror case: the new item is drawn 80 pixels to the left, and both move
                // right until scrollDelay passes 200.
                uiSprite.drawImage(graphics, layout[menuIndex], scrollDelay - 0x50, 180, 0, 0, 0);

                scrollDelay += 28;
                if (scrollDelay > 200) {
                    scrollingUp = false;
                }
                graphics.setClip(0, 0, 240, 320);
            } else {
                uiSprite.drawImage(graphics, layout[menuIndex], 5, 180, 0, 0, 0);
                uiSprite.drawImage(graphics, layout[menuIndex], 5, 180, 0, 0, 0);
            }

            if (cheatActive) {
                graphics.setColor(0xff7f00);
                // Anchor 24 is RIGHT|TOP, so the text ends at the right screen edge.
                graphics.drawString("开启选关", 240, 250, 24);
            }
        } else if (layout == pauseMenu) {
            uiSprite.drawImage(graphics, 7, 0, 0, 0, 0, 0);
            // Frame index frameCounter / 3 % 2 switches between 0 and 1 every three ticks.
            uiSprite.drawFrame(graphics, 2, frameCounter / 3 % 2, 0, 0, 0, 0, 0);
            uiSprite.drawImage(graphics, frameBase + menuIndex, 0, 0, 0, 0, 0);
        }
        // Drawn after every layout except when the backdrop check returns early.
        drawSoftKeys(0x25, -1);
    }

    /*
     * Runs a game's menus, level objective checks and actor bookkeeping, all through static state that
     * every method shares. handleInput moves a cursor over one of the menu arrays and calls setScreen
     * to change screens; confirmTextId records which action a confirmation on screen 48 is answering.
     * Level actors live in actors, and the slots that removeSprite empties are listed in freeSlots so
     * addSprite can reuse them. loadLevel decodes levelData records into actors and either records or
     * restores 14 bytes of state per actor in saveBuffer. setTarget sets the objective locks and timer
     * that updateTarget later checks to end the level, and loadImages must be run with steps 0 to 3 in
     * order because step 1 closes the resource that step 0 opens.
     */

	public static int levelAnimX;
	
	/**
	 * items must be one of the menu arrays itself, because each branch picks its menu by reference
	 * comparison, not by content.
	 */
	private static void handleInput(int[] items)
	{
		// cheat mode
		if (isJustPressed(cheatCode[cheatPos]))
		{
			// A press matching the next expected cheat key advances cheatPos and any other press
			// restarts the sequence; completing it toggles cheatActive and clears input.
			cheatPos++;
			
			if (cheatPos == cheatCode.length)
			{
				cheatPos = 0;
				cheatActive = !cheatActive;
				System.out.println("CHEAT: ACTIVE CHEAT MODE");
				clearInput();
			}
		}
		else
		if (anyJustPressed())
			cheatPos = 0;

		// In a submenu, a move also starts a scroll lasting 120 in scrollDelay and keeps the old
		// index in leftIndex; no move or selection is accepted while scrollingUp or scrollingDown is
		// set. The cursor wraps, so moving up from 0 lands on items.length - 1.
		if (isJustPressed(4112) && !scrollingUp && !scrollingDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollingUp = true;
				scrollDelay = 120;
			}

			menuIndex--;
			
			if (menuIndex < 0)
				menuIndex = items.length - 1;
		}
		else if (isJustPressed(8256) && !scrollingUp && !scrollingDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollingDown = true;
				scrollDelay = 120;
			}
			
			menuIndex++;
				
			if (menuIndex >= items.length)
				menuIndex = 0;
		}
		
		// A second key group moves the cursor the same way; select and back are in the same else
		// chain, so a move and a selection are never handled in one call.
		if (isJustPressed(16388) && !scrollingUp && !scrollingDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollingUp = true;
				scrollDelay = 120;
			}

            if (--menuIndex < 0)
			{
				menuIndex = items.length - 1;
				return;
			}
		}
		else
		if (isJustPressed(33024) && !scrollingUp && !scrollingDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollingDown = true;
				scrollDelay = 120;
			}
			
			menuIndex++;
				
			if (menuIndex >= items.length)
			{
				menuIndex = 0;
				return;
			}
		}
		else
		if (isJustPressed(327712))
		{
			// On confirmMenu, confirmTextId picks the action: 34 opens screen 62, 26 clears the stage
			// and opens screen 2, and 172 starts a new game and opens screen 9.
			if (items == confirmMenu)
			{
				if (confirmTextId == 34)
				{
					setScreen(62);
					return;
				}
				else if(confirmTextId == 26)
				{
					clearStage();
					setScreen(2);
					return;
				}
				else if(confirmTextId == 172)
				{
					newGame();
					setScreen(9);
					return;
				}
			}
			else
			if ((items == subMenuA || items == subMenuB) && !scrollingDown && !scrollingUp)
			{
				// With no saved game a new one starts at once; otherwise screen 48 asks first,
				// with confirmTextId 172 so the select branch above starts the new game.
				if (items[menuIndex] == 27)
				{
					if (noSaveFound)
					{
						newGame();
						setScreen(9);
					}
					else
					{
						confirmTextId = 172;
						setScreen(48);
					}
				}
				else if (items[menuIndex] == 28)
				{
					if (noSaveFound)
						newGame();
					else
					{
						// With a saved game, fields come from saveBuffer2: progress at
						// bytes 0-1, scores and records as shorts at 2-8, stage at 12, three flags
						// at 13-15, bonus bytes at 16-21, money as an int at 28, sprite state at
						// 32, mode at 33, armorOwned at 36.
						heroLevels[0] = saveBuffer2[0];
						heroLevels[1] = saveBuffer2[1];
						experience[0] = readShort(saveBuffer2, 2);
						experience[1] = readShort(saveBuffer2, 4);
						enemyKills[0] = readShort(saveBuffer2, 6);
						enemyKills[1] = readShort(saveBuffer2, 8);
						stage    = saveBuffer2[12];
						finished = saveBuffer2[13] == 1;
						stage0Cleared = saveBuffer2[14] == 1;
						hintsOn = saveBuffer2[15] == 1;
						updateStats(false);
						bonusA      = saveBuffer2[16];
						bonusB      = saveBuffer2[17];
						bonusC      = saveBuffer2[18];
						bonusD      = saveBuffer2[19];
						bonusValue = saveBuffer2[20];
						bonusTimer = saveBuffer2[21];
						money   = readInt(saveBuffer2, 28);
						
						if (player != null)
							player.sprite.setPalette(readInt(saveBuffer2, 32));

						armorOwned    = saveBuffer2[36];
						mode = saveBuffer2[33];
					}

					if (cheatActive)
					{
						// With cheatActive, screen 50 opens with levelCursor and levelTop reset;
						// otherwise an unfinished game restarts at stage 11.
						showStageKeys = false;
						setScreen(50);
						levelCursor = 0;
						levelTop = 0;
					}
					else if (!finished)
					{
						stage = 11;
						setScreen(9);
					}
					else
						setScreen(9);
				}
				else if (items[menuIndex] == 21)
				{
					exitPrompt = "http://wap.portal.example/?from=game";
					setScreen(11);
				}
				else if (items[menuIndex] == 35 )
				{
					exitPrompt = "http://wap.portal.example/?from=game";
					setScreen(11);
				}
				else if (items[menuIndex] == 32)
					setScreen(5);
				else if (items[menuIndex] == 30)
					setScreen(3);
				else if (items[menuIndex] == 33)
					setScreen(6);
				else if (items[menuIndex] == 34)
				{
					confirmTextId = 34;
					setScreen(48);
				}
			}
			else if (items == pauseMenu)
			{
				// Item 45 sets exitRequested and returns to savedState when previousState is 8 or 21,
				// or to screen 8 otherwise; items 18 and 34 ask for confirmation first.
				if (items[menuIndex] == 45)
				{
					exitRequested = true;
					if (previousState != 8 && previousState != 21)
						setScreen(8);
					else
						setScreen(savedState);
				}
				else
				if (items[menuIndex] == 18)
				{
					confirmTextId = 26;
					setScreen(48);
				}
				else
				if (items[menuIndex] == 30)
					setScreen(3);		
				else
				if (items[menuIndex] == 32)
					setScreen(5);
				else 
				if(items[menuIndex] == 34)
				{
					confirmTextId = 34;
					setScreen(48);			
				}
			}
		}
		else
		if (isJustPressed(131072))
		{
			// Back on confirmMenu returns to previousState for each of the three pending actions, setting
			// menuIndex to 0 when that screen is 14; any other confirmTextId value does nothing.
			if (items == confirmMenu)
			{
				if (confirmTextId == 34)
				{
					if (previousState == 14)
						menuIndex = 0;

					setScreen(previousState);
				}
				else
				if(confirmTextId == 26)
				{
					if (previousState == 14)
						menuIndex = 0;

					setScreen(previousState);
				}
				else
				if(confirmTextId == 172)
				{
					if (previousState == 14)
						menuIndex = 0;

					setScreen(previousState);
				}
			}
		}
	}

	/**
	 * Resets per-level counters and creates a new effect actor from sprites[6], so sprites must be
	 * loaded before this runs.
	 */
	private static void resetLevel()
	{
		levelAnimX = 0;
		
		effectActor = null;
		effectActor = new Actor();
		effectActor.sprite = sprites[6];
		effectActor.setState(12);
		pickupCount = 0;
		comboHits = 0;
		lastHitTime = 0;
		bossActor = null;
	}

	/**
	 * linkB is scaled by 1000 into objectiveTimer, so 30 gives 30000, and a limit of 0 or less sets
	 * it to 0. A lock starts true when its requirement is -1 and false otherwise, so only the
	 * required ones are still to be met; targetCount restarts at 0.
	 */
	public static void setTarget(Actor sprite)
	{
		activeTarget = sprite;
		
		if (activeTarget.linkB > 0)
			objectiveTimer = activeTarget.linkB * 1000;
		else
			objectiveTimer = 0;
			
		if (activeTarget.linkC != -1)
			targetDoneA = false;
		else
			targetDoneA = true;

		if (activeTarget.linkD != -1)
			targetDoneB = false;
		else
			targetDoneB = true;

		if (activeTarget.linkE != -1)
			targetDoneC = false;
		else
			targetDoneC = true;

		targetCount = 0;
	}

	/**
	 * State 2 ends the level on screen 15 once all three locks are true, and state 3 ends it when
	 * targetCount reaches linkA. A negative objectiveTimer leads to screen 15 for state 4 and to screen
	 * 12 for any other state.
	 */
	private static void updateTarget()
	{
		if (activeTarget == null)
			return;
			
		switch (activeTarget.state)
		{
			case 2: 
				if (targetDoneA && targetDoneB && targetDoneC)
					setScreen(15);
				break;

			case 3: 
				if (targetCount >= activeTarget.linkA)
					setScreen(15);
				
				break;
		}
		
		if (objectiveTimer < 0)
		{
			if (activeTarget.state == 4)
				setScreen(15);
			else
				setScreen(12);
		}
	}

	/**
	 * A new message is ignored while one is shown unless overrule is true; it lasts 240 and its
	 * width is length times charWidth, so 10 characters at width 6 give 60.
	 */
	public static void showMessage(String s, boolean overrule)
	{
		if (!overrule && message2 != null)
			return;
			
		message2 = s;
		messageX = 240;
		messageWidth = message2.length() * charWidth;
		idleTimer2 = 0;
	}

	/**
	 * Sprite sets are indexed by stage * 2 and stage * 2 + 1, so stage 3 uses entries 6 and 7; a
	 * second entry of -1 means no second set, and step 3 then leaves background unchanged.
	 */
	private static void loadImages(int state)
	{
		if (state == 0)
		{
			openResource("/17");
			mainImages = loadSprite(LevelData.STAGE_SPRITES[stage << 1]);
		}
		else
		if (state == 1)
		{
			if (LevelData.STAGE_SPRITES[(stage << 1) + 1] != -1)
				secondImages = loadSprite(LevelData.STAGE_SPRITES[(stage << 1) + 1]);
			
			closeResource();
		}
		else
		if (state == 2)
		{
			mainImages.selectRow(LevelData.STAGE_ROWS[stage]);
			mainImages.createImages(LevelData.STAGE_ROWS[stage], 0, -1, -1);
			mainImages.selectRow(LevelData.STAGE_ROWS[stage]);
			mainImages.finishLoading();
		}
		else
		if (state == 3)
		{
			if (secondImages != null)
			{
				secondImages.selectRow(LevelData.STAGE_ROWS[stage]);
				secondImages.createImages(LevelData.STAGE_ROWS[stage], 0, -1, -1);
				secondImages.selectRow(LevelData.STAGE_ROWS[stage]);
				secondImages.finishLoading();
				background = secondImages.images[LevelData.STAGE_ROWS[stage]][0];
			}
		}
	}

	/**
	 * Only type-2 actors count: linkA 10 on the player's left or linkA 11 on the right. lastX
	 * starts at the map width (mapTileCols * 20 px), so a wall farther away is never chosen, and
	 * null is returned if none qualify.
	 */
	public static Actor findNearestScrollWall(boolean left)
	{	
		int lastX = 20 * mapTileCols;

		Actor nearestWall = null;

		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null && actors[i].type == 2)
			{
				if (left && actors[i].linkA == 10 && actors[i].x < player.x)
				{
					if (Math.abs(actors[i].x - player.x) < Math.abs(lastX - player.x))
					{
						lastX = actors[i].x;
						nearestWall = actors[i];
					}
				}
				else if (!left && actors[i].linkA == 11 && actors[i].x > player.x)
					if (Math.abs(actors[i].x - player.x) < Math.abs(lastX - player.x))
					{
						lastX = actors[i].x;
						nearestWall = actors[i];
					}
			}

		return nearestWall;
	}

	/**
	 * A freed slot is reused first; otherwise the actor is appended while actorCount is below
	 * layerCount, and it is dropped with no signal when the array is full. saveSlot is reset to
	 * -98, and callers set a real slot afterwards.
	 */
	public static void addSprite(Actor sprite)
	{
		sprite.saveSlot = -98;	// -98 = no save slot

		if (freeCount > 0)
		{
			actors[freeSlots[--freeCount]] = sprite;
			return;
		}

		if (actorCount >= layerCount)
			return;

		actors[actorCount++] = sprite;
	}

	/**
	 * actorCount is not reduced, so loops over actors must skip null entries; an actor that is not
	 * in the array is ignored.
	 */
	public static void removeSprite(Actor sprite)
	{
		if (sprite == null)
			return;
		
		for (int i = 0; i < actorCount; ++i)
			if (actors[i] == sprite)
			{
				if (sprite.saveSlot != -98)	// has a save slot
					saveFlags[sprite.saveSlot] = -99;	// -99 = removed

				actors[i].reset();
				actors[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
	}

	/**
	 * player is checked first, so it wins over an actor in the array with the same id.
	 */
	public static Actor findSpriteById(int id)
	{
		if (player != null && player.id == id)
			return player;

		for (int i = 0; i < actorCount; ++i)
			if (actors[i] != null && actors[i].id == id)
				return actors[i];

		return null;
	}

	/**
	 * Returns without storing when the pool already holds maxScriptActors actors.
	 */
	private static void addScriptActor(Actor sprite)
	{
		if (scriptActorCount >= maxScriptActors)
			return;

		scriptActors[scriptActorCount++] = sprite;
	}

	private static Actor findScriptActor(int id)
	{
		for (int i = 0; i < scriptActorCount; ++i)
			if (scriptActors[i] != null && scriptActors[i].id == id)
				return scriptActors[i];

		return null;
	}

	/**
	 * state false is a fresh load that clears saveFlags and writes each actor into saveBuffer;
	 * true restores from saveBuffer. Each record is a count byte and that many little-endian
	 * shorts, so bytes 0x34, 0x12 give 0x1234; data holds at most 20.
	 */
	private static void loadLevel(boolean state)
	{
		final short[] data = new short[10 << 1];
		int offset = 0;

		Actor.resetStatics();
		
		if (!state)
			for (int i = 0; i < layerCount; ++i)
				saveFlags[i] = 0;
			
			int dump = 0;

			while (offset < levelData.length)
			{
				final int dataLength = levelData[offset++];
				
				for (int i = 0; i < dataLength; i++)
					data[i] = (short) ((levelData[offset++] & 0xFF) + (levelData[offset++] << 8));

				final Actor sprite;

				if ((sprite = new Actor(data)).type != 0 && sprite.type != 131)
				{
					// Every actor except types 0 and 131 takes the next slot in file order, so
					// slot numbers match between a fresh load and a restore of the same data.
					sprite.saveSlot = dump++;
					
					// 14 bytes of saved state per actor
					if (!state)
					{
						saveBuffer[(dump - 1) * 14] = (byte) sprite.state;
						saveBuffer[(dump - 1) * 14 + 1] = (byte) sprite.level;
						writeShort(saveBuffer, (dump - 1) * 14 + 2, (short) sprite.x);
						writeShort(saveBuffer, (dump - 1) * 14 + 4, (short) sprite.y);
						writeInt(saveBuffer, (dump - 1) * 14 + 6, sprite.flags);
						writeInt(saveBuffer, (dump - 1) * 14 + 10, sprite.health);
					}
					else
					{
						// An actor whose first saved byte is -99 is skipped by continue, so it is
						// neither restored nor added.
						if (saveBuffer[(dump - 1) * 14] == -99)
							continue;
						else
						{
							sprite.state = saveBuffer[(dump - 1) * 14];
							sprite.level = saveBuffer[(dump - 1) * 14 + 1];
							sprite.x = readShort(saveBuffer, (dump - 1) * 14 + 2);
							sprite.y = readShort(saveBuffer, (dump - 1) * 14 + 4);
							sprite.flags = readInt(saveBuffer, (dump - 1) * 14 + 6);
							sprite.health = readInt(saveBuffer, (dump - 1) * 14 + 10);
						}
					}
				}

				// The first type-0 actor becomes the player and is kept out of actors; types 31,
				// 32, 28, 30 and 38 are not added at all.
				if (sprite.type == 0)
				{
					if (player == null)
						player = sprite;
				}
				else if (sprite.type != 31 && sprite.type != 32 && sprite.type != 28 && sprite.type != 30 && sprite.type != 38)
				{
					addSprite(sprite);
					if (sprite.type != 131)
						sprite.saveSlot = dump - 1;
				}
			}
	}

	/**
	 * Releases every actor and resets the counts, the free slots and the player, target and zone
	 * references before restoring tiles.
	 */
	private static void clearSprites()
	{
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null)
			{
				actors[i].reset();
				actors[i] = null;
			}

		actorCount = 0;
		freeCount = 0;

		player = null;
		target = null;
		zoneActor = null;
		
		restoreTiles();
	}

    /*
     * Loads a game stage in numbered steps from packed, indexed resource files, and keeps the game's
     * shared state in static fields. Each step reads tile maps, image sets, script blocks, a level
     * object list or sprites, and later steps depend on data that earlier steps read. Resource access
     * follows a fixed order: openResource reads an archive header, readResource seeks to an entry and
     * reads it, and closeResource releases the stream. An archive may be split into chunk files, and
     * seekResource reopens a stream when a read moves to another chunk or backwards. enterStage and
     * reloadStage then reset per-stage counters, limits and player selection from the loaded data.
     */


    /**
     * Every field and method is static, so all callers share one copy of the stage, stream and script
     * state.
     */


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
                if (foregroundTiles == null || LevelData.tileSetIds[LevelData.stageInfo[stage][3]] != LevelData.tileSetIds[stage]) {
                    int currentStage = stage;
                    openResource("/15");
                    // readArray also overwrites mapTileCols and mapTileRows from the entry after the
                    // one it reads, so mapCols and mapRows copy the values that belong to this
                    // tile set before the stage file overwrites them.
                    tileIndexMap = readArray(LevelData.tileSetIds[currentStage]);
                    tileAttrMap = readResource(LevelData.tileSetIds[currentStage] + 2);
                    mapCols = mapTileCols;
                    mapRows = mapTileRows;
                    closeResource();
                    openResource(LevelData.stagePaths[currentStage]);
                    collisionTiles = readArray(1);
                    // mapTileCols and mapTileRows now hold the values stored after entry 3, and getTile
                    // uses them as the map's width and height in tiles.
                    foregroundTiles = readArray(3);
                    mapAttrs = readResource(5);
                    // Pixel size of the map at 20 pixels per tile; for example, a mapTileCols of 30
                    // gives a mapWidth of 600.
                    mapWidth = mapTileCols * 20;
                    mapHeight2 = mapTileRows * 20;
                    closeResource();
                    // Tiles stored as -1 become 0, so getTile never returns -1 for a cell inside
                    // the map.
                    for (int tile = 0; tile < collisionTiles.length; tile++) {
                        if (collisionTiles[tile] == -1) {
                            collisionTiles[tile] = 0;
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
                byte[] script = readResource(6);
                closeResource();
                levelData = data;
                // The script block starts with a count byte. Each script then has a little-endian
                // 16-bit id, an entry count byte and two skipped bytes. The loop walks every entry
                // only to find where it ends.
                int pos = 0;
                pos++;
                short count;
                scriptData = new byte[count = script[0]][][];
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
                        short keyframeCount = (short) ((script[pos] & 0xFF)
                                + ((script[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        int commandsStart = pos;
                        // Each keyframe is two skipped bytes, a length byte, and that many opcodes.
                        // Each opcode's operand size is skipped by the switch, and opcodes not
                        // listed there carry no operand.
                        for (int keyframeIndex = 0; keyframeIndex < keyframeCount; keyframeIndex++) {
                            pos += 2;
                            byte opcodeCount = script[pos++];
                            for (int opcodeIndex = 0; opcodeIndex < opcodeCount; opcodeIndex++) {
                                byte opcode;
                                if ((opcode = script[pos++]) >= 100) {
                                    // Opcodes of 100 and above take their operand size from
                                    // getOperandSize, not from the fixed table.
                                    pos += getOperandSize(opcode);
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
                for (int index = 0; index < spriteNeeded.length; index++) {
                    spriteNeeded[index] = 0;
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
                        spriteNeeded[Actor.typeSprite[entry[0]]] = 1;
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
                // level scan found, stageHeroes[stage] decides: 0 selects sprites 0 and 39, and anything
                // else selects sprite 1.
                spriteNeeded[0] = 0;
                spriteNeeded[39] = 0;
                spriteNeeded[1] = 0;
                if (LevelData.stageHeroes[stage] == 0) {
                    spriteNeeded[0] = 1;
                    spriteNeeded[39] = 1;
                } else {
                    spriteNeeded[1] = 1;
                }
            } else if (step < 55) {
                // Steps 10 to 54 cover sprite indices 0 to 44, one sprite per step.
                int spriteIndex = step - 10;
                if (spriteNeeded[spriteIndex] == 1) {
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
                                sprites[0].setPalette(0, GameTables.hero0Palette0);
                                sprites[0].setPalette(1, GameTables.hero0Palette1);
                                sprites[0].setPalette(2, GameTables.hero0Palette2);
                                break;
                            case 1:
                                sprites[1].setPalette(0, GameTables.hero1Palette0);
                                sprites[1].setPalette(1, GameTables.hero1Palette1);
                                sprites[1].setPalette(2, GameTables.hero1Palette2);
                                break;
                            case 39:
                                sprites[39].setPalette(0, GameTables.layerPalette0);
                                sprites[39].setPalette(1, GameTables.layerPalette1);
                                sprites[39].setPalette(2, GameTables.layerPalette2);
                                break;
                        }
                    }
                } else if (ResourceLoader.isResident(spriteIndex)) {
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
                    images[firstId] = sprites[26].images[0][firstId];
                }
                if (secondId != -1) {
                    sprites[26].createImages(0, secondId, secondId, -1);
                    images[secondId] = sprites[26].images[0][secondId];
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
            e.printStackTrace();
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
        foregroundTiles = null;
        mapAttrs = null;
        collisionTiles = null;
        tileIndexMap = null;
        tileAttrMap = null;
        mainImages = null;
        secondImages = null;
        background = null;
        // A sprite is kept only when levelActive is set and ResourceLoader.isResident accepts its
        // index. Because levelActive is cleared right after, a second call releases those sprites
        // too.
        for (int i = 0; i < 45; i++) {
            if (!levelActive || sprites[i] == null
                    || !ResourceLoader.isResident(i)) {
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
        visitedAreas = null;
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
        Actor.enemiesLeft = 0;
        cameraDelay = -1;
        transitionActive = false;
        zoneUnlocked = true;
        ended = false;
        invincible = false;
        health[0] = healthMax[0];
        health[1] = healthMax[1];
        rage[0] = 0;
        rage[1] = 0;
        chargeGauge[0] = 0;
        chargeGauge[1] = 0;
        paused = false;
        achievedMask[0] = initialPos[0];
        achievedMask[1] = initialPos[1];
        falling = false;
        jumpCount = 0;
        clearPending = false;
        // Limits sit 20 pixels outside the walls that findNearestScrollWall returns. With none found,
        // they fall back to 0 and to the map width of mapTileCols*20.
        Actor leftEdge = findNearestScrollWall(true);
        Actor rightEdge = findNearestScrollWall(false);
        if (leftEdge == null) {
            leftLimit = 0;
        } else {
            leftLimit = leftEdge.x - 20;
        }
        if (rightEdge == null) {
            rightLimit = mapTileCols * 20;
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
                    enemyData[index][1] = actors[j].level;
                    enemyData[index][2] = actors[j].state;
                    enemyData[index][3] = isBlockingType(actors[j].type) ? 1 : 0;
                    index++;
                }
            }
            // For example, a level of 25 gives wave level (25-1)/10 = 2.
            waveLevels[0] = (heroLevels[0] - 1) / 10;
            waveLevels[1] = (heroLevels[1] - 1) / 10;
        }
        // The mask covers bits 27 to 34, so those stages skip this block. The others load sprite
        // 12 from "/2" to measure its frames for this stage.
        if ((1L << stage & 0x7f8000000L) == 0L) {
            try {
                openResource("/2");
                sprites[12] = loadSprite(12);
                sprites[12].createImages(0, 0, -1, -1);
                sprites[12].finishLoading();
                closeResource();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentArea = 1;
            (visitedAreas = new int[sprites[12].frameCounts[stage] - 1])[0] = 1;
            visitedAreas[1] = 1;
            int minX = 255;
            int minY = 255;
            int maxX = 0;
            int maxY = 0;
            // Builds one box around every frame's bounds, with coordinates masked to 0..255.
            for (int frame = 0; frame < visitedAreas.length; frame++) {
                short[] box = new short[4];
                sprites[12].getRect(box, stage, frame, -1, 0, 0, 0);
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
            tutorialFormUsed = false;
            lives = 0;
            upKeySeen = false;
            leftKeySeen = false;
            downKeySeen = false;
            rightKeySeen = false;
            allKeysDone = false;
            lastHit = null;
            nearest = null;
            target2 = null;
            pending = null;
            tutorialFormUsed = false;
            cursorIndex = 0;
            activePlayer = 1;
            player.sprite = sprites[1];
        }
        effectActive = true;
        pendingPhase = 0;
        popupCount = 0;
        dirty = false;
        victoryCheatPos = 0;
        restartCheatPos = 0;
        mapCheatPos = 0;
        powerCheatPos = 0;
        hpCheatPos = 0;
        powerToggle = false;
        resetScripts();
        queuedScript = -1;
        bossMode = false;
        ended = false;
        // Needs both image sets loaded, which steps 4 to 7 ensure.
        mainImages.selectRow(LevelData.stageDrawRows[stage]);
        secondImages.selectRow(LevelData.stageDrawRows[stage]);
        // Stage 9 switches to the other player each time it is entered; every other stage takes
        // the player from stageHeroes[stage].
        if (stage != 9) {
            activePlayer = LevelData.stageHeroes[stage];
            player.sprite = sprites[LevelData.stageHeroes[stage]];
        } else {
            activePlayer = 1 - activePlayer;
            player.sprite = sprites[activePlayer];
        }
        // Player 0 has no cursor selection (-1), while player 1 starts at 0.
        if (activePlayer == 0) {
            cursorIndex = -1;
            equippedWeapon = -1;
        } else {
            cursorIndex = 0;
            equippedWeapon = 0;
        }
        // Stage 9 may switch to player 1, whose sprite may not be loaded, so it is read from "/2"
        // here and handed to the player. Any failure is ignored and leaves sprites[1] null.
        if (stage == 9) {
            if (sprites[1] == null) {
                try {
                    openResource("/2");
                    sprites[1] = loadSprite(1);
                    sprites[1].createImages(0, 0, -1, -1);
                    sprites[1].finishLoading();
                    closeResource();
                    sprites[1].setPalette(0, GameTables.hero1Palette0);
                    sprites[1].setPalette(1, GameTables.hero1Palette1);
                    sprites[1].setPalette(2, GameTables.hero1Palette2);
                } catch (Exception e) {
                }
            }
            player.sprite = sprites[activePlayer];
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
        playStageMusic();
    }

    // Reads a map array, then the map's width and height stored in the next entry
    private static byte[] readArray(int count) {
        byte[] data = readResource(count);
        // The width and height follow the data as two 16-bit words in entry count+1, and they
        // overwrite the shared mapTileCols and mapTileRows.
        seekResource(count + 1);
        mapTileCols = readWord();
        mapTileRows = readWord();
        return data;
    }

    /**
     * Any cell outside the map, including rows above it, returns tile 20. For example, with
     * mapTileCols 30, cell (5, 2) reads collisionTiles[65].
     */
    public static int getTile(int col, int row) {
        if (col >= 0 && col < mapTileCols && row < mapTileRows) {
            if (row < 0) {
                return 20;
            }
            return collisionTiles[col + row * mapTileCols];
        }
        return 20;
    }

    /**
     * Negative angles are raised by 360 until they are not negative, then 0 to 359 is scaled to a
     * table index from 0 to 255. For example, -90 becomes 270, and (270<<8)/360 gives index 192.
     */
    private static int cosine(int angle) {
        for (; angle < 0; angle += 360) {
        }
        return cosTable[(angle % 360 << 8) / 360];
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
        if (data != null) {
            try {
                InputStream stream = new ByteArrayInputStream(data);
                DataInputStream stream1;
                (stream1 = new DataInputStream(stream)).skip(6L);
                short count = stream1.readShort();
                strings[index] = new String[count];
                for (int k = 0; k < count; k++) {
                    strings[index][k] = stream1.readUTF();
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

    /**
     * Returns t as an unchecked exception for its caller to throw; an Error is thrown from here.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /*
     * Runs the game's main canvas: it plays scripted scenes, turns key events into per-frame bit
     * masks, watches for hidden key sequences, saves and loads a small record, plays background MIDI
     * and draws dialog and HUD text. Scripts are byte arrays of commands; startScript arms one,
     * updateScripts advances every armed script one tick per call, and stopScript ends it and may
     * chain to a queued script. Key callbacks only collect bits, and advanceInputFrame latches them so
     * that isHeld and isJustPressed give a stable view for the whole frame. Nearly all state is static
     * and shared, so these methods can be called without an instance.
     */


    /**
     * Pulls constant tables such as stageDialogLines from GameTables and LevelData; the 240 by 320 figures
     * in the camera code are the visible area the scripts clamp against.
     */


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
                scriptPositions[j][k] = (script[script.length - 2] & 255) + ((script[script.length - 1] & 255) << 8);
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
        letterboxTarget = 35;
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
        letterboxTarget = 0;
        inDialog = false;
        clearPending = false;
        clearMessage();
        for (int j = 0; j < scriptActorCount; j++)
            scriptActors[j] = null;
        scriptActorCount = 0;
        if (queuedScript != -1) {
            fadeFrames = 5;
            resetScripts();
            startScript(queuedScript);
            queuedScript = -1;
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
                        if ((actor = findScriptActor(scriptKey)) == null) {
                            player.spawnChild(0, spawnX, 0, 200);
                            // spawnChild leaves the new actor in Actor.pendingSpawn; it is cleared
                            // here so nothing else picks it up.
                            actor = Actor.pendingSpawn;
                            Actor.pendingSpawn = null;
                            actor.id = scriptKey;
                            actor.facingLeft = false;
                            addScriptActor(actor);
                        }
                        break;
                    }
                }
                int pos = scriptPositions[i][c];
                short startTick = (short) ((cmd[pos] & 255) + ((cmd[pos + 1] & 255) << 8));
                short targetTick = -1;
                pos += 2;
                int opcodeCount = cmd[pos++];
                for (int j = 0; j < opcodeCount; j++) {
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
                            // targetTick is set to the keyframe's tick so the easing step below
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
                                targetTick = startTick;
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
                                    queuedScript = paramB;
                                    System.out.println("change to trailer: " + queuedScript);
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
                                    if (showText(textType, 1, paramA, paramB)) {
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
                if (targetTick >= 0) {
                    if (cmd[0] == 1) {
                        cameraX += (px - cameraX) / (targetTick - tick + 1);
                        cameraY += (py - cameraY) / (targetTick - tick + 1);
                    } else {
                        actor.x += (px - actor.x) / (targetTick - tick + 1);
                        actor.y += (py - actor.y) / (targetTick - tick + 1);
                        actor.isNearView();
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
                    letterboxTarget = 160;
                    break;
                case 1:
                    letterboxTarget = 35;
                    break;
                case 2:
                    letterboxTarget = 0;
                    break;
                case 3:
                    if (showText(3, 1, stageDialogLines[(stage << 2) + 2], stageDialogLines[(stage << 2) + 3])) {
                        setScreen(21);
                    } else {
                        setScreen(15);
                    }
                    break;
            }
        }
    }

    private static int getOperandSize(int index) {
        return operandSizes[index - 100];
    }

    /**
     * Always returns the opcode's operand length so the caller can step over it; the opcode only
     * acts on the keyframe's exact tick. Opcode 100 sets an actor's move and AI types by id, and
     * 104 shakes the screen for the given number of frames.
     */
    private static int runScriptOpcode(int opcode, byte[] data, int offset, int tick, int startTick) {
        int operandSize = getOperandSize(opcode);
        if (tick != startTick) return operandSize;

        switch (opcode) {
            case 100:
                // actor id, move type, AI type
                int id = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                offset += 2;
                short moveType = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                offset += 2;
                short aiType = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                Actor actor = findSpriteById(id);
                actor.setMode(moveType, aiType);
                break;
            case 104:
                // 屏幕震动
                int shakeFrames = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                shake(shakeFrames);
                break;
        }
        return operandSize;
    }

    /**
     * Keeps one 37-byte record in the store "/act.sav". Saving overwrites record 1 or adds it when
     * the store is empty. Loading reads record 1 into saveBuffer2, or sets noSaveFound when there is no
     * record. Any store error is swallowed, so a failed save or load leaves saveBuffer2 as it was.
     */
    private static void saveGame(boolean isSaving) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("/act.sav", true);
            if (recordStore.getNumRecords() > 0) {
                if (isSaving) {
                    recordStore.setRecord(1, saveBuffer2, 0, saveBuffer2.length);
                } else {
                    recordStore.getRecord(1, saveBuffer2, 0);
                }
            } else if (isSaving) {
                recordStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
            } else {
                noSaveFound = true;
                recordStore.closeRecordStore();
                return;
            }
            recordStore.closeRecordStore();
        } catch (Exception unused) {
            // A failed read or write still closes the store.
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps each key code to one bit so several keys fit in one int; digit keys 1 to 9 give bits 2
     * to 512 and 0 gives bit 1. Unlisted keys give 0 and are ignored.
     */
    private static int keyToBit(int key) {
        switch (key) {
            case KEY_NUM1: return 2;
            case KEY_NUM2: return 4;
            case KEY_NUM3: return 8;
            case KEY_NUM4: return 16;
            case KEY_NUM5: return 32;
            case KEY_NUM6: return 64;
            case KEY_NUM7: return 128;
            case KEY_NUM8: return 256;
            case KEY_NUM9: return 512;
            case KEY_NUM0: return 1;
            case KEY_POUND: return 1024;
            case KEY_STAR: return 2048;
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
     * it, the third sets every visitedAreas entry to 1, the fourth raises stats, sets money to
     * 1000 and toggles auto-fire and stopTimeFlag, the fifth refills health and sets rage,
     * cooldown2 and energy. The fourth and fifth also queue a pickup text while popupCount is below 5.
     */
    private static void checkCheats() {
        if (isJustPressed(victoryCheat[victoryCheatPos])) {
            victoryCheatPos++;
            if (victoryCheatPos == victoryCheat.length) {
                victoryCheatPos = 0;
                System.out.println("CHEAT: victory!!");
                clearInput();
                advanceStage();
            }
        } else if (anyJustPressed()) {
            // A wrong key resets the index to 0 and is not itself counted as the first key.
            victoryCheatPos = 0;
        }

        if (isJustPressed(restartCheat[restartCheatPos])) {
            restartCheatPos++;
            if (restartCheatPos == restartCheat.length) {
                restartCheatPos = 0;
                reloadStage(true);
                System.out.println("CHEAT: restart!!");
                clearInput();
            }
        } else if (anyJustPressed()) {
            restartCheatPos = 0;
        }

        if (isJustPressed(mapCheat[mapCheatPos])) {
            mapCheatPos++;
            if (mapCheatPos == mapCheat.length) {
                if (visitedAreas != null) {
                    for (int k = 0; k < visitedAreas.length; k++) {
                        visitedAreas[k] = 1;
                    }
                }
                System.out.println("CHEAT: clear all map");
                mapCheatPos = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            mapCheatPos = 0;
        }

        if (isJustPressed(powerCheat[powerCheatPos])) {
            powerCheatPos++;
            if (powerCheatPos == powerCheat.length) {
                updateStats(true);
                money = 1000;
                powerToggle = !powerToggle;
                if (powerToggle && popupCount < 5) {
                    popupValues[popupCount] = 0;
                    popupRise[popupCount] = 80;
                    popupKinds[popupCount] = 3;
                    popupCount++;
                }
                stopTimeFlag = !stopTimeFlag;
                System.out.println("CHEAT: power up");
                System.out.println("CHEAT: Got money");
                System.out.println("CHEAT: Stop Time");
                powerCheatPos = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            powerCheatPos = 0;
        }

        if (isJustPressed(hpCheat[hpCheatPos])) {
            hpCheatPos++;
            if (hpCheatPos == hpCheat.length) {
                health[activePlayer] = healthMax[activePlayer];
                rage[activePlayer] = 250;
                if (popupCount < 5) {
                    popupValues[popupCount] = healthMax[activePlayer];
                    popupRise[popupCount] = 80;
                    popupKinds[popupCount] = 1;
                    popupCount++;
                }
                cooldown2 = 300;
                energy = 300;
                System.out.println("CHEAT: Add Hp");
                System.out.println("CHEAT: Add Defend");
                System.out.println("CHEAT: CD");
                hpCheatPos = 0;
                clearInput();
            }
        } else if (anyJustPressed()) {
            hpCheatPos = 0;
        }
    }

    /**
     * Latches the keys collected by keyPressed and keyReleased since the last call into the bits
     * the queries read, then empties the collectors. frameCount restarts at 1 on any frame with a
     * new press and otherwise counts frames since the last one.
     */
    private static void advanceInputFrame() {
        if (justPressedBits != 0) {
            frameCount = 0;
        }
        frameCount++;

        // holdFrames goes to -1 when the held set changes, and back to 0 on the same call if any
        // key is held, then counts up each frame the set stays the same.
        if (pressedAccum != heldBits) {
            holdFrames = -1;
        }
        if (pressedAccum != 0) {
            holdFrames++;
        }

        pressedAccum = heldBits;
        justPressedBits = pressedBuffer;
        releasedBits = releasedBuffer;
        pressedBuffer = 0;
        releasedBuffer = 0;
    }

    /**
     * Only collects bits; they become visible to isJustPressed after the next advanceInputFrame.
     */
    protected final void keyPressed(int key) {
        pressedBuffer |= keyToBit(key);

        // While a script runs in state 8, only the presses mapped to bits 32, 65536 and 131072 are
        // kept; any other press clears all input.
        if (anyScriptActive() && pressedBuffer != 131072 && pressedBuffer != 32 && pressedBuffer != 65536 && state == 8) {
            clearInput();
            return;
        }

        pressedAccum |= pressedBuffer;
        heldBits |= pressedBuffer;
    }

    protected final void keyReleased(int key) {
        releasedBuffer |= keyToBit(key);
        heldBits &= ~releasedBuffer;
    }

    public static boolean isHeld(int bits) {
        return (pressedAccum & bits) != 0;
    }

    public static boolean isJustPressed(int bits) {
        return (justPressedBits & bits) != 0;
    }

    public static boolean isReleased(int bits) {
        return (releasedBits & bits) != 0;
    }

    private static boolean anyJustPressed() {
        return justPressedBits != 0;
    }

    /**
     * Drops every pending and latched key, so nothing counts as held or just pressed until keys
     * are pressed again.
     */
    private static void clearInput() {
        pressedAccum = 0;
        heldBits = 0;
        justPressedBits = 0;
        releasedBits = 0;
        pressedBuffer = 0;
        releasedBuffer = 0;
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
            for (int i = 0; i < midiStreams.length; i++) {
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
     * resumeTrack goes to -1 once start succeeds.
     */
    private static void playMusic(int unused, int id, int count, boolean force) {
        if (id == -1 || !musicEnabled2) return;
        Player player = bgmPlayer;
        if (!force && player != null && player.getState() == Player.STARTED) return;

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
            resumeTrack = -1;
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
    static void stopPlayer() {
        try {
            Player p = bgmPlayer;
            if (p == null) return;

            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            if (p.getState() == Player.PREFETCHED) {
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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

    /*
     * Lays out and draws on-screen text, screen transitions, a rotating ring figure and a small
     * state-driven bonus screen on a fixed 240x320 area, all through shared static fields. Strings
     * with ^colour^ markers go through drawColoredText or drawTextPage, which strip the markers with
     * parseColor, wrap by measured width and switch colours mid-row. A transition is armed by
     * startTransition and then advanced one step per call to updateTransition. A message is split into
     * lines by setMessage before drawMessageLines reveals it. The static graphics field must hold the
     * current Graphics before any drawing method runs.
     */

    /**
     * 将16进制颜色的字符转成 int 颜色
     */
    private static int parseColor(String str) {
        // Any length other than 8 gives the default red 0xFF0000.
        if (str.length() != 8) {
            return 0xFF0000;
        }
        int rgb = 0;
        // The first two characters are skipped; the remaining six are read as hex digits, most
        // significant first.
        for (int i = 2; i < 8; i++) {
            int digit;
            switch (str.charAt(i)) {
            case 'A':
            case 'a':
                digit = 10;
                break;
            case 'B':
            case 'b':
                digit = 11;
                break;
            case 'C':
            case 'c':
                digit = 12;
                break;
            case 'D':
            case 'd':
                digit = 13;
                break;
            case 'E':
            case 'e':
                digit = 14;
                break;
            case 'F':
            case 'f':
                digit = 15;
                break;
            default:
                // Digits 0 to 9 come from subtracting '0'.
                digit = str.charAt(i) - '0';
                break;
            }
            // Shifts by 4 bits for each later digit, so the digit at i=2 moves up 20 bits; for
            // example "1A0000" yields 0x100000 + 0xA0000 = 0x1A0000.
            for (int k = 0; k < 7 - i; k++) {
                digit = digit << 4;
            }
            rgb += digit;
        }
        return rgb;

    }

    /**
     * Draws str over at most maxRows rows, each up to width pixels wide, with row i placed at y + i
     * * fontHeight, drawn with the given anchor. One marked span is drawn in its own colour. A
     * string with a caret must carry two marker pairs (four carets): for "Hi ^00FF0000^red^^ ok"
     * the colour comes from "00FF0000", the text becomes "Hi red ok", and the span [3, 6) ("red")
     * is drawn in that colour. The colour switches go through the static graphics field while the
     * text goes through g, so the two are expected to be the same object.
     */
    private static void drawColoredText(Graphics g, int a, String str,
            int x, int y, int anchor, int width, int maxRows) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        int strLen = str.length();
        int j = 0;
        // Starting row length in characters, used until a row's measured width overflows.
        int rowLength = width / charWidth;
        int fitLength = rowLength;
        int secondMarkerEnd = 0;
        //第一次出现^的位置
        int firstPos = str.indexOf('^');

        //第二次出现^的位置
        int secondPos = -1;
        int color = 0xFF0000;
        if (firstPos != -1) {

            // After the first marker pair is removed, firstPos points at the first coloured
            // character.
            int firstMarkerEnd = str.indexOf('^', firstPos + 1);
            color = parseColor(str.substring(firstPos + 1, firstMarkerEnd));
            str = new StringBuffer().append(str.substring(0, firstPos)).append(
                    str.substring(firstMarkerEnd + 1, str.length())).toString();

            //获取第二次出现^的位置
            secondPos = str.indexOf('^', 0);
            // The second pair of carets, and anything between them, is cut out, so secondPos ends
            // up at the first character after the coloured span.
            secondMarkerEnd = str.indexOf('^', secondPos + 1);
            //最终字符串
            str = new StringBuffer().append(str.substring(0, secondPos)).append(
                    str.substring(secondMarkerEnd + 1, str.length())).toString();
            strLen = str.length();
        }

        for (int i = 0; i < maxRows; i++) {
            int rowWidth = 0;

            // Adds character widths from j until the sum passes width; the count before the
            // overflowing character becomes the row length. If the rest fits, the previous row
            // length stays in fitLength.
            for (int k = j; k < strLen; k++) {
                rowWidth += str.charAt(k) >= 0 && str.charAt(k) <= '\u007e' ? charWidth >> 1 : charWidth;
                if (rowWidth > width) {
                    fitLength = rowLength = k - j;
                    break;
                }
            }

            if (j >= strLen) {
                break;
            }
            // The last row is cut to the characters that remain.
            if (j + fitLength >= strLen) {
                rowLength = strLen - j;
            }

            // The coloured span starts inside this row: the part before it is drawn white, the
            // span is drawn in colour, and the tail is drawn white again if the span also ends in
            // this row.
            if (j <= firstPos && firstPos < j + rowLength) {
                g.drawSubstring(str, j, firstPos - j, x, y + i * fontHeight, anchor);
                //当前颜色
                graphics.setColor(color);

                // Each later piece is offset by measureTextWidth of the text before it in the row,
                // so the pieces join up.
                if (j < secondPos && secondPos < j + rowLength) {
                    g.drawSubstring(str, firstPos, secondPos - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, anchor);
                    //默认颜色
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, rowLength - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)),
                            y + i * fontHeight, anchor);
                } else {
                    g.drawSubstring(str, firstPos, j + rowLength - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, anchor);
                }

            } else {
                // The span began on an earlier row and ends here. The colour is still set from
                // that row, so only the tail after secondPos is switched back to white.
                if (j < secondPos && secondPos < j + rowLength) {
                    g.drawSubstring(str, j, secondPos - j, x, y + i * fontHeight, anchor);
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, rowLength - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)), y + i * fontHeight, anchor);

                } else {
                    g.drawSubstring(str, j, rowLength, x, y + i * fontHeight, anchor);
                }
            }
            // j moves to the first character of the next row.
            j += rowLength;
        }

    }

    /**
     * Estimates height as rows of 200 / charWidth characters times fontHeight. For example, with
     * charWidth 12 a row holds 16 characters, so 40 characters give 2 full rows plus 1 partial
     * row, which is 3 * fontHeight. The width argument does not enter the sum.
     */
    private static int measureTextHeight(String str, int width) {
        int charsPerRow = 200 / charWidth;
        int fullRows = str.length() / charsPerRow;
        return (fullRows + (str.length() % charsPerRow == 0 ? 0 : 1)) * fontHeight;
    }

    /**
     * Draws one dialog page of up to two 200-pixel rows, starting at fadeStep2, with the same
     * marker stripping and width measuring as drawColoredText. It returns the offset where the
     * next page starts, or -1 once the text is used up, so a caller can store the result in
     * fadeStep2 to turn pages.
     */
    private static int drawTextPage(Graphics g, int a, String str, int x, int y, int anchor, int c, int d) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int strLen = str.length();
        int j = fadeStep2;
        int rowLength = 200 / charWidth;
        int fitLength = rowLength;
        int secondMarkerEnd = 0;
        //第一次出现^的位置
        int firstPos = str.indexOf('^');

        //第二次出现^的位置
        int secondPos = -1;
        int color = 0xFF0000;
        if (firstPos != -1) {

            int firstMarkerEnd = str.indexOf('^', firstPos + 1);
            color = parseColor(str.substring(firstPos + 1, firstMarkerEnd));
            str = new StringBuffer().append(str.substring(0, firstPos)).append(
                    str.substring(firstMarkerEnd + 1, str.length())).toString();

            //获取第二次出现^的位置
            secondPos = str.indexOf('^', 0);
            secondMarkerEnd = str.indexOf('^', secondPos + 1);
            //最终字符串
            str = new StringBuffer().append(str.substring(0, secondPos)).append(
                    str.substring(secondMarkerEnd + 1, str.length())).toString();
            strLen = str.length();
        }
        // Only two rows are drawn per page.
        for (int i = 0; i < 2; i++) {
            int rowWidth = 0;

            for (int k = j; k < strLen; k++) {
                rowWidth += str.charAt(k) >= 0 && str.charAt(k) <= '\u007e' ? charWidth >> 1 : charWidth;
                if (rowWidth > 200) {
                    fitLength = rowLength = k - j;
                    break;
                }
            }

            if (j >= strLen) {
                break;
            }
            if (j + fitLength >= strLen) {
                rowLength = strLen - j;
            }

            if (j <= firstPos && firstPos < j + rowLength) {
                //当前颜色之前
                g.drawSubstring(str, j, firstPos - j, x, y + i * fontHeight, anchor);
                //当前颜色
                graphics.setColor(color);

                if (secondPos < j + rowLength) {
                    g.drawSubstring(str, firstPos, secondPos - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, anchor);

                    //颜色之后
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, rowLength - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)),
                            y + i * fontHeight, anchor);
                } else {
                    g.drawSubstring(str, firstPos, j + rowLength - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, anchor);

                }
            } else {
                // The coloured span carries over from before this row, so its colour is set again
                // before drawing up to secondPos.
                if (j < secondPos && secondPos < j + rowLength) {
                    //当前颜色
                    graphics.setColor(color);
                    g.drawSubstring(str, j, secondPos - j, x, y + i * fontHeight, anchor);

                    //颜色之后
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, rowLength - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)), y + i * fontHeight, anchor);
                } else {
                    g.drawSubstring(str, j, rowLength, x, y + i * fontHeight, anchor);
                }

            }
            j += rowLength;
        }

        // -1 signals that no text remains after this page.
        return j >= strLen ? -1 : j;
    }

    /**
     * Sums character widths with the same half-width rule as the wrapping loops. For example, with
     * charWidth 12, "ab" measures 12 and one wide character measures 12.
     */
    private static int measureTextWidth(String str) {
        int i = 0;

        for (int j = 0; j < str.length(); j++) {
            i += str.charAt(j) >= 0 && str.charAt(j) <= '\u007e' ? charWidth >> 1 : charWidth;
        }
        return i;
    }

    private static void fillColoredRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Same body as fillColoredRect; updateTransition and drawMessageLines pass colours with a
     * value packed into bits 24 and up.
     */
    private static void fillRectWithColor(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Arms a transition from step 0 in its growing phase; updateTransition then has to be called
     * once per frame until transitionActive turns false again.
     */
    public static void startTransition(int nType) {

        transitionActive = true;
        transitionType = nType;
        transitionStep = 0;
        transitionReversing = false;
    }

    /**
     * Each call draws one frame of the current transition in black or white and moves the step
     * counter. Growth stops once the counter passes its limit, then the counter runs back down.
     * The transition ends after the frame drawn at step 0.
     */
    private static void updateTransition() {
        if (!transitionActive) {
            return;
        }
        graphics.setColor(0x000000);
        if (transitionType == 0) {
            if (transitionReversing) {
                // Even rows grow from the left and odd rows from the right, 30 px per step, so at
                // step 10 or more both cover the 240 px width.
                for (int i = 0; i < 320; i++) {
                    if (i % 2 == 0) {
                        graphics.drawLine(0, i, transitionStep * 30, i);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, i, 240, i);
                    }
                }
                if (--transitionStep < 0) {
                    transitionReversing = false;
                    transitionActive = false;
                }

            } else {
                for (int i = 0; i < 320; i++) {
                    if (i % 2 == 0) {
                        graphics.drawLine(0, i, transitionStep * 30, i);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, i, 240, i);
                    }
                }
                // Frames drawn at steps 0 to 10 grow the wipe; at step 11 it turns, and the
                // reverse phase draws steps 11 down to 0 before ending.
                if (++transitionStep > 10) {
                    transitionReversing = true;
                }
            }
        } else if (transitionType == 1) {
            if (transitionReversing) {
                // Even columns grow down from the top and odd columns up from the bottom, 40 px
                // per step, reaching 320 px by step 8.
                for (int j = 0; j < 240; j++) {
                    if (j % 2 == 0) {
                        graphics.drawLine(j, 0, j, transitionStep * 40);
                    } else {
                        graphics.drawLine(j, 320 - transitionStep * 40, j, 320);
                    }
                }
                if (--transitionStep < 0) {
                    transitionReversing = false;
                    transitionActive = false;

                }

            } else {
                for (int j = 0; j < 240; j++) {
                    if (j % 2 == 0) {
                        graphics.drawLine(j, 0, j, transitionStep * 40);
                    } else {
                        graphics.drawLine(j, 320 - transitionStep * 40, j, 320);
                    }
                }
                if (++transitionStep > 10) {
                    transitionReversing = true;
                }
            }
        } else if (transitionType == 2) {
            if (transitionReversing) {
                // The step is packed into the top byte of the colour word above white.
                fillRectWithColor(graphics, 0xffffff | transitionStep << 24, 0, 0, 240, 320);
                if ((transitionStep -= 30) < 0) {
                    transitionReversing = false;
                    transitionActive = false;
                }

            } else {
                fillRectWithColor(graphics, 0xffffff | transitionStep << 24, 0, 0, 240, 320);
                // The counter goes 0, 30 ... 270 before turning, then falls by 30 until it drops
                // below 0.
                if ((transitionStep += 30) > 255) {
                    transitionReversing = true;
                }
            }
        }
    }

    static void setPoint(int index, int x, int y) {
        // the target arrays are null references, so a non-negative index throws NullPointerException
        if (index >= 0 && index < ((Object[]) null).length) {
            ((int[]) null)[0] = x + ((int[]) null)[11];
            ((int[]) null)[1] = y + ((int[]) null)[12];
        }
    }

    /**
     * Draws a circle of radius 80 around (cx, cy) and one of radius 50 around (innerX, innerY),
     * plus two triangles: one with its apex at the top of the large circle and its base 40 px
     * below centre, and its mirror with the apex at the bottom. Both are rotated by angle about
     * (cx, cy). The colour cycles through six palette entries with frameCounter. The radius, depth
     * and useLeftSide arguments do not enter the drawing.
     */
    private static void drawRotatingRing(Graphics g, int innerX, int innerY, int cx, int cy,
            int radius, int depth, int angle, boolean useLeftSide) {
        final int R =80,K=60;
        graphics.setColor(colorPalette[frameCounter % 6]);
        g.drawArc(cx - R, cy - R, 2 * R, 2 * R, 0, 360);
        g.drawArc(innerX - 50, innerY - 50, 100, 100, 0, 360);
        int[] tempPoint = new int[2];
        
        int p1XO,p1YO,p2XO,p2YO,p3XO,p3YO;
        int p1X=0,p1Y=0,p2X=0,p2Y=0,p3X=0,p3Y=0;
        int p1X1=0,p1Y1=0,p2X1=0,p2Y1=0,p3X1=0,p3Y1=0;
		
		
		
		p1XO=cx;
		p1YO=cy-R;
		// Base corners sit R * cosine(30) >> 8 pixels either side of the centre.
		p2XO=cx-(R*cosine(90-K)>>8);
		p2YO=cy+40;
		p3XO=cx+(R*cosine(90-K)>>8);
		p3YO=p2YO;
		
		rotatePoint(cx, cy, p1XO, p1YO, angle, tempPoint);
		p1X=tempPoint[0];
		p1Y=tempPoint[1];
		rotatePoint(cx, cy, p2XO, p2YO, angle, tempPoint);
		p2X=tempPoint[0];
		p2Y=tempPoint[1];
		rotatePoint(cx, cy, p3XO, p3YO, angle, tempPoint);
		p3X=tempPoint[0];
		p3Y=tempPoint[1];
		
		
		p1XO=cx;
		p1YO=cy+R;
		p2XO=cx-(R*cosine(90-K)>>8);
		p2YO=cy-40;
		p3XO=cx+(R*cosine(90-K)>>8);
		p3YO=p2YO;
		
		rotatePoint(cx, cy, p1XO, p1YO, angle, tempPoint);
		p1X1=tempPoint[0];
		p1Y1=tempPoint[1];
		rotatePoint(cx, cy, p2XO, p2YO, angle, tempPoint);
		p2X1=tempPoint[0];
		p2Y1=tempPoint[1];
		rotatePoint(cx, cy, p3XO, p3YO, angle, tempPoint);
		p3X1=tempPoint[0];
		p3Y1=tempPoint[1];
		
		g.drawLine(p1X,p1Y,p2X,p2Y);
		g.drawLine(p1X, p1Y, p3X, p3Y);
		g.drawLine(p2X, p2Y, p3X, p3Y);
		
		g.drawLine(p1X1,p1Y1,p2X1,p2Y1);
		g.drawLine(p1X1, p1Y1, p3X1, p3Y1);
		g.drawLine(p2X1, p2Y1, p3X1, p3Y1);

    }

    /**
     * Turns (originalX, originalY) about the centre, treating cosine results as values scaled
     * by 256. The offsets are shifted up 8 bits, multiplied, shifted down 8 and divided by 256,
     * which nets one division by 256. For example, if cosine(rotationAngle) is 256 and
     * cosine(90 - rotationAngle) is 0, then dx * 256 * 256 >> 8 / 256 equals dx, and the
     * point comes back unchanged.
     */
    private static void rotatePoint(int centerX, int centerY, int originalX, int originalY, int rotationAngle, int[] resultPoint) {
        int dx = originalX - centerX << 8;
        int dy = originalY - centerY << 8;
        resultPoint[0] = (dx * cosine(rotationAngle) - dy * cosine(90 - rotationAngle) >> 8) / 256;
        resultPoint[1] = (dx * cosine(90 - rotationAngle) + dy * cosine(rotationAngle) >> 8) / 256;
        resultPoint[0] = resultPoint[0] + centerX;
        resultPoint[1] = resultPoint[1] + centerY;

    }

    /**
     * Runs one frame of the bonus screen for the current stageStep: it draws the header sprite and
     * scrolls the long text in states 1 and 3, then handles input and the bottom prompt for each
     * state.
     */
    private static void updateGameState() {
        uiSprite.drawImage(graphics, 120, 0, 0, 0, 0, 0);
        Object placeholder = null;

        String text = null;
        if (stageStep == 1 && waitTimer <= 0) {
            text = strings[0][240];
            textHeight2 = measureTextHeight(text, 200);
            // The clip limits the scrolling text to the band from y 50 to 200; it is restored to
            // the full screen afterwards.
            graphics.setClip(0, 50, 240, 150);
            drawColoredText(graphics, 0xffffff, text, 120, scrollY, 17, 200, 30);
            graphics.setClip(0, 0, 240, 320);
            // Once the bottom of the text has risen above y 50, it starts again from y 200.
            if ((scrollY -= 2) < 50 - textHeight2) {
                scrollY = 200;
            }
        } else if (stageStep == 3) {
            // The text shows bonusA and how many remain up to LevelData.classIds[0].
            text = new StringBuffer().append(strings[0][237]).append(bonusA).append(
                    strings[0][238]).append(LevelData.classIds[0] - bonusA).append(
                    strings[0][239]).toString();
            textHeight2 = measureTextHeight(text, 200);
            graphics.setClip(0, 50, 240, 150);
            drawColoredText(graphics, 0xffffff, text, 120, scrollY, 17, 200, 30);
            graphics.setClip(0, 0, 240, 320);
            if ((scrollY -= 2) < 50 - textHeight2) {
                scrollY = 200;
            }
        }




        switch (stageStep) {
            case 0:// '\0'
                drawTextColor(graphics, 0xffffff, strings[0][248], 120, 232, 17);
                break;

            case 1:// '\001'
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    // While bonusA is below LevelData.classIds[0], it rises every frame without a
                    // key press. Each step is saved, and the state moves to 3 or leaves with
                    // setScreen(60) once the limit is reached.
                    if (isJustPressed(0x20000) || bonusA < LevelData.classIds[0]) {
                        bonusA++;
                        saveGame();

                        if (bonusA < LevelData.classIds[0]) {
                            stageStep = 3;
                        } else {
                            setScreen(60);
                        }
                    }

                    drawSoftKeys(-1, 38);
                    drawTextColor(graphics, 0xffffff, strings[0][249], 120, 232, 17);

                } else {
                    drawTextColor(graphics, 0xffffff, strings[0][248], 120, 232, 17);
                }
                break;

            case 2:// '\002'
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    if (anyJustPressed()) {
                        setScreen(60);
                    }
                    drawTextColor(graphics, 0xffffff, strings[0][250], 120, 232, 17);
                    drawSoftKeys(37, 38);
                } else {
                    drawTextColor(graphics, 0xffffff, strings[0][248], 120, 232, 17);
                }
                break;


            case 3:// '\003'
                // Key 0x40000 restarts the scroll, sets a 30-frame wait and calls
                // ServerVerifier.startVerify(0); key 0x20000 leaves to screen 60.
                if (isJustPressed(0x40000)) {

                    scrollY = 200;
                    waitTimer = 30;
                    ServerVerifier.startVerify(0);
                } else if (isJustPressed(0x20000)) {
                    setScreen(60);
                }

                String prompt = new StringBuffer().append(strings[0][253]).append(bonusA).append(strings[0][254]).toString();
                drawTextColor(graphics, 0xffffff, prompt, 120, 232, 17);
                drawSoftKeys(37, 38);
                break;
        }

    }

    /**
     * Leaves the dialog and drops the message text and its lines.
     */
    private static void clearMessage() {

        inDialog = false;
        messageText = null;
        lineCount = 0;

    }

    /**
     * Splits str on the two-character sequence backslash-n, not on a newline character. For
     * example, "AB\nCD" (written literally) gives lines "AB" and "CD" with lineCount 2. An empty
     * string yields a single empty line, and a trailing separator adds an empty last line. It also
     * resets the reveal counter, so drawMessageLines starts the fade-in from the first line.
     */
    private static void setMessage(String str) {
        lineRevealCount = 0;
        messageText = str;
        lineCount = 0;
        int i = 0;
        int j = 0;
        j = messageText.indexOf("\\n", 0);
        while (i != -1 && i < messageText.length() && j != -1) {
            lines[lineCount] = messageText.substring(i, j);
            i = j + 2;
            lineCount++;
            j = messageText.indexOf("\\n", i);
        }
        lines[lineCount] = messageText.substring(i);
        lineCount++;

    }

    private static void drawMessageLines() {
        lineRevealCount++;
        int i = (240 - 40 * (lineCount - 1)) / 2;
        // Line j appears once lineRevealCount passes j * 10, so each line starts 10 frames after
        // the previous one.
        for (int j = 0; j < lineCount && lineRevealCount > j * 10; j++) {
            drawColoredText(graphics, 0xFFFFFF, lines[j], i + 40 * ((lineCount - 1) - j), 53,
                    17, 20, 100);
            if (lineRevealCount < (j + 1) * 10) {
                // While a line is still appearing, a 30x214 box is drawn over its column. The
                // value in the top byte falls as the line ages: for j=0 it is (-128 / 10) + 127 =
                // 115 at count 1, and (-1152 / 10) + 127 = 12 at count 9.
                fillRectWithColor(graphics, ((j * 10 - lineRevealCount << 7) / 10 + 127) << 24, i + 40 * ((lineCount - 1) - j) - 15, 53, 0x1e, 0xd6);
            }
        }

    }
}
