import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8, 36 and 37: level select to the ending stage, its victory, the credits, the main menu. */
public class GameEndTest
{
    @Test
    public void endingLeadsToCreditsThenMenu() throws Exception
    {
        Phone p = Phone.start();
        p.toMenu();
        for (int key : new int[] {49, 48, 48, 57})
        {
            p.press(key);
        }
        assertTrue("job 8: cheat on", (Boolean) p.get("cheatActive"));
        NewGameTest.menuTo(p, 1);
        p.press(Phone.FIRE);
        assertTrue("job 8: Continue opens level select", p.await("state", 50, 3000));
        p.press(Phone.UP);
        p.press(Phone.UP);
        assertEquals("job 8: UP wraps to the last rows", 33, p.num("animX"));
        p.press(42);
        assertTrue("job 8: * switches the labels", (Boolean) p.get("introDone"));
        p.press(Phone.FIRE);
        assertTrue("job 8: the chosen stage loads", p.await("state", 9, 2000));
        assertEquals(33, p.num("stage"));
        NewGameTest.awaitTitle(p);
        p.press(Phone.FIRE);
        assertTrue("its story first", p.await("state", 52, 2000));
        p.down(Phone.FIRE);
        assertTrue(p.await("state", 8, 10000));
        p.up(Phone.FIRE);
        long end = System.currentTimeMillis() + 15000;
        while (p.num("state") != 15 && System.currentTimeMillis() < end)
        {
            Phone.frames(3);
            if (p.num("state") == 21)
            {
                p.press(Phone.LSK);
            }
        }
        assertEquals("job 36: the ending script ends in victory", 15, p.num("state"));
        Phone.frames(11);
        p.press(Phone.FIRE);
        assertTrue("job 37: credits after the last stage", p.await("state", 6, 2000));
        assertEquals("auto-save holds the end marker", 99, NewGameTest.record()[12]);
        int y = p.num("scrollOffset2");
        Phone.frames(4);
        assertNotEquals("job 37: the credits draw and scroll", y, p.num("scrollOffset2"));
        p.press(Phone.RSK);
        assertTrue("job 37: RSK returns to the main menu", p.await("state", 2, 2000));
    }
}
