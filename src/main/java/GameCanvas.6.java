/*
 * Runs the game's screens from static shared state: the victory screen, moving to the next stage,
 * the cutscene script player, the player fade, the staged resource loaders and the menu panel.
 * Each routine draws into the shared graphics context and moves on by calling setScreen with a
 * screen number. loadingTimer paces blinking and waiting, and loadProgress paces the two menu
 * loaders in steps of 10 per call. stage indexes the LevelData tables that decide which screen
 * comes next. Sprites are loaded lazily into static fields and dropped when the game moves from
 * menu to level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 主游戏画布类
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {

    // === 核心资源引用 ===
    public static Sprite[] sprites;         // 全局精灵图集数组
    private static Sprite backdrop;                // 背景图精灵
    private static Graphics graphics;               // 绘图用的Graphics上下文
    /**
     * Set to 2 only when advanceStage takes the -100 link branch.
     */
    private static int nextStep = 0;
    private static int savedState = 0;
    /**
     * Ticks once per frame. The expression loadingTimer % 10 < 5 splits every 10 ticks into 5
     * visible and 5 hidden ticks for blinking prompts.
     */
    public static int loadingTimer;                 // 帧计数器(用于闪烁、动画等)
    public static int cameraX;                      // 镜头横坐标
    public static int cameraY;                      // 镜头纵坐标
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static int focusX;
    public static int focusY;

    public static short[] keyStates = new short[4];
    public static int animSpeed = 2;
    public static Actor selectedActor;
    public static Actor targetActor;

    private static Sprite uiSprite;                // UI图集精灵
    private static Sprite heroSprite;
    private static Sprite tempImages;
    private static Sprite hudSprite;

    public static int elapsed=0;
    public static int[] bestScores = new int[2];
    public static int[] menuArrayA = new int[2];
    public static int[] costValues = new int[2];
    /**
     * Reset to 300 by script special code 995, together with mode = 1.
     */
    private static int cooldown2=300;
    public static int[] combo = new int[2];
    public static String menuTitle;
    public static int stage;                        // 当前关卡编号

    // === 游戏状态标志 ===
    private static boolean finished;                // 第11关结束后置位
    private static boolean musicEnabled;
    private static boolean hintsOn;
    public static boolean fading;                   // 淡出动画进行中
    /**
     * Both helpers index this array directly: clearCounters writes slots 0 to 4, so it must hold
     * at least five entries.
     */
    private static int[] counters;                  // 等待计数器
    private static boolean levelActive;
    /**
     * startFadeIn sets this to 16. Each fade frame adds 20 and clamps at 204, and the value is
     * shifted into the alpha byte of a black fill.
     */
    private static int fadeAlpha;       // 淡出遮罩的透明度
    private static int cooldown;
    private static int fadeStep;        // 淡出动画已播放的帧数
    private static int barOffset;
    /**
     * Set to -1 while the load bar shows and to 5 when the transition ends. It counts down on even
     * ticks, and the continue prompt is drawn only at 0.
     */
    private static int blinkCount;      // 提示文字开始闪烁前的倒计时
    private static int loadProgress;    // 加载进度百分比
    private static int[] builtinLayout;
    private static int[] bottomLayout;
    private static int[] loadLayout;
    private static int menuIndex;           // 当前选中项索引
    private static int leftIndex;           // 切换前选中项索引
    private static boolean scrollingDown;   // 选项切换滚动动画(向左)
    private static boolean scrollingUp;     // 选项切换滚动动画(向右)
    /**
     * During a slide it holds the x of the outgoing item: 28 is subtracted per frame when
     * scrolling down and added when scrolling up.
     */
    private static int scrollDelay;         // 滚动动画中选项的横坐标
    private static int panelX;
    private static int currentShade;
    private static int mode;

    public static Actor player;               // 玩家角色对象引用
    /**
     * The level loading bar shows while loadingTimer <= idEnd + 1, and the title appears after
     * idEnd + 10.
     */
    private static int idEnd;
    /**
     * Divisor for the level loading bar, so it must be non-zero whenever that bar is drawn.
     */
    private static int totalSteps;               // 最大资源加载步骤数(用于计算进度百分比)
    private static int mapWidth;               // 当前地图宽度(像素)
    private static int mapHeight2;              // 当前地图高度(像素)

    // === 剧情脚本系统 ===
    private static String[][] strings;
    private static byte[][][] scriptData;
    /**
     * Its length sets how many scripts runScripts scans. The counters and positions arrays are
     * indexed in parallel.
     */
    private static short[] scriptEntries;
    private static short[] scriptCounters;
    private static int[][] scriptPositions;
    private static boolean inDialog;
    /**
     * Flipped, not set, by script special code 997, so two 997 actions cancel out.
     */
    private static boolean clearPending;
    /**
     * Written by script special code 998 and only logged here.
     */
    private static int lastState;
    static boolean effectTriggered;
    private static boolean cheatActive;                // 开启选关标志
    /**
     * Reset to -1 when a script text action switches to screen 21.
     */
    public static int lastTextAction;
    public static int cameraDelay;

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
        if (loadingTimer < 10) {
            fillRectWithColor(graphics, 0x30000000, 0, 0, 240, 320);
        } else if (stage != 11) {
            drawTextColor(graphics, 0x00ff0000, "战役胜利", 120, 160, 3);
        }
        // Records the final stage's end and the stage-0 music switch as side effects of drawing.
        if (stage == 11) finished = true;
        if (stage == 0) musicEnabled = true;

        // Red for ticks 0 to 4 of each 10, then redrawn in the translucent wash colour for ticks 5
        // to 9, which makes the prompt blink.
        if (loadingTimer % 10 < 5) {
            drawTextColor(graphics, 0x00ff0000, "按任意键继续", 120, 290, 17);
        } else {
            drawTextColor(graphics, 0x30000000, "按任意键继续", 120, 290, 17);
        }

        // && binds tighter than ||, so stage 11 continues at once with no key. Other stages need
        // more than 10 ticks and a fresh key press.
        if (loadingTimer > 10 && anyJustPressed() || stage == 11) {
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
            // nextStep = 2 instead of loading a level.
            if (LevelData.stageLinks[stage][2] == -100) {
                hintsOn = true;
                saveGame();

                setScreen(6);
                nextStep = 2;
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
                                    obj = findPooledSprite(key);
                                    if (obj == null) {
                                        player.spawnChild(0, spawnIdx, 0, 200);
                                        obj = Actor.pendingSpawn;
                                        Actor.pendingSpawn = null;
                                        obj.spawnKey = key;
                                        obj.facingLeft = false;
                                        recyclePoolSprite(obj);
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
                                                // + 的优先级高于 <<, 整个和左移 16 位
                                                int flagBits = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)
                                                        + (data[ptr + 2] & 255) << 16 + ((data[ptr + 3] & 255) << 24);
                                                obj.flags |= flagBits >> 16;
                                                // Bit 0 of flags mirrors facing direction, so
                                                // facingLeft is refreshed after each flag change.
                                                obj.facingLeft = (obj.flags & 1) != 0;
                                            }
                                            ptr += 4;
                                            break;
                                        case 24:
                                        case 44:
                                            if (timeFrame <= frameIdx) {
                                                // + 的优先级高于 <<, 整个和左移 16 位
                                                int flagBits = (data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)
                                                        + (data[ptr + 2] & 255) << 16 + ((data[ptr + 3] & 255) << 24);
                                                obj.flags &= ~(flagBits >> 16);
                                                obj.facingLeft = (obj.flags & 1) != 0;
                                            }
                                            ptr += 4;
                                            break;
                                        case 31:
                                            // The two operands are read only on the exact
                                            // keyframe.
                                            if (timeFrame == frameIdx) {
                                                val1 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                                val2 = (short) ((data[ptr] & 255) + ((data[ptr + 1] & 255) << 8)); ptr += 2;
                                                boolean handled = false;
                                                // Codes 994–999 are handled here. Any other value
                                                // falls through to showText as a text reference.
                                                switch (val1) {
                                                    case 998:
                                                        handled = true;
                                                        lastState = val2;
                                                        System.out.println(new StringBuffer().append("change to trailer: ").append(lastState).toString());
                                                        break;
                                                    case 994:
                                                        handled = true;
                                                        break;
                                                    case 995:
                                                        handled = true;
                                                        effectTriggered=true;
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
                                                    int difficulty = 2;
                                                    if (stage == 33) difficulty = 9;
                                                    // Stage 33 passes 9 as the first argument instead of
                                                    // 2. A true result switches to screen 21.
                                                    if (showText(difficulty, 1, val1, val2)) {
                                                        setScreen(21);
                                                        lastTextAction = -1;
                                                    }
                                                }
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
                                    obj.isNearPlayer();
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
        Actor actor = null;
        actor.getBounds();
        paint2();
        if (actor.frame >= 0 &&actor.frame <= 4) {
            // Both centre arguments are the midpoint of the bounds in screen coordinates. Because
            // - binds tighter than >>, the width is halved before being added; for example, bounds
            // 10..50 give 30, minus cameraX.
            drawRotatingRing(graphics,actor.bounds[0] + (actor.bounds[2] -actor.bounds[0] >> 1) - cameraX,actor.bounds[1] + (actor.bounds[3] -actor.bounds[1] >> 1) - cameraY,actor.bounds[0] + (actor.bounds[2] -actor.bounds[0] >> 1) - cameraX,actor.bounds[1] + (actor.bounds[3] -actor.bounds[1] >> 1) - cameraY, 50,80,  loadingTimer * 5,true);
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
    public static void startFadeIn() {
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
            drawRotatingRing(graphics,player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY,player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY, 50,80,  loadingTimer * 5,true);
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
            uiSprite.decodeImages(0, 0, -1, -1);
            loadProgress += 10;
        } else if (loadProgress < 30) {
            uiSprite.buildFrames();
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
                // Guarded only by uiSprite, so heroSprite is loaded only when uiSprite is also
                // null.
                if (uiSprite == null) {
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
            heroSprite.decodeImages(0, 0, -1, -1);
            uiSprite.decodeImages(0, 0, -1, -1);
            loadProgress += 10;
        } else if (loadProgress < 30) {
            heroSprite.buildFrames();
            uiSprite.buildFrames();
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
                hudSprite.decodeImages(0, 0, -1,-1);
                hudSprite.buildFrames();
                closeResource();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        graphics.setClip(0, 0, 240, 320);
        // Three phases keyed to idEnd: the progress bar, a nine-tick transition, then the level
        // title with a blinking prompt.
        if (loadingTimer <= idEnd + 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int frame = loadingTimer;
            int total = totalSteps;
            int pct = frame;

            graphics.setClip(60, 240, 120, 22);
            graphics.setColor(0x484848);
            graphics.fillRect(60, 240, 120, 2);
            if (pct > 0) {
                graphics.setColor(0xff0000);
                // Scales by totalSteps instead of 100. For example, with total 40 at tick 10 the
                // bar is 30 pixels and the label reads 25%.
                graphics.fillRect(60, 240, pct * 120 / total, 2);
            }
            drawText(graphics, "" + pct * 100 / total + "%", 120, 240, 17);

            barOffset = 0;
            blinkCount = -1;
        } else if (loadingTimer <= idEnd + 10) {
            barOffset += 25;
            if (loadingTimer == idEnd + 10) blinkCount = 5;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0x0ff00000);
            graphics.setFont(Font.getFont(0, 0, 8));
            // Anchor 17 is HCENTER|TOP in MIDP, so the title is centred horizontally at x 120.
            graphics.drawSubstring(LevelData.levelTitles[stage], 0, LevelData.levelTitles[stage].length(), 120, 160, 17);

            // Counts down only on even ticks, so the prompt appears about ten ticks after the
            // title.
            if (blinkCount > 0 && loadingTimer % 2 == 0) blinkCount--;
            if (blinkCount == 0 && loadingTimer % 10 < 5) {
                drawTextColor(graphics, 0xff0000, "按任意键继续", 120, 290, 17);
            }
        }

        if (loadStep(loadingTimer)) {
            // Stages 10 and 11 start without waiting; others need the countdown finished and a
            // fresh key press.
            if (stage == 10 || (blinkCount == 0 && anyJustPressed()) || stage == 11) {
                tempImages = null;
                enterStage();
                currentShade = 0xa0;
                panelX = 0;
                menuTitle = null;

                // Column 0 of stageLinks sends the stage to screen 52 first. Otherwise the stage's
                // two emptySlots entries (index stage*4 and the next) are offered to showText, and
                // screen 8 is the fallback.
                if (LevelData.stageLinks[stage][0] != -1) {
                    setScreen(52);
                } else if (showText(1, 1,LevelData.emptySlots[stage << 2], LevelData.emptySlots[(stage << 2) + 1])) {
                    setScreen(21);
                } else {
                    setScreen(8);
                }
                // A stage with an entry other than -1 starts its opening script right after the
                // screen is chosen.
                if (LevelData.unknownIds[stage] != -1) startScript(LevelData.unknownIds[stage]);
            }
        }
        System.gc();
    }

    /**
     * 绘制菜单面板
     * @param layout 选项图块编号数组
     *   builtinLayout / bottomLayout → 带背景和左右滚动动画的选项面板
     *   loadLayout → 固定位置的选项画面
     */
    private static void drawMenuPanel(int[] layout) {
        if (uiSprite == null) {
            try {
                openResource("/1");
                uiSprite = loadSprite(0);
                uiSprite.decodeImages(0, 0, -1,-1);
                uiSprite.buildFrames();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int frameBase;
        // Layouts are told apart by array identity, not content. Only loadLayout uses frames 9 +
        // menuIndex.
        if (layout == loadLayout) {
            frameBase = 9;
        } else {
            frameBase = -100;
        }

        if (layout == builtinLayout || layout == bottomLayout) {
            // Without the backdrop the panel layouts draw nothing at all, not even the buttons.
            if(backdrop==null) return;
            backdrop.drawAnimationFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
            backdrop.drawAnimationFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
            backdrop.drawAnimationFrame(graphics, 2, 0, 120, 160, 0, 0, 0);

            uiSprite.drawFrame(graphics, 173, 5, 180, 0, 0, 0);
            uiSprite.drawFrameFlagged(graphics, 0xb, 0x35, 0x104,0,0,0, true);
            uiSprite.drawFrameFlagged(graphics, 10, 0xa8, 0x104, 0, 0,0, true);

            if (scrollingDown) {
                // The 75x75 clip hides the two items outside the selection window while they
                // slide.
                graphics.setClip(0x4e, 0xc8, 0x4b, 0x4b);
                // The old item is drawn at scrollDelay and the new one 80 pixels to its right.
                // Both move 28 left per frame until scrollDelay drops below 40.
                uiSprite.drawFrame(graphics, layout[leftIndex], scrollDelay, 180, 0, 0, 0);
                uiSprite.drawFrame(graphics, layout[menuIndex], (scrollDelay) + 0x50, 180, 0, 0, 0);

                scrollDelay -= 28;
                if (scrollDelay < 40) {
                    scrollingDown = false;
                }
                graphics.setClip(0, 0, 240, 320);
            } else if (scrollingUp) {
                graphics.setClip(0x4e, 0xc8, 0x4b, 0x4b);
                uiSprite.drawFrame(graphics, layout[leftIndex], scrollDelay, 180, 0, 0, 0);
                // The mirror case: the new item is drawn 80 pixels to the left, and both move
                // right until scrollDelay passes 200.
                uiSprite.drawFrame(graphics, layout[menuIndex], scrollDelay - 0x50, 180, 0, 0, 0);

                scrollDelay += 28;
                if (scrollDelay > 200) {
                    scrollingUp = false;
                }
                graphics.setClip(0, 0, 240, 320);
            } else {
                uiSprite.drawFrame(graphics, layout[menuIndex], 5, 180, 0, 0, 0);
                uiSprite.drawFrame(graphics, layout[menuIndex], 5, 180, 0, 0, 0);
            }

            if (cheatActive) {
                graphics.setColor(0xff7f00);
                // Anchor 24 is RIGHT|TOP, so the text ends at the right screen edge.
                graphics.drawString("开启选关", 240, 250, 24);
            }
        } else if (layout == loadLayout) {
            uiSprite.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
            // Frame index loadingTimer / 3 % 2 switches between 0 and 1 every three ticks.
            uiSprite.drawAnimationFrame(graphics, 2, loadingTimer / 3 % 2, 0, 0, 0, 0, 0);
            uiSprite.drawFrame(graphics, frameBase + menuIndex, 0, 0, 0, 0, 0);
        }
        // Drawn after every layout except when the backdrop check returns early.
        drawButtons(0x25, -1);
    }

}
