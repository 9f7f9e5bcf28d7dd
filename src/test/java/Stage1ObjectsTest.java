import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1: the door and the area map, level records of types 147 and 154, then a restarted stage walked to the hostage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Stage1ObjectsTest extends StagePlay
{
    /** The door wipes the hero into area 2, which the area map (0, RSK back) then marks. */
    @Test
    public void a_doorAndAreaMap() throws Exception
    {
        enter(1);
        p.press('0');
        assertEquals("area map", 19, p.num("state"));
        assertEquals(0, ((int[]) p.get("visitedAreas"))[2]);
        p.press(Phone.RSK);
        assertEquals(8, p.num("state"));
        place(470, 270);
        p.down(Phone.RIGHT);
        boolean wipe = false;
        for (int i = 0; i < 80 && heroInt("x") < 600; i++)
        {
            wipe |= (Boolean) p.get("transitionActive");
            Phone.frames(1);
        }
        p.up(Phone.RIGHT);
        assertTrue("wipe played", wipe);
        assertTrue("past the stone wall", heroInt("x") > 640);
        assertEquals("current area", 2, p.num("currentArea"));
        assertEquals("visited", 1, ((int[]) p.get("visitedAreas"))[2]);
        for (int i = 0; i < 30 && (Boolean) p.get("transitionActive"); i++)
            Phone.frames(1);
        assertFalse("wipe ends", (Boolean) p.get("transitionActive"));
        p.press('0');
        assertEquals(19, p.num("state"));
        p.press(Phone.RSK);
        assertEquals(8, p.num("state"));
    }

    /** Level records of types 147 (a box at its own place) and 154 (the special's overlay) are built. */
    @Test
    public void ab_recordTypes147And154() throws Exception
    {
        java.lang.reflect.Constructor<?> make = p.type("Actor").getConstructor(short[].class);
        for (int type : new int[] {147, 154})
        {
            short[] record = {(short) type, 50, 300, 270, 0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 0, 0};
            Object a;
            try
            {
                a = make.newInstance((Object) record);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                throw new AssertionError("type " + type + " built: " + e.getCause(), e.getCause());
            }
            assertEquals("type " + type, type == 147 ? 300 : 302, (int) (Integer) Phone.get(a, "health"));
        }
    }

    /** The untied hostage freed with FIRE gives full HP and the rescue, which meets the count objective. */
    @Test
    public void b_rescueHostage() throws Exception
    {
        restart();
        Object objective = p.get("activeTarget");
        assertEquals("objective type 9 registered", 9, (int) (Integer) Phone.get(objective, "type"));
        assertEquals(150000, p.num("objectiveTimer"), 2000);
        setHealth(50);
        place(470, 270);
        long end = System.currentTimeMillis() + 25000;
        for (int i = 0; System.currentTimeMillis() < end && (Integer) Phone.get(actor(27), "state") != 2; i++)
        {
            if (p.num("state") == 21)
                p.press(Phone.LSK);
            else if (i % 8 == 0)
            {
                p.up(Phone.RIGHT);
                p.down(Phone.RIGHT);
            }
            Phone.frames(1);
        }
        p.up(Phone.RIGHT);
        assertEquals("untied by the activator", 2, (int) (Integer) Phone.get(actor(27), "state"));
        assertEquals(0, p.num("targetCount"));
        p.press(Phone.FIRE);
        assertTrue("freed", actor(27) == null);
        assertEquals("full HP", maxHealth(), health());
        assertEquals("rescue counted", 1, p.num("targetCount"));
        // the count objective (1 rescue) is met in the same frame, so victory replaces the dialog
        assertTrue("objective met -> victory", p.await("state", 15, 2000));
    }
}
