/*
 * Lays out and draws on-screen text, screen transitions, a rotating ring figure and a small
 * state-driven bonus screen on a fixed 240x320 area, all through shared static fields. Strings
 * with ^colour^ markers go through drawColoredText or drawTextPage, which strip the markers with
 * parseColor, wrap by measured width and switch colours mid-row. A transition is armed by
 * startTransition and then advanced one step per call to updateTransition. A message is split into
 * lines by setMessage before drawMessageLines reveals it. The static graphics field must hold the
 * current Graphics before any drawing method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {

    /* ----------------------------------------------------------------- *
     *  Globals
     * ----------------------------------------------------------------- */

    private static Graphics graphics;
    public  static int     frameCounter;


    /**
     * Drawn at (120, 0) at the start of every updateGameState call.
     */
    private static Sprite   uiSprite;

    public static int[] healthMax = new int[2];
    public static int[] costValues = new int[2];
    public static int[] combo = new int[2];
    public static int[] levelPicks = new int[2];

    /**
     * Counter that updateGameState raises in state 1, compares with LevelData.classIds[0] and
     * saves through saveGame.
     */
    private static int bonusA;
    public static int bonusValue;
    public static int bonusTimer;
    /**
     * Text table; only row 0 is read here, at fixed indices such as 237 to 254.
     */
    private static String[][] strings;


    private static boolean inDialog;

    /**
     * Advance in pixels of a full-width character; characters up to '~' count as half of it in
     * every width calculation below.
     */
    private static int charWidth;
    private static int fontHeight;
    /**
     * Character offset where the next two-row page of drawTextPage begins.
     */
    private static int fadeStep2;//对话換页
    public static boolean screenTransition;
    /**
     * 0 selects horizontal line wipes, 1 vertical column wipes, 2 a full-screen fill; any other
     * value draws nothing but leaves screenTransition set.
     */
    private static int transitionType;
    /**
     * Step counter; it counts up to the turning point and then back below zero to end the
     * transition.
     */
    private static int transitionValue;
    public static boolean transitionReverse;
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

    public static int gameState;

    private static String messageText;//普通对话text
    
    private static int lineCount;// 对话总行数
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
     * 将16进制颜色的字符转成 int 颜色
     */
    private static int parseColor(String str) {
        // Any length other than 8 gives the default red 0xFF0000.
        if (str.length() != 8) {
            return 0xFF0000;
        }
        int a = 0;
        // The first two characters are skipped; the remaining six are read as hex digits, most
        // significant first.
        for (int i = 2; i < 8; i++) {
            int ch;
            switch (str.charAt(i)) {
            case 'A':
            case 'a':
                ch = 10;
                break;
            case 'B':
            case 'b':
                ch = 11;
                break;
            case 'C':
            case 'c':
                ch = 12;
                break;
            case 'D':
            case 'd':
                ch = 13;
                break;
            case 'E':
            case 'e':
                ch = 14;
                break;
            case 'F':
            case 'f':
                ch = 15;
                break;
            default:
                // Digits 0 to 9 come from subtracting '0'.
                ch = str.charAt(i) - '0';
                break;
            }
            // Shifts by 4 bits for each later digit, so the digit at i=2 moves up 20 bits; for
            // example "1A0000" yields 0x100000 + 0xA0000 = 0x1A0000.
            for (int k = 0; k < 7 - i; k++) {
                ch = ch << 4;
            }
            a += ch;
        }
        return a;

    }

    /**
     * Draws str over at most height rows, each up to width pixels wide, with row i placed at y + i
     * * fontHeight and anchor z. One marked span is drawn in its own colour. A string with a caret
     * must carry two marker pairs (four carets): for "Hi ^00FF0000^red^^ ok" the colour comes from
     * "00FF0000", the text becomes "Hi red ok", and the span [3, 6) ("red") is drawn in that
     * colour. The colour switches go through the static graphics field while the text goes through
     * g, so the two are expected to be the same object.
     */
    private static void drawColoredText(Graphics g, int a, String str,
            int x, int y, int z, int width, int height) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xffffff);
        int strLen = str.length();
        int j = 0;
        // Starting row length in characters, used until a row's measured width overflows.
        int colorCount = width / charWidth;
        int temp2 = colorCount;
        int num = 0;
        //第一次出现^的位置
        int firstPos = str.indexOf('^');

        //第二次出现^的位置
        int secondPos = -1;
        int color = 0xFF0000;
        if (firstPos != -1) {

            // After the first marker pair is removed, firstPos points at the first coloured
            // character.
            int temp = str.indexOf('^', firstPos + 1);
            color = parseColor(str.substring(firstPos + 1, temp));
            str = new StringBuffer().append(str.substring(0, firstPos)).append(
                    str.substring(temp + 1, str.length())).toString();

            //获取第二次出现^的位置
            secondPos = str.indexOf('^', 0);
            // The second pair of carets, and anything between them, is cut out, so secondPos ends
            // up at the first character after the coloured span.
            num = str.indexOf('^', secondPos + 1);
            //最终字符串
            str = new StringBuffer().append(str.substring(0, secondPos)).append(
                    str.substring(num + 1, str.length())).toString();
            strLen = str.length();
        }

        for (int i = 0; i < height; i++) {
            int tempSize = 0;

            // Adds character widths from j until the sum passes width; the count before the
            // overflowing character becomes the row length. If the rest fits, the previous row
            // length stays in temp2.
            for (int k = j; k < strLen; k++) {
                tempSize += str.charAt(k) >= 0 && str.charAt(k) <= '\u007e' ? charWidth >> 1 : charWidth;
                if (tempSize > width) {
                    temp2 = colorCount = k - j;
                    break;
                }
            }

            if (j >= strLen) {
                break;
            }
            // The last row is cut to the characters that remain.
            if (j + temp2 >= strLen) {
                colorCount = strLen - j;
            }

            // The coloured span starts inside this row: the part before it is drawn white, the
            // span is drawn in colour, and the tail is drawn white again if the span also ends in
            // this row.
            if (j < firstPos && firstPos < j + colorCount) {
                g.drawSubstring(str, j, firstPos - j, x, y + i * fontHeight, z);
                //当前颜色
                graphics.setColor(color);

                // Each later piece is offset by measureTextWidth of the text before it in the row,
                // so the pieces join up.
                if (j < secondPos && secondPos < j + colorCount) {
                    g.drawSubstring(str, firstPos, secondPos - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, z);
                    //默认颜色
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, colorCount - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)),
                            y + i * fontHeight, z);
                } else {
                    g.drawSubstring(str, firstPos, j + colorCount - firstPos,
                            x + measureTextWidth(str.substring(j, firstPos)),
                            y + i * fontHeight, z);
                }

            } else {
                // The span began on an earlier row and ends here. The colour is still set from
                // that row, so only the tail after secondPos is switched back to white.
                if (j < secondPos && secondPos < j + colorCount) {
                    g.drawSubstring(str, j, secondPos - j, x, y + i * fontHeight, z);
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, colorCount - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)), y + i * fontHeight, z);

                } else {
                    g.drawSubstring(str, j, colorCount, x, y + i * fontHeight, z);
                }
            }
            // j moves to the first character of the next row.
            j += colorCount;
        }

    }

    /**
     * Estimates height as rows of 200 / charWidth characters times fontHeight. For example, with
     * charWidth 12 a row holds 16 characters, so 40 characters give 2 full rows plus 1 partial
     * row, which is 3 * fontHeight. The width argument does not enter the sum.
     */
    private static int measureTextHeight(String str, int width) {
        int colorCount = 200 / charWidth;
        int temp2 = str.length() / colorCount;
        return (temp2 + (str.length() % colorCount == 0 ? 0 : 1)) * fontHeight;
    }

    /**
     * Draws one dialog page of up to two 200-pixel rows, starting at fadeStep2, with the same
     * marker stripping and width measuring as drawColoredText. It returns the offset where the
     * next page starts, or -1 once the text is used up, so a caller can store the result in
     * fadeStep2 to turn pages.
     */
    private static int drawTextPage(Graphics g, int a, String str, int x, int y, int z, int c, int d) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(0, 0, 8));
        int strLen = str.length();
        int j = fadeStep2;
        int colorCount = 200 / charWidth;
        int temp2 = colorCount;
        int num = 0;
        //第一次出现^的位置
        int firstPos = str.indexOf('^');

        //第二次出现^的位置
        int secondPos = -1;
        int color = 0xFF0000;
        if (firstPos != -1) {

            int temp = str.indexOf('^', firstPos + 1);
            color = parseColor(str.substring(firstPos + 1, temp));
            str = new StringBuffer().append(str.substring(0, firstPos)).append(
                    str.substring(temp + 1, str.length())).toString();

            //获取第二次出现^的位置
            secondPos = str.indexOf('^', 0);
            num = str.indexOf('^', secondPos + 1);
            //最终字符串
            str = new StringBuffer().append(str.substring(0, secondPos)).append(
                    str.substring(num + 1, str.length())).toString();
            strLen = str.length();
        }
        // Only two rows are drawn per page.
        for (int i = 0; i < 2; i++) {
            int tempSize = 0;

            for (int k = j; k < strLen; k++) {
                tempSize += str.charAt(k) >= 0 && str.charAt(k) <= '\u007e' ? charWidth >> 1 : charWidth;
                if (tempSize > 200) {
                    temp2 = colorCount = k - j;
                    break;
                }
            }

            if (j >= strLen) {
                break;
            }
            if (j + temp2 >= strLen) {
                colorCount = strLen - j;
            }

            if (j < firstPos && firstPos < j + colorCount) {
                // The first row of a page and the second row handle the coloured span with
                // separate draw calls.
                switch (i) {
                    case 0:
                        //当前颜色之前
                        g.drawSubstring(str, j, firstPos, x, y + i * fontHeight, z);
                        //当前颜色
                        graphics.setColor(color);

                        if (secondPos < colorCount) {
                            g.drawSubstring(str, firstPos, secondPos - firstPos,
                                    x + measureTextWidth(str.substring(j, firstPos)),
                                    y + i * fontHeight, z);

                            //颜色之后
                            graphics.setColor(0xffffff);
                            g.drawSubstring(str, secondPos, colorCount - secondPos,
                                    x + measureTextWidth(str.substring(j, secondPos)),
                                    y + i * fontHeight, z);
                        } else {
                            g.drawSubstring(str, firstPos, colorCount - firstPos,
                                    x + measureTextWidth(str.substring(j, firstPos)),
                                    y + i * fontHeight, z);

                        }
                        break;
                    case 1:
                        //当前颜色之前
                        g.drawSubstring(str, j, firstPos - j, x, y + i * fontHeight, z);
                        //当前颜色
                        graphics.setColor(color);
                        g.drawSubstring(str, firstPos, secondPos - firstPos,
                                x + measureTextWidth(str.substring(j, firstPos)), y + i * fontHeight, z);

                        //颜色之后
                        graphics.setColor(0xffffff);
                        g.drawSubstring(str, secondPos, colorCount - (secondPos - j),
                                x + measureTextWidth(str.substring(j, secondPos)),
                                y + i * fontHeight, z);
                        break;


                }
            } else {
                // The coloured span carries over from before this row, so its colour is set again
                // before drawing up to secondPos.
                if (j < secondPos && secondPos < j + colorCount) {
                    //当前颜色
                    graphics.setColor(color);
                    g.drawSubstring(str, j, secondPos - j, x, y + i * fontHeight, z);

                    //颜色之后
                    graphics.setColor(0xffffff);
                    g.drawSubstring(str, secondPos, colorCount - (secondPos - j),
                            x + measureTextWidth(str.substring(j, secondPos)), y + i * fontHeight, z);
                } else {
                    g.drawSubstring(str, j, colorCount, x, y + i * fontHeight, z);
                }

            }
            j += colorCount;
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
     * once per frame until screenTransition turns false again.
     */
    public static void startTransition(int nType) {

        screenTransition = true;
        transitionType = nType;
        transitionValue = 0;
        transitionReverse = false;
    }

    /**
     * Each call draws one frame of the current transition in black or white and moves the step
     * counter. Growth stops once the counter passes its limit, then the counter runs back down.
     * The transition ends after the frame drawn at step 0.
     */
    private static void updateTransition() {
        if (!screenTransition) {
            return;
        }
        graphics.setColor(0x000000);
        if (transitionType == 0) {
            if (transitionReverse) {
                // Even rows grow from the left and odd rows from the right, 30 px per step, so at
                // step 10 or more both cover the 240 px width.
                for (int i = 0; i < 320; i++) {
                    if (i % 2 == 0) {
                        graphics.drawLine(0, i, transitionValue * 30, i);
                    } else {
                        graphics.drawLine(240 - transitionValue * 30, i, 240, i);
                    }
                }
                if (--transitionValue < 0) {
                    transitionReverse = false;
                    screenTransition = false;
                }

            } else {
                for (int i = 0; i < 320; i++) {
                    if (i % 2 == 0) {
                        graphics.drawLine(0, i, transitionValue * 30, i);
                    } else {
                        graphics.drawLine(240 - transitionValue * 30, i, 240, i);
                    }
                }
                // Frames drawn at steps 0 to 10 grow the wipe; at step 11 it turns, and the
                // reverse phase draws steps 11 down to 0 before ending.
                if (++transitionValue > 10) {
                    transitionReverse = true;
                }
            }
        } else if (transitionType == 1) {
            if (transitionReverse) {
                // Even columns grow down from the top and odd columns up from the bottom, 40 px
                // per step, reaching 320 px by step 8.
                for (int j = 0; j < 240; j++) {
                    if (j % 2 == 0) {
                        graphics.drawLine(j, 0, j, transitionValue * 40);
                    } else {
                        graphics.drawLine(j, 320 - transitionValue * 40, j, 320);
                    }
                }
                if (--transitionValue < 0) {
                    transitionReverse = false;
                    screenTransition = false;

                }

            } else {
                for (int j = 0; j < 240; j++) {
                    if (j % 2 == 0) {
                        graphics.drawLine(j, 0, j, transitionValue * 40);
                    } else {
                        graphics.drawLine(j, 320 - transitionValue * 40, j, 320);
                    }
                }
                if (++transitionValue > 10) {
                    transitionReverse = true;
                }
            }
        } else if (transitionType == 2) {
            if (transitionReverse) {
                // The step is packed into the top byte of the colour word above white.
                fillRectWithColor(graphics, 0xffffff | transitionValue << 24, 0, 0, 240, 320);
                if ((transitionValue -= 30) < 0) {
                    transitionReverse = false;
                    screenTransition = false;
                }

            } else {
                fillRectWithColor(graphics, 0xffffff | transitionValue << 24, 0, 0, 240, 320);
                // The counter goes 0, 30 ... 270 before turning, then falls by 30 until it drops
                // below 0.
                if ((transitionValue += 30) > 255) {
                    transitionReverse = true;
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
		// Base corners sit R * lookupAngle(30) >> 8 pixels either side of the centre.
		p2XO=cx-(R*lookupAngle(90-K)>>8);
		p2YO=cy+40;
		p3XO=cx+(R*lookupAngle(90-K)>>8);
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
		p2XO=cx-(R*lookupAngle(90-K)>>8);
		p2YO=cy-40;
		p3XO=cx+(R*lookupAngle(90-K)>>8);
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
     * Turns (originalX, originalY) about the centre, treating lookupAngle results as values scaled
     * by 256. The offsets are shifted up 8 bits, multiplied, shifted down 8 and divided by 256,
     * which nets one division by 256. For example, if lookupAngle(rotationAngle) is 256 and
     * lookupAngle(90 - rotationAngle) is 0, then dx * 256 * 256 >> 8 / 256 equals dx, and the
     * point comes back unchanged.
     */
    private static void rotatePoint(int centerX, int centerY, int originalX, int originalY, int rotationAngle, int[] resultPoint) {
        int dx = originalX - centerX << 8;
        int dy = originalY - centerY << 8;
        resultPoint[0] = (dx * lookupAngle(rotationAngle) - dy * lookupAngle(90 - rotationAngle) >> 8) / 256;
        resultPoint[1] = (dx * lookupAngle(90 - rotationAngle) + dy * lookupAngle(rotationAngle) >> 8) / 256;
        resultPoint[0] = resultPoint[0] + centerX;
        resultPoint[1] = resultPoint[1] + centerY;

    }

    /**
     * Runs one frame of the bonus screen for the current gameState: it draws the header sprite and
     * scrolls the long text in states 1 and 3, then handles input and the bottom prompt for each
     * state.
     */
    private static void updateGameState() {
        uiSprite.draw(graphics, 120, 0, 0, 0, 0, 0);
        Object placeholder = null;

        String text = null;
        if (gameState == 1 && waitTimer <= 0) {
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
        } else if (gameState == 3) {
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




        switch (gameState) {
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
                            gameState = 3;
                        } else {
                            setScreen(60);
                        }
                    }

                    drawButtons(-1, 38);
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
                    drawButtons(37, 38);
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
                drawButtons(37, 38);
                break;
        }

    }

    /**
     * Leaves the dialog and drops the message text.
     */
    private static void clearMessage() {

        inDialog = false;
        messageText = null;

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
