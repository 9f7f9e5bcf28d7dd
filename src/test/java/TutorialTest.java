import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial (stage 11) advances lesson by lesson with the actions, then stage 0 follows. */
public class TutorialTest
{
    private Phone p;

    /** Closes the lesson line the phase opened, as the user does with FIRE. */
    private void lesson(int phase) throws Exception
    {
        assertTrue("phase " + phase, p.await("phase", phase, 15000));
        assertTrue("lesson line " + phase, p.await("state", 21, 3000));
        for (int i = 0; i < 10 && p.num("state") == 21; i++)
            p.press(Phone.FIRE);
    }

    /** Presses key until the tutorial reaches phase next. */
    private void repeat(int key, int next) throws Exception
    {
        for (int i = 0; i < 30 && p.num("phase") < next; i++)
        {
            if (p.num("state") == 21)
                p.press(Phone.FIRE);
            p.press(key);
            Phone.frames(3);
        }
    }

    @Test
    public void lessonsAdvanceThenStageZero() throws Exception
    {
        p = Phone.start();
        p.toMenu();
        p.selectStage(11);
        assertTrue(p.await("state", 8, 20000));
        assertTrue(p.await("phase", 0, 3000));
        for (int key : new int[] {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN})
            p.press(key);
        p.down(Phone.RIGHT);              // walk
        p.await("phase", 1, 5000);
        p.up(Phone.RIGHT);
        lesson(1);
        repeat(Phone.FIRE, 2);            // attack
        lesson(2);
        p.down(49);                       // transform, then attack in the form
        assertTrue("ring effect", p.await("state", 66, 2000));
        p.up(49);
        repeat(Phone.FIRE, 3);
        lesson(3);
        p.press(55);                      // special skill
        lesson(4);
        p.press(51);                      // dodge
        lesson(7);
        // Charged to 200: special 7, which no hit cuts short (a hit ends special 6 before the
        // lesson counts it); a release that the game swallows (see Actor.releasesToSkip) is tried again.
        for (int tries = 0; tries < 3 && p.num("phase") != 9; tries++)
        {
            p.down(Phone.FIRE);
            long end = System.currentTimeMillis() + 25000;
            while (((int[]) p.get("chargeGauge"))[1] < 200 && System.currentTimeMillis() < end)
                Phone.frames(1);
            p.up(Phone.FIRE);
            p.await("phase", 9, 15000);
        }
        assertEquals("special 7", 9, p.num("phase"));
        lesson(9);
        assertTrue("stage 0 next", p.await("stage", 0, 8000));
    }
}
