/*
 * Checks the game's archive reader against entries parsed here from the same data files. It reads
 * an entry of /1, then an empty one, the entry after it and an earlier one again, then switches to
 * /2 and reopens it after a close. Each read must match the parsed copy byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The archive reader on the real data files: index, empty entries, reading backwards, reopening. */
public class ArchiveTest
{
    /** The entries of a data file, parsed here from its layout (empty entries are null). */
    static byte[][] entries(String path) throws Exception
    {
        DataInputStream in = new DataInputStream(ArchiveTest.class.getResourceAsStream(path));
        byte[] file = new byte[in.available()];
        in.readFully(file);
        // The layout is a 2-byte entry count, a 2-byte chunk count and 2 bytes per chunk, then
        // 4-byte offsets; with one chunk the offsets start at byte 6, and entry i's is at 6 + 4i.
        int n = le(file, 0, 2), chunks = le(file, 2, 2), head = 4 + 2 * chunks;
        byte[][] out = new byte[n][];
        for (int i = 0; i < n; i++)
        {
            int from = le(file, head + 4 * i, 4), to = le(file, head + 4 * i + 4, 4);
            // Entry i runs from its own offset to the next one and skips the byte at its own
            // offset; equal offsets mark an empty entry, kept as null.
            out[i] = from == to ? null : java.util.Arrays.copyOfRange(file, from + 1, to);
        }
        return out;
    }

    static int le(byte[] b, int at, int size)
    {
        int v = 0;
        for (int k = size - 1; k >= 0; k--)
        {
            // Bytes are folded little-endian from the highest down, and & 255 drops the sign Java
            // bytes carry, so {0x34, 0x12} gives 0x12, then 0x1234.
            v = v << 8 | b[at + k] & 255;
        }
        return v;
    }

    @Test
    public void readsEntriesEmptyEntriesAndGoesBack() throws Exception
    {
        Phone p = Phone.start();
        assertTrue("start-up loading done", p.await("state", 23, 15000));
        byte[][] ui = entries("/1");
        p.call("openResource", "/1");
        assertEquals(ui.length, p.num("indexCount"));
        assertEquals(1, p.num("chunkCount"));
        assertArrayEquals(ui[0], (byte[]) p.call("readResource", 0));
        assertNull("empty entry", p.call("readResource", 1));
        assertArrayEquals("entry after an empty one", ui[2], (byte[]) p.call("readResource", 2));
        assertArrayEquals("back to an earlier entry", ui[0], (byte[]) p.call("readResource", 0));
        byte[][] sprites = entries("/2");
        p.call("openResource", "/2");
        assertArrayEquals("last entry of another file", sprites[44], (byte[]) p.call("readResource", 44));
        assertArrayEquals(sprites[3], (byte[]) p.call("readResource", 3));
        p.call("closeResource");
        p.call("openResource", "/2");
        assertArrayEquals("same file reopened after close", sprites[10], (byte[]) p.call("readResource", 10));
        p.call("closeResource");
    }
}
