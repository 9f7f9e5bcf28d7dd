/*
 * Plays from a fresh profile through the level-select cheat into stage 33 and lets its ending
 * script run out into the main menu. With the cheat switched off again, it checks that Continue
 * loads the stage the save names. The dialog loop advances each line with LSK and keeps the last
 * one shown, which must end with the build's version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level select to the ending stage, its lines, the main menu, then Continue. */
public class GameEndTest
{
    @Test
    public void endingLeadsToMenuThenContinueLoads() throws Exception
    {
        Phone p = Phone.start();
        p.toMenu();
        // what New game does first: a fresh profile, saved with the tutorial's stage next
        p.call("newGame");
        p.levelSelectCheat();
        assertTrue("cheat on", (Boolean) p.get("cheatActive"));
        // Menu index 1 is Continue; with the cheat on it opens level select (state 50) instead of
        // loading a stage.
        NewGameTest.menuTo(p, 1);
        p.press(Phone.FIRE);
        assertTrue("Continue opens level select", p.await("state", 50, 3000));
        p.press(Phone.UP);
        p.press(Phone.UP);
        // Two UP presses wrap the cursor round to row 33.
        assertEquals("UP wraps to the last rows", 33, p.num("levelCursor"));
        p.press(42);
        assertTrue("* switches the labels", (Boolean) p.get("showStageKeys"));
        p.press(Phone.FIRE);
        assertTrue("the chosen stage loads", p.await("state", 9, 2000));
        assertEquals(33, p.num("stage"));
        NewGameTest.awaitTitle(p);
        p.press(Phone.FIRE);
        assertTrue("its story first", p.await("state", 52, 2000));
        p.down(Phone.FIRE);
        assertTrue(p.await("state", 8, 10000));
        p.up(Phone.FIRE);
        String last = null;
        long end = System.currentTimeMillis() + 15000;
        // Polls every 3 frames for up to 15 s. In dialog state 21 it records the current line
        // before LSK advances it, so last holds the final line once state 2 is reached.
        while (p.num("state") != 2 && System.currentTimeMillis() < end)
        {
            Phone.frames(3);
            if (p.num("state") == 21)
            {
                last = ((String[]) p.get("dialogLines"))[p.num("dialogIndex2")];
                p.press(Phone.LSK);
            }
        }
        assertEquals("the ending's script runs out into the main menu", 2, p.num("state"));
        assertTrue("the version line last: " + last, last.endsWith(System.getProperty("midlet.version", "1.0.0")));
        assertEquals("the save still points at a stage", 11, NewGameTest.record()[12]);
        // The same cheat input toggles it off, so the Continue below takes the saved-stage path.
        p.levelSelectCheat();
        assertFalse((Boolean) p.get("cheatActive"));
        NewGameTest.menuTo(p, 1);
        p.press(Phone.FIRE);
        assertTrue("Continue loads the saved stage", p.await("state", 9, 2000));
        assertEquals(11, p.num("stage"));
        assertTrue("and plays", p.await("state", 8, 15000));
    }
}
