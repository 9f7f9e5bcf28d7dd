/*
 * Runs the game's screens as a state machine driven by repeated paint calls. Each call stores the
 * Graphics for the helpers and Actor, increments frameCounter, and switches on state to draw one
 * frame of the current screen and read its input. A screen moves on by calling setScreen, and
 * nextStep records where some screens return to. Most screens share static sprites: sprite sets
 * come from resource "/2" through an openResource, loadSprite/setBounds/load, closeResource
 * sequence, and screens release them by nulling the fields. After the switch, paint drops the
 * Graphics reference and calls advanceInputFrame, so every screen sees one frame's input edges.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {

    /**
     * Allocated with 45 slots during state 0. Slots 7 and 20 are reloaded from "/2" whenever the
     * status, shop or weapon screens are left.
     */
    public static Sprite[] sprites;
    private static Sprite backdrop;
    private static Graphics graphics;
    /**
     * Screen id that paint switches on. It only changes through setScreen.
     */
    private static int state;
    /**
     * Screen to return to from the option, credits, level-select and prompt screens. Returning to
     * 14 also resets menuIndex to 0 first.
     */
    private static int nextStep;
    /**
     * Incremented once at the start of every paint. State 1 reads its exact values as a loading
     * schedule, the cutscene resets it to 0 when an animation step ends, and blinking text uses it
     * modulo 10.
     */
    public static int frameCounter;
    /**
     * Y of the first credits line in state 6. It drops 2 pixels per frame and wraps back to 262.
     */
    private static int scrollOffset2;
    public static int cameraX;
    public static int cameraY;
    public static int drawCount;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static short[] keyStates = new short[4];
    private static int soundId = 1;
    public static int animSpeed = 2;
    public static Actor cameraTarget;
    public static Actor allyActor;
    static int screenParam;

    private static Sprite currentBackground;

    private static Sprite introSprite;

    private static Sprite uiSprite;
    private static Sprite heroSprite;

    private static Sprite cutsceneSpriteA;
    private static Sprite bgSpriteA;
    private static Sprite bgSpriteB;
    /**
     * Intro cutscene step. Even steps 0 to 6 slide in a pair of text lines, odd steps 1 to 7 play
     * sprite animations, and steps 8 to 10 slide in pairs from a second string block. Reaching 11
     * ends the cutscene.
     */
    private static int cutsceneStep;
    private static boolean cutsceneFlash;
    /**
     * 0 while the first line of a text pair slides in from the left, and 1 while the second line
     * slides in from the right. It is added to the string index.
     */
    private static int animIndex;
    /**
     * X of the line currently sliding. When it reaches 120 the hold timer starts.
     */
    private static int animOffsetX;
    /**
     * Frames spent holding a line at x 120: 10 for the first line and 20 for the second.
     */
    private static int animTimer;

    /**
     * Selects 0 or 1 in every two-element stat array below. It also selects the portrait, name and
     * weapon table in state 31.
     */
    public static int activePlayer;
    public static int money;
    public static int[] level = new int[2];
    public static int[] experience = new int[2];
    public static int[] experienceMax = new int[2];
    public static int[] health = new int[2];
    public static int[] healthMax = new int[2];
    public static int[] health2 = new int[2];
    public static int[] innerPower = new int[2];
    public static int[] rage = new int[2];
    public static int[] statsExtra = new int[2];
    public static int[] attack = new int[2];
    /**
     * Cleared when the buff in state 8 runs out.
     */
    public static int attackCooldown = 0;
    public static int[] defense = new int[2];
    public static int[] kills = new int[2];

    /**
     * Both cooldown2 and energy regain 1 per gameplay frame, up to a cap of 300.
     */
    private static int cooldown2 = 300;
    public static int energy = 300;
    public static int[] slotValues = new int[2];

    /**
     * Counts gameplay frames in state 8. While it is above 500, an idle message is chosen.
     */
    private static int idleTimer2;

    public static boolean falling;

    public static String hintText;
    private static int transitionTimer;

    private static boolean dirty;

    /**
     * Starts at -1. Name tables are indexed with weaponIndex + 1, so -1 reads entry 0.
     */
    static int weaponIndex = -1;
    /**
     * Shop sub-screen: 0 is the item list and 1 is the detail and purchase view.
     */
    private static int subState = 0;

    /**
     * Shop cursor. It wraps within 0 to shopItemCount - 1.
     */
    private static int selectedItem = 0;
    /**
     * Bitmask of bought armor: bit i is set when item i is purchased. Bits 0 to 4 are read by the
     * shop rows and by the status screen.
     */
    private static byte ownedArmor = 0;
    /**
     * When set, the shop detail view shows message in a box and accepts only the dismiss mask.
     */
    private static boolean messageShown;
    private static String message;

    /**
     * Current stage index into the LevelData tables. Values 10, 33 and 99 trigger special handling
     * in states 8, 6 and the dialog end.
     */
    public static int stage;
    private static int shopItemCount;

    private static int infoTextId;

    private static int[] mainMenu;

    private static int[] subMenuB;

    private static int[] bottomLayout;

    private static int[] loadLayout;
    private static int menuIndex;

    private static int resultCode;
    /**
     * Set when the shop is left with the 131072 mask. States 14, 32 and 33 consume it and drop
     * their sprites.
     */
    private static boolean exitRequested;

    /**
     * levelCursor is the highlighted row, levelScrollTop is the first of the 8 visible rows, and
     * showLevelKeys switches between the two label tables.
     */
    private static int levelCursor;
    private static int levelScrollTop;
    private static boolean showLevelKeys;

    /**
     * Particle effect drawn over the intro cutscene: up to 15 Actor slots, a shared respawn
     * cooldown, and a count of particles counted as active.
     */
    private static boolean effectActive;
    static Sprite particleSprite;
    private static Actor[] particles;
    private static int spawnCooldown;
    private static int activeParticles;
    public static Actor player;

    /**
     * 256 ints read in order from resource "/18" on the first frame of state 1.
     */
    private static int[] randomTable;

    /**
     * String tables filled by loadStrings. The cutscene also indexes strings[0] directly, as
     * getString(0, i) does elsewhere.
     */
    private static String[][] strings;

    private static boolean clearPending;

    private static boolean musicEnabled2;

    private static int transitionType2;
    /**
     * dialogType selects the layout and exit target in state 21. dialogIndex2 walks dialogLines up
     * to dialogCount, and dialogKinds gives each line's box placement.
     */
    public static int dialogType;
    private static int dialogIndex2;
    private static int dialogCount;
    private static String[] dialogLines;
    private static int[] dialogKinds;

    /**
     * When it is 0 or more at the end of a normal dialog, it is passed to startScript.
     */
    public static int lastTextAction;
    /**
     * Height of the dialog panel while it opens. After a reset to 5 it grows by 40 per frame and
     * is capped at 58: 5, then 45, then 58. Text is drawn only at 58.
     */
    private static int panelHeight;

    private static Image[] images;

    /**
     * storyScrollY is the y of the story text and moves up each frame. storyTextHeight decides
     * when scrolling ends. bonusMode picks the image column and what follows.
     */
    private static int storyScrollY;
    private static int storyTextHeight;
    private static boolean bonusMode;

    private static Font font;
    /**
     * charWidth is measured on one wide glyph and sets characters per line in state 48. fontHeight
     * is the line spacing everywhere.
     */
    private static int charWidth;
    private static int fontHeight;
    /**
     * Page index returned by drawTextPage and kept between frames. -1 is returned once the last
     * page has been shown, and textPage is then reset to 0.
     */
    private static int textPage;

    private static String exitPrompt;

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
                font = Font.getFont(0, 0, 8);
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
                    introSprite.setBounds(0, 0, -1, -1);
                    introSprite.load();
                    currentBackground = introSprite;
                    closeResource();
                }
                introSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                // Loading is spread over frames while the intro image stays on screen: frame 1
                // saves and reads the random table, 8 loads strings, 15 loads title and battle
                // sprites, 17 resets the loader, and from 37 on the screen changes to 23.
                if(frameCounter == 1)
                {
                    saveGame(false);
                    openResource("/18");
                    seekResource(0);
                    randomTable = new int[256];
                    // Reads 256 consecutive words starting at offset 0 of "/18". The resource is
                    // closed after the loop.
                    for(int i = 0; i < 256; i++)
                        randomTable[i] = readDoubleWord();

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
                    loadTitleSprites();
                    loadBattleSprites();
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
                // other in black. Mask 4112 sets musicEnabled2 and 8256 clears it.
                graphics.setClip(0, 0, 240, 320);
                uiSprite.draw(graphics, 14, 0, 0, 0, 0, 0);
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
                drawButtons(-1, 38);
                if(isJustPressed(4112))
                {
                    if(!musicEnabled2)
                        musicEnabled2 = true;
                    if(!musicEnabled2)
                        stopAllMusic();
                } else
                if(isJustPressed(8256))
                {
                    if(musicEnabled2)
                        musicEnabled2 = false;
                } else
                if(isJustPressed(131072) || isJustPressed(262144) || isJustPressed(65568))
                {
                    if(nextStep == 14)
                        menuIndex = 0;
                    setScreen(nextStep);
                }
                break;

            case 5:
                drawHelpPages();
                break;

            case 6:
                graphics.setClip(0, 0, 240, 320);
                uiSprite.draw(graphics, 22, 0, 0, 0, 0, 0);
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
                drawButtons(-1, 38);
                // On mask 131072 the screen leaves for nextStep, except stage 99, which returns to
                // screen 2.
                if(isJustPressed(131072))
                {
                    if(nextStep == 14)
                        menuIndex = 0;
                    if(stage != 99)
                    {
                        setScreen(nextStep);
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
                drawButtons(37, 38);
                graphics.setClip(0, 0, 240, 320);
                bgSpriteA.drawAt(graphics, 0, 0, 0, 0);
                bgSpriteA.drawAt(graphics, 0, 0, 289, 0);
                cutsceneSpriteA.drawAnim(graphics, 19, 0, 29, 0, 0, 0, true);
                cutsceneSpriteA.drawAnim(graphics, 20, 0, 320, 0, 0, 0, true);
                bgSpriteB.drawAt(graphics, 0, 0, 0, 0);
                bgSpriteB.drawAt(graphics, 0, 0, 289, 0);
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
                byte direction = 1;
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
                drawBorder(0, 0, 240, 320);
                drawButtons(-1, 38);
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
                // cleared and screen 2 is shown. On stage 10 the stage is entered when the scripts
                // end or on 131072, and 32 or 65536 advances the stage instead. The breaks skip
                // the rest of the frame.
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
                        enterStage();
                        break;
                    }
                    updateScripts();
                    if(isJustPressed(131072))
                    {
                        enterStage();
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
                    runScripts();
                }
                if(cooldown2 < 300)
                    cooldown2++;
                if(energy < 300)
                    energy++;
                // While the buff is active, rage drains by 1 per frame. At 0 the buff ends, the
                // player returns to state 0, attack is recomputed from level, the cooldown is
                // cleared, and character 1 also resets its sprite anim to -1.
                if(Actor.buffActive)
                {
                    rage[activePlayer]--;
                    if(rage[activePlayer] <= 0)
                    {
                        Actor.buffActive = false;
                        player.setState(0);
                        attack[activePlayer] = attackForLevel(level[activePlayer]);
                        attackCooldown = 0;
                        if(activePlayer == 1)
                            player.sprite.setAnim(-1);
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
                updateCamera(soundId);
                checkCheats();
                break;

            case 9:
                updateLoadingScreen();
                break;

            // Screens 12 and 13 share one drawing routine.
            case 12:
            case 13:
                drawBattleLose();
                break;

            case 14:
                handleInput(loadLayout);
                drawMenuPanel(loadLayout);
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
                drawTitle();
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
                int lineHeight;
                switch(dialogType)
                {
                case 0:
                case 4:
                case 5:
                case 7:
                    // lineHeight holds the panel's top y here. Types 4 and 5 use a tall panel from
                    // y 60 with text at y 180. Types 0 and 7 use a 60-pixel panel from y 240 with
                    // text at y 270.
                    if(dialogType != 4 && dialogType != 5)
                        lineHeight = 240;
                    else
                        lineHeight = 60;
                    if(dialogType == 4 || dialogType == 5)
                        drawDivider(0, lineHeight, 240, 240);
                    else
                        drawDivider(0, lineHeight, 240, 60);
                    if(dialogType == 4 || dialogType == 5)
                        drawTextCentered(graphics, dialogLines[0], 120, lineHeight + 120, 3);
                    else
                        drawTextCentered(graphics, dialogLines[0], 120, lineHeight + 30, 3);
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
                        drawButtons(37, -1);
                        if(isJustPressed(327712))
                            if(returnValue == -1)
                            {
                                textPage = 0;
                                if(dialogIndex2 < dialogCount)
                                {
                                    dialogIndex2++;
                                    panelHeight = 5;
                                }
                            } else
                            {
                                textPage = returnValue;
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
                    int returnValue = drawTextPage(graphics, 0xffffff, hintText, 120, 270, 17, 200, 2);
                    drawHud();
                    if(isJustPressed(327712))
                        if(returnValue == -1)
                        {
                            textPage = 0;
                            setScreen(8);
                        } else
                        {
                            textPage = returnValue;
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
                        graphics.setFont(Font.getFont(0, 0, 8));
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
                        drawButtons(37, -1);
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
                // transition type 2, and starts track 0 with a fade value of 12.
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
                    byte id = 0;
                    byte fadeTime = 12;
                    byte flags = 0;
                    playMusic(id, fadeTime, 1, false);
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
                    uiSprite.draw(graphics, 148 + selectedItem, 0, 0, 0, 0, 0);
                    uiSprite.drawFrame(graphics, 3, (frameCounter / 2) % 2, 113, 16, 0, 0, 0);
                    drawButtons(37, 38);
                    if((1 & ownedArmor) != 0)
                        uiSprite.draw(graphics, 164, 66, 82, 0, 0, 0);
                    if((2 & ownedArmor) != 0)
                        uiSprite.draw(graphics, 164, 66, 119, 0, 0, 0);
                    if((4 & ownedArmor) != 0)
                        uiSprite.draw(graphics, 164, 66, 154, 0, 0, 0);
                    if((8 & ownedArmor) != 0)
                        uiSprite.draw(graphics, 164, 66, 191, 0, 0, 0);
                    if((16 & ownedArmor) != 0)
                        uiSprite.draw(graphics, 164, 66, 227, 0, 0, 0);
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
                            if((ownedArmor & (1 << selectedItem)) == 0)
                                subState++;
                        }
                    }

                    // Each row shows one fixed string when its ownership bit is set, and the
                    // item's own label otherwise.
                    if((1 & ownedArmor) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 82, 20);
                    else
                        drawText(graphics, "轻布甲", 66, 82, 20);
                    if((2 & ownedArmor) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 119, 20);
                    else
                        drawText(graphics, "\u7d20\u94f6\u7532", 66, 119, 20);
                    if((4 & ownedArmor) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 154, 20);
                    else
                        drawText(graphics, "\u7965\u4e91\u5b9d\u7532", 66, 154, 20);
                    if((8 & ownedArmor) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 191, 20);
                    else
                        drawText(graphics, "\u9e92\u9e9f\u7532", 66, 191, 20);
                    if((16 & ownedArmor) != 0)
                        drawText(graphics, "\u5df2\u5356\u51fa", 66, 227, 20);
                    else
                        drawText(graphics, "\u706b\u9f99\u7532", 66, 227, 20);
                    break;

                case 1:
                    // Detail view: the background frame is 153 + selectedItem, the name comes from
                    // LevelData.armorNames, and the price from GameTables.armorPrices.
                    uiSprite.draw(graphics, 153 + selectedItem, 0, 0, 0, 0, 0);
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
                        drawMessageBox();
                        drawTextCentered(graphics, message, 120, 160, 17);
                        drawButtons(37, -1);
                        if(isJustPressed(327712))
                            messageShown = false;
                    } else
                    {
                        drawButtons(37, 38);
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
                                ownedArmor |= (1 << selectedItem);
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
                        sprites[7].setBounds(0, 0, -1, -1);
                        sprites[7].load();
                        sprites[20] = loadSprite(20);
                        sprites[20].setBounds(0, 0, -1, -1);
                        sprites[20].load();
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
                        sprites[7].setBounds(0, 0, -1, -1);
                        sprites[7].load();
                        sprites[20] = loadSprite(20);
                        sprites[20].setBounds(0, 0, -1, -1);
                        sprites[20].load();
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
                handleInput(mainMenu);
                // Centres the text vertically: charsPerLine = 200 / charWidth and lines = length /
                // charsPerLine + 2. With charWidth 12 that gives 16 characters per line, so a
                // 40-character text counts as 4 lines and starts at y = 160 - 2 * fontHeight.
                int index = infoTextId;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                uiSprite.draw(graphics, 7, 0, 0, 0, 0, 0);
                String content = getString(0, index);
                int charsPerLine = 200 / charWidth;
                int lines = content.length() / charsPerLine + 2;
                int y = 160 - fontHeight * (lines >> 1);
                drawColoredText(graphics, 0xffffff, content, 120, y, 17, 200, 30);
                drawButtons(37, 38);
                break;
            }

            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Shows 8 rows, levelScrollTop to levelScrollTop + 7, every 30 pixels from y 30.
                // The cursor row is drawn red.
                for(int i = levelScrollTop; i < levelScrollTop + 7 + 1; i++)
                {
                    if(levelCursor == i)
                        graphics.setColor(0xff0000);
                    else
                        graphics.setColor(0xffffff);
                    if(showLevelKeys)
                        graphics.drawString(LevelData.levelKeys[i], 120, 30 + 30 * (i - levelScrollTop), 17);
                    else
                        graphics.drawString(LevelData.levelTitles[i], 120, 30 + 30 * (i - levelScrollTop), 17);
                }

                drawHud();
                if(isJustPressed(2048))
                    showLevelKeys = !showLevelKeys;
                // Moving up wraps from 0 to the last entry. Stepping above the top row scrolls up
                // by one, and wrapping shows the last 8 rows. With 20 entries, levelScrollTop
                // becomes 12.
                if(isJustPressed(16388))
                {
                    levelCursor--;
                    if(levelCursor < 0)
                        levelCursor = LevelData.resourcePaths.length - 1;
                    if(levelCursor >= 0 && levelCursor == levelScrollTop - 1)
                        levelScrollTop = levelCursor;
                    else
                    if(levelCursor == LevelData.resourcePaths.length - 1)
                        levelScrollTop = LevelData.resourcePaths.length - 1 - 7;
                } else
                if(isJustPressed(33024))
                {
                    // Moving down wraps modulo the table length. The top row follows so the cursor
                    // stays at most 7 rows below it, and a wrap to 0 scrolls back to the start.
                    levelCursor = (levelCursor + 1) % LevelData.resourcePaths.length;
                    if(levelCursor - levelScrollTop > 7)
                        levelScrollTop = levelCursor - 7;
                    else
                    if(levelCursor == 0)
                        levelScrollTop = 0;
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
                    setScreen(nextStep);
                break;

            case 52:
            {
                int resourceIndex = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Bonus mode reads column 0 of the stage's link row and normal mode reads column
                // 1. The value indexes both images and strings 173 onward.
                if(bonusMode)
                    resourceIndex = LevelData.stageLinks[stage][0];
                else
                    resourceIndex = LevelData.stageLinks[stage][1];
                if(images[resourceIndex] != null)
                    graphics.drawImage(images[resourceIndex], 120, 125, 33);
                graphics.setClip(0, 150, 240, 130);
                drawColoredText(graphics, 0xffffff, getString(0, 173 + resourceIndex), 25, storyScrollY, 20, 200, 100);
                graphics.setClip(0, 0, 240, 320);
                // The text scrolls up 2 pixels per frame, or 6 while 327712 is held. It ends once
                // its bottom has passed the clip top at 150, that is when storyScrollY < 150 -
                // storyTextHeight.
                storyScrollY -= 2;
                if(isHeld(327712))
                    storyScrollY -= 4;
                if(storyScrollY < 150 - storyTextHeight)
                    if(bonusMode)
                    {
                        setScreen(8);
                        images[resourceIndex] = null;
                    } else
                    {
                        enterStage();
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
                uiSprite.draw(graphics, 7, 0, 0, 0, 0, 0);
                drawHud();
                drawTextCentered(graphics, "是否退出游戏访问网页？", 120, 106, 17);
                // Mask 327712 goes to screen 11. Mask 131072 clears exitPrompt and goes to 11 when
                // nextStep is 48, or to 2 otherwise.
                if(isJustPressed(327712))
                    setScreen(11);
                else
                if(isJustPressed(131072))
                {
                    exitPrompt = null;
                    if(nextStep == 48)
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
                drawStatusScreen();
                break;

            case 67:
                drawConfirmScreen();
                break;

            case 72:
                drawSideMenu();
                break;

            case 73:
                drawPauseMenu();
                break;

            case 16:
                paint2();
                break;

            case 31:
            {
                final int statRowOffset = 24;
                uiSprite.draw(graphics, statRowOffset, 0, 0, 0, 0, 0);
                uiSprite.drawFrame(graphics, 3, (frameCounter / 2) % 2, 5, 16, 0, 0, 0);
                drawButtons(-1, 38);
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
                drawNumber(graphics, level[activePlayer], 188, 109, 17, 1);
                // An experienceMax of -1 shows "0/0" and also zeroes the stored experience.
                // Otherwise both values are shown multiplied by 10.
                if(experienceMax[activePlayer] != -1)
                    drawValueText(experience[activePlayer] * 10 + "/" + experienceMax[activePlayer] * 10, 188, 127, 17, 1);
                else
                {
                    experience[activePlayer] = 0;
                    drawValueText("0/0", 188, 127, 17, 1);
                }
                drawValueText(health[activePlayer] + "/" + healthMax[activePlayer], 188, 145, 17, 1);
                // Rage is shown against a fixed 250.
                drawValueText(rage[activePlayer] + "/" + 250, 188, 163, 17, 1);
                drawNumber(graphics, innerPower[activePlayer], 188, 181, 17, 1);
                drawNumber(graphics, attack[activePlayer], 188, 199, 17, 1);
                // While the buff is active and the sprite has an anim, the bonus from
                // GameTables.rewardAmounts for that anim is shown next to attack.
                if(player.sprite.getAnim() != -1 && Actor.buffActive)
                {
                    drawText(graphics, "+", 198, 204, 3);
                    drawValueText(String.valueOf(GameTables.rewardAmounts[player.sprite.getAnim()]), 218, 199, 17, 1);
                }
                // Names are looked up at weaponIndex + 1. Icon frames start at 30 for character 0
                // and 34 for character 1, offset by the sprite's anim.
                if(activePlayer == 0)
                    drawText(graphics, LevelData.swordNames[weaponIndex + 1], 30, 176, 20);
                else
                    drawText(graphics, LevelData.chainNames[weaponIndex + 1], 30, 176, 20);
                if(activePlayer == 0)
                    heroSprite.draw(graphics, 30 + player.sprite.getAnim(), 30, 176, 0, 0, 0);
                else
                    heroSprite.draw(graphics, 34 + player.sprite.getAnim(), 30, 176, 0, 0, 0);
                drawNumber(graphics, defense[activePlayer], 188, 217, 17, 1);
                if(ownedArmor != 0)
                {
                    int armorIndex;
                    // Scans from bit 4 down to find the highest owned armor. For example,
                    // ownedArmor 0b00101 stops at 2, giving reduction 5 and icon frame 39.
                    for(armorIndex = 4; armorIndex >= 0 && (1 << armorIndex & ownedArmor) == 0; armorIndex--);
                    int reduction = 0;
                    if(armorIndex == 0)
                    {
                        reduction = 1;
                        heroSprite.draw(graphics, 37, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 1)
                    {
                        reduction = 3;
                        heroSprite.draw(graphics, 38, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 2)
                    {
                        reduction = 5;
                        heroSprite.draw(graphics, 39, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 3)
                    {
                        reduction = 7;
                        heroSprite.draw(graphics, 40, 30, 228, 0, 0, 0);
                    } else
                    if(armorIndex == 4)
                    {
                        reduction = 10;
                        heroSprite.draw(graphics, 41, 30, 228, 0, 0, 0);
                    }
                    drawText(graphics, "+", 198, 222, 3);
                    drawValueText(String.valueOf(reduction), 218, 217, 17, 1);
                }
                drawNumber(graphics, kills[activePlayer], 188, 235, 17, 1);
                heroSprite.draw(graphics, 28, 45, 155, 0, 0, 0);
                heroSprite.draw(graphics, 27, 45, 210, 0, 0, 0);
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
                        sprites[7].setBounds(0, 0, -1, -1);
                        sprites[7].load();
                        sprites[20] = loadSprite(20);
                        sprites[20].setBounds(0, 0, -1, -1);
                        sprites[20].load();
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



}
