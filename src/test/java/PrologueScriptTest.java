import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 10: scripted scene timing, and the prologue's end (NewGameTest skips it); dialog text colours. */
public class PrologueScriptTest extends StagePlay
{
    /** Script timing: stage 10's keyframes act on their tick, the dialog holds the script, its end moves on. */
    @Test
    public void prologueScript() throws Exception
    {
        enter(10);
        assertTrue("dialog at tick 45", p.await("state", 21, 8000));
        short tick = ((short[]) p.get("scriptCounters"))[0];
        assertEquals(46, tick);
        assertEquals("camera reached its keyframe (tick 30)", 200, p.num("cameraX"));
        assertEquals("NPC walked to its keyframe (tick 40)", 200, (int) (Integer) Phone.get(actor(5), "x"));
        assertEquals("NPC state keyframe (tick 41)", 0, (int) (Integer) Phone.get(actor(5), "state"));
        Phone.frames(5);
        assertEquals("script waits for the dialog", tick, ((short[]) p.get("scriptCounters"))[0]);
        for (int i = 0; i < 6 && p.num("state") == 21; i++)
            p.press(Phone.LSK);
        assertEquals(8, p.num("state"));
        Phone.frames(2);
        assertEquals("999 message (tick 46)", "Prologue message: press 5 to skip.", p.get("messageText"));
        assertTrue("message drawn", p.num("lineCount") > 0);
        assertTrue("script runs on", ((short[]) p.get("scriptCounters"))[0] > tick);
        for (long end = System.currentTimeMillis() + 15000; p.num("stage") == 10 && System.currentTimeMillis() < end; Phone.frames(1))
            assertEquals("no victory screen on the prologue", 8, p.num("state"));
        assertEquals("the script runs out into the tutorial", 11, p.num("stage"));
        assertEquals("no message line left to draw", 0, p.num("lineCount"));
    }

    /** Dialog and message text: a ^colour^...^^ span shows in its colour at a row's start, from a page's second row on, and on a later page. */
    @Test
    public void colourSpans() throws Exception
    {
        p = Phone.start();
        // while hidden the game paints nothing, so the text can be drawn here
        p.call("hideNotify");
        Thread.sleep(200);
        Object screen = p.get("graphics");
        int row = 200 / (p.num("charWidth") >> 1);
        String red = "^00ff0000^", a = new String(new char[row]).replace('\0', 'a');
        try
        {
            assertTrue("span at a row's start", red("drawColoredText", red + "RED^^ white", 0));
            assertTrue("span from the second row on", red("drawTextPage", a + "aa" + red + a + "^^bb", 0));
            assertTrue("span on the second page", red("drawTextPage", a + a + "aa" + red + "RED^^bb", 2 * row));
        }
        finally
        {
            p.set("graphics", screen);
            p.set("fadeStep2", 0);
            p.call("showNotify");
        }
    }

    /** Draws text by the game's method on a black image, from offset start; true when red shows. */
    private static boolean red(String method, String text, int start) throws Exception
    {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        p.set("graphics", g);
        p.set("fadeStep2", start);
        p.call(method, g, 0xffffff, text, 0, 0, 20, 200, 2);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int c : rgb)
            if ((c >> 16 & 255) > 128 && (c >> 8 & 255) < 64 && (c & 255) < 64)
                return true;
        return false;
    }
}
