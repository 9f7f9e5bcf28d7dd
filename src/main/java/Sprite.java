/*
 * The game's own sprite: modules (pieces of one sheet image), frames made of module placements,
 * and animations made of frame records with a delay and an offset. One archive entry holds one
 * sprite, laid out big-endian as:
 *
 *   int  flags              bit 0x40000: 7-byte animation records with 16-bit offsets
 *   u16  modules,           then per module: u8 width, u8 height, u16 x and u16 y on the sheet
 *   u16  placements,        then 4 bytes each: u8 module, s8 x, s8 y, u8 flip (1 mirror, 2 vertical)
 *   u16  frames,            then per frame: u16 first placement, u8 placement count,
 *                           s8 body left, top, right, bottom, s8 attack left, top, right, bottom
 *   u16  animations,        then per animation: u16 first record, u8 frame count
 *   u16  records,           then 5 bytes each: u8 frame, u8 delay, s8 x, s8 y, u8 flip,
 *                           or 7 bytes: u8 frame, u8 delay, s16 x, s16 y (little-endian), u8 flip
 *   int  sheet length,      then that many bytes of a PNG sheet; 0 gives blank transparent modules
 *
 * An attack rectangle with zero width means the frame has none. Images are built per row of
 * images[][] and, for a selected palette, recoloured from it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
    /**
     * Bit 0x40000 selects 7-byte animation records.
     */
    int flags;
    /**
     * Per animation: the index of its first record in frameData, and its number of frames.
     */
    int[] stateOffsets, frameCounts;
    byte[] frameData;
    /**
     * Per frame: the index of its first 4-byte placement in frameModules.
     */
    int[] frameOffsets;
    byte[] frameModules;
    byte[] moduleWidths;
    /**
     * Module images by row and module; a row is built by createImages and drawn while selectedRow
     * selects it.
     */
    Image[][] images;
    int selectedRow;
    private byte[] moduleHeights;
    private short[] sheetX, sheetY;
    private int[] frameModuleCounts;
    private byte[] frameRects;
    private Image sheet;
    private byte[][] palettes = new byte[3][];
    private Image[][] paletteImages = new Image[3][];
    private int palette = -1;
    private int[] animFrame, animTime;

    /**
     * Reads the sprite from data at offset, laid out as the file comment says.
     */
    void load(byte[] data, int offset)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            flags = in.readInt();
            int count = in.readUnsignedShort();
            moduleWidths = new byte[count];
            moduleHeights = new byte[count];
            sheetX = new short[count];
            sheetY = new short[count];
            for (int i = 0; i < count; i++)
            {
                moduleWidths[i] = in.readByte();
                moduleHeights[i] = in.readByte();
                sheetX[i] = in.readShort();
                sheetY[i] = in.readShort();
            }
            frameModules = new byte[in.readUnsignedShort() * 4];
            in.readFully(frameModules);
            count = in.readUnsignedShort();
            frameOffsets = new int[count];
            frameModuleCounts = new int[count];
            frameRects = new byte[count * 8];
            for (int i = 0; i < count; i++)
            {
                frameOffsets[i] = in.readUnsignedShort();
                frameModuleCounts[i] = in.readUnsignedByte();
                in.readFully(frameRects, i * 8, 8);
            }
            count = in.readUnsignedShort();
            stateOffsets = new int[count];
            frameCounts = new int[count];
            animFrame = new int[count];
            animTime = new int[count];
            for (int i = 0; i < count; i++)
            {
                stateOffsets[i] = in.readUnsignedShort();
                frameCounts[i] = in.readUnsignedByte();
            }
            frameData = new byte[in.readUnsignedShort() * recordSize()];
            in.readFully(frameData);
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            if (png.length > 0)
            {
                sheet = Image.createImage(png, 0, png.length);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        images = new Image[1][];
    }

    /**
     * Builds the images of modules first to last (-1: to the end) in row; the last argument is
     * unused.
     */
    void createImages(int row, int first, int last, int unused)
    {
        buildRow(row, first, last, null);
    }

    /**
     * Like createImages, but each pixel's opacity is the blue channel of the same module of
     * alphaSource, a grey mask.
     */
    void createMaskedImages(int row, int first, int last, Sprite alphaSource)
    {
        buildRow(row, first, last, alphaSource);
    }

    /**
     * Builds the modules still missing in the row that drawing uses and drops the sheet; palettes
     * keep working, since they recolour the built images.
     */
    void finishLoading()
    {
        buildRow(selectedRow, 0, -1, null);
        sheet = null;
    }

    /**
     * Selects the row of images that drawing uses.
     */
    void selectRow(int row)
    {
        selectedRow = row;
    }

    /**
     * Installs palette slot 0 to 2: data holds red, green and blue scales out of 255.
     */
    void setPalette(int slot, byte[] data)
    {
        palettes[slot] = data;
        paletteImages[slot] = null;
    }

    /**
     * Selects palette 0 to 2 for drawing, or -1 for the sprite's own colours.
     */
    void setPalette(int selected)
    {
        palette = selected;
    }

    int getPalette()
    {
        return palette;
    }

    int getFrameCount(int anim)
    {
        return frameCounts[anim];
    }

    /**
     * Ticks that the frame stays on; 0 holds it.
     */
    int getFrameDelay(int anim, int frame)
    {
        return frameData[(stateOffsets[anim] + frame) * recordSize() + 1] & 0xff;
    }

    /**
     * Draws frame of animation anim at (x, y) less (offX, offY), moved by the record's offset;
     * flag bit 1 mirrors it.
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY)
    {
        int record = (stateOffsets[anim] + frame) * recordSize();
        drawImage(g, frameData[record] & 0xff, x + recordX(record, flags), y + recordY(record),
                flags ^ (frameData[record + recordSize() - 1] & 3), offX, offY);
    }

    /**
     * Draws animation anim at its own current frame and advances it one tick. With loop false it
     * stops on the last frame and returns true from then on; with loop it starts again.
     */
    boolean drawAnim(Graphics g, int anim, int x, int y, int flags, int offX, int offY, boolean loop)
    {
        drawFrame(g, anim, animFrame[anim], x, y, flags, offX, offY);
        int delay = getFrameDelay(anim, animFrame[anim]);
        boolean last = animFrame[anim] == frameCounts[anim] - 1;
        if (delay == 0 || ++animTime[anim] < delay)
        {
            return false;
        }
        if (!last)
        {
            animTime[anim] = 0;
            animFrame[anim]++;
            return false;
        }
        if (loop)
        {
            animTime[anim] = 0;
            animFrame[anim] = 0;
        }
        else
        {
            animTime[anim] = delay;
        }
        return true;
    }

    /**
     * Draws composed frame at (x, y) less (offX, offY); flag bit 1 mirrors it and bit 2 turns it
     * upside down.
     */
    void drawImage(Graphics g, int frame, int x, int y, int flags, int offX, int offY)
    {
        for (int i = 0; i < frameModuleCounts[frame]; i++)
        {
            int p = (frameOffsets[frame] + i) << 2;
            int module = frameModules[p] & 0xff;
            int mx = frameModules[p + 1];
            int my = frameModules[p + 2];
            if ((flags & 1) != 0)
            {
                mx = -mx - (moduleWidths[module] & 0xff);
            }
            if ((flags & 2) != 0)
            {
                my = -my - (moduleHeights[module] & 0xff);
            }
            drawModule(g, module, x + mx - offX, y + my - offY, flags ^ frameModules[p + 3]);
        }
    }

    /**
     * Draws module index with its top left at (x, y); flag bit 1 mirrors it and bit 2 turns it
     * upside down.
     */
    void drawModule(Graphics g, int index, int x, int y, int flags)
    {
        // MIDP transforms: 2 mirrors, 1 flips vertically, 3 does both.
        int transform = ((flags & 1) != 0 ? 2 : 0) ^ ((flags & 2) != 0 ? 1 : 0);
        Image image = moduleImage(index);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes left, top, right and bottom of a part of frame of animation anim, relative to the
     * sprite's origin less (offX, offY): part 0 the body, 1 the attack box, -1 the extent of the
     * frame's modules; flags mirrors it as the facing does (a record's own flips aside).
     */
    void getRect(short[] out, int anim, int frame, int part, int flags, int offX, int offY)
    {
        int record = (stateOffsets[anim] + frame) * recordSize();
        getRect(out, frameData[record] & 0xff, part, flags, offX - recordX(record, flags), offY - recordY(record));
    }

    /**
     * The same for a composed frame.
     */
    void getRect(short[] out, int frame, int part, int flags, int offX, int offY)
    {
        int left = 0, top = 0, right = 0, bottom = 0;
        if (part >= 0)
        {
            int r = frame * 8 + part * 4;
            left = frameRects[r];
            top = frameRects[r + 1];
            right = frameRects[r + 2];
            bottom = frameRects[r + 3];
        }
        else
        {
            for (int i = 0; i < frameModuleCounts[frame]; i++)
            {
                int p = (frameOffsets[frame] + i) << 2;
                int module = frameModules[p] & 0xff;
                int mx = frameModules[p + 1];
                int my = frameModules[p + 2];
                if (i == 0 || mx < left) left = mx;
                if (i == 0 || my < top) top = my;
                if (i == 0 || mx + (moduleWidths[module] & 0xff) > right) right = mx + (moduleWidths[module] & 0xff);
                if (i == 0 || my + (moduleHeights[module] & 0xff) > bottom) bottom = my + (moduleHeights[module] & 0xff);
            }
        }
        if ((flags & 1) != 0)
        {
            int mirrored = -right;
            right = -left;
            left = mirrored;
        }
        out[0] = (short) (left - offX);
        out[1] = (short) (top - offY);
        out[2] = (short) (right - offX);
        out[3] = (short) (bottom - offY);
    }

    /**
     * Writes the rectangle of module index as drawn by drawModule.
     */
    void getModuleRect(short[] out, int index)
    {
        out[0] = 0;
        out[1] = 0;
        out[2] = (short) (moduleWidths[index] & 0xff);
        out[3] = (short) (moduleHeights[index] & 0xff);
    }

    private int recordSize()
    {
        return (flags & 0x40000) != 0 ? 7 : 5;
    }

    private int recordX(int record, int flags)
    {
        int dx = (this.flags & 0x40000) != 0
                ? (frameData[record + 2] & 0xff) + (frameData[record + 3] << 8) : frameData[record + 2];
        return (flags & 1) != 0 ? -dx : dx;
    }

    private int recordY(int record)
    {
        return (flags & 0x40000) != 0
                ? (frameData[record + 4] & 0xff) + (frameData[record + 5] << 8) : frameData[record + 3];
    }

    private void buildRow(int row, int first, int last, Sprite alphaSource)
    {
        if (row >= images.length)
        {
            Image[][] grown = new Image[row + 1][];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        if (images[row] == null)
        {
            images[row] = new Image[moduleWidths.length];
        }
        if (last == -1)
        {
            last = moduleWidths.length - 1;
        }
        for (int m = first; m <= last; m++)
        {
            if (images[row][m] != null && alphaSource == null)
            {
                continue;
            }
            int w = moduleWidths[m] & 0xff, h = moduleHeights[m] & 0xff;
            int[] pixels = new int[w * h];
            if (sheet != null)
            {
                sheet.getRGB(pixels, 0, w, sheetX[m], sheetY[m], w, h);
            }
            if (alphaSource != null)
            {
                int[] mask = new int[w * h];
                alphaSource.moduleImage(m).getRGB(mask, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++)
                {
                    pixels[i] = (pixels[i] & 0xffffff) | (mask[i] << 24);
                }
            }
            images[row][m] = Image.createRGBImage(pixels, w, h, true);
        }
    }

    /**
     * The image drawing uses for a module: the selected row, built when first needed, recoloured
     * by the selected palette.
     */
    private Image moduleImage(int module)
    {
        if (selectedRow >= images.length || images[selectedRow] == null || images[selectedRow][module] == null)
        {
            buildRow(selectedRow, module, module, null);
        }
        Image image = images[selectedRow][module];
        if (palette < 0 || palettes[palette] == null)
        {
            return image;
        }
        if (paletteImages[palette] == null)
        {
            paletteImages[palette] = new Image[moduleWidths.length];
        }
        if (paletteImages[palette][module] == null)
        {
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            byte[] scale = palettes[palette];
            for (int i = 0; i < pixels.length; i++)
            {
                int p = pixels[i];
                pixels[i] = (p & 0xff000000) | (((p >> 16 & 0xff) * (scale[0] & 0xff) / 255) << 16)
                        | (((p >> 8 & 0xff) * (scale[1] & 0xff) / 255) << 8) | ((p & 0xff) * (scale[2] & 0xff) / 255);
            }
            paletteImages[palette][module] = Image.createRGBImage(pixels, w, h, true);
        }
        return paletteImages[palette][module];
    }
}
