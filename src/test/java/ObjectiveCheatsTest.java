import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 2 objective (job 27: locks, timeout), the gameplay cheats (job 40) whose win leads to stage 9, and its survive timer (job 27). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectiveCheatsTest extends StagePlay
{
    /** Job 27 (targets, timeout): stage 2 arms locks for ids 30 and 31 only; an expired clock loses. */
    @Test
    public void a_objectiveTargetsAndTimeLimit() throws Exception
    {
        enter(2);
        assertFalse((Boolean) p.get("lockedA"));
        assertFalse((Boolean) p.get("lockedB"));
        assertTrue("no third target", (Boolean) p.get("lockedC"));
        assertEquals(240000, p.num("idleTimer"), 2000);
        p.set("idleTimer", 500);
        assertTrue("time out -> battle lost", p.await("state", 12, 3000));
        Phone.frames(12);
        p.press(Phone.FIRE);
        assertTrue("continue replays the stage", p.await("state", 8, 5000));
        assertEquals("objective re-armed", 240000, p.num("idleTimer"), 2000);
    }

    /** Job 40: 2,1,1 + 8 (restart), 2 (money, stop time) in play; 3 (heal), 1 (reveal), 9 (win) on the map. */
    @Test
    public void b_gameplayCheats() throws Exception
    {
        place(250, 270);
        restart();
        keys('2', '1', '1', '2');
        assertEquals("money", 1000, p.num("elapsed"));
        int t = p.num("idleTimer");
        Phone.frames(8);
        assertEquals("time stopped", t, p.num("idleTimer"));
        keys('2', '1', '1', '2');
        Phone.frames(8);
        assertTrue("time runs again", p.num("idleTimer") < t);
        // on the map screen (key 1 would transform the hero once the heal fills his rage); a
        // completed cheat clears the keys, so the other sequences keep their progress until a wrong key
        p.press('0');
        setHealth(20);
        keys('#', '2', '1', '1', '3');
        assertEquals("healed", maxHealth(), health());
        assertEquals(300, p.num("energy"));
        keys('#', '2', '1', '1', '1');
        for (int v : (int[]) p.get("frameTimes"))
            assertEquals("map revealed", 1, v);
        keys('#', '2', '1', '1', '9');
        assertEquals("won: next stage loads", 9, p.num("stage"));
    }

    /** Job 27 (survive): on stage 9 the clock running out is a win. */
    @Test
    public void c_surviveTimerWins() throws Exception
    {
        p.play();
        assertEquals(9, p.num("stage"));
        assertEquals(4, (int) (Integer) Phone.get(p.get("activeTarget"), "state"));
        int t = p.num("idleTimer");
        Phone.frames(10);
        assertTrue("counts down", p.num("idleTimer") < t);
        p.set("idleTimer", 300);
        assertTrue("survived -> victory", p.await("state", 15, 3000));
    }
}
