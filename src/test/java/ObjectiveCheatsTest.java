import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 2 objective (locks, timeout), the boss's enrage and removal and the type-12 enemy's
 * charge, the gameplay cheats whose win leads to stage 9, and its survive timer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectiveCheatsTest extends StagePlay
{
    private static int get(Object a, String f) throws Exception
    {
        return (Integer) Phone.get(a, f);
    }

    private static void set(Object a, String f, int v) throws Exception
    {
        Phone.field(a.getClass(), f).set(a, v);
    }

    /** Actor.setState, as the AI calls it. */
    private static void setState(Object a, int s) throws Exception
    {
        Method m = a.getClass().getDeclaredMethod("setState", int.class);
        m.setAccessible(true);
        m.invoke(a, s);
    }

    /** Shows a hidden enemy as a lock zone does: drawn, and updated (flag 0x10). */
    private static void reveal(Object a) throws Exception
    {
        set(a, "flags", get(a, "flags") & ~0xA0 | 0x10);
    }

    /** Waits up to ms for the hero to be in state s. */
    private boolean heroIn(int s, long ms) throws Exception
    {
        for (long end = System.currentTimeMillis() + ms; heroInt("state") != s; Thread.sleep(5))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    /** Objective targets and timeout: stage 2 arms locks for ids 30 and 31 only; an expired clock loses. */
    @Test
    public void a_objectiveTargetsAndTimeLimit() throws Exception
    {
        enter(2);
        assertFalse((Boolean) p.get("targetDoneA"));
        assertFalse((Boolean) p.get("targetDoneB"));
        assertTrue("no third target", (Boolean) p.get("targetDoneC"));
        assertEquals(240000, p.num("objectiveTimer"), 2000);
        p.set("objectiveTimer", 500);
        assertTrue("time out -> battle lost", p.await("state", 12, 3000));
        Phone.frames(12);
        p.press(Phone.FIRE);
        assertTrue("continue replays the stage", p.await("state", 8, 5000));
        assertEquals("objective re-armed", 240000, p.num("objectiveTimer"), 2000);
    }

    /** The boss (target 30) below 30 % HP enrages (state 4), even when its decision timer runs out in that step. */
    @Test
    public void ab_bossEnragesAtOnce() throws Exception
    {
        Object boss = actor(30);
        // set while it is hidden, so its first step sees them
        set(boss, "hp", get(boss, "maxHp") / 4);
        set(boss, "timer", 1);
        reveal(boss);
        long end = System.currentTimeMillis() + 2000;
        while (get(boss, "state") == 0 && System.currentTimeMillis() < end)
            Thread.sleep(2);
        assertEquals("enraged at once", 4, get(boss, "state"));
    }

    /** The boss in its blinking removal (state 9) takes no more hits, not even from special 8. */
    @Test
    public void ac_removedBossTakesNoHits() throws Exception
    {
        Object boss = actor(30);
        set(boss, "timer", 1000);
        setState(boss, 9);
        p.set("bossActor", null);
        p.down(Phone.FIRE);
        assertTrue("charge pose", heroIn(9, 2000));
        ((int[]) p.get("chargeGauge"))[p.num("activePlayer")] = 299;
        Phone.frames(2);
        p.up(Phone.FIRE);
        assertTrue("special 8", heroIn(8, 1000));
        for (long end = System.currentTimeMillis() + 5000; heroInt("state") == 8 && System.currentTimeMillis() < end; Thread.sleep(5))
        {
            set(boss, "x", heroInt("x"));
            set(boss, "y", heroInt("y"));
        }
        assertTrue("no hit on the removed boss", p.get("bossActor") != boss);
    }

    /** The type-12 enemy (id 11, zone 16's) charging while no zone is locked runs its charge to the end. */
    @Test
    public void ad_chargeWithoutZone() throws Exception
    {
        assertEquals(null, p.get("zoneActor"));
        Object enemy = actor(11);
        setState(enemy, 4);
        setState(enemy, 1); // decision 5: the charge (4) after its wind-up (1)
        reveal(enemy);
        boolean charged = false, over = false;
        for (long end = System.currentTimeMillis() + 5000; !over && System.currentTimeMillis() < end; Thread.sleep(2))
        {
            charged |= get(enemy, "state") == 4;
            over = charged && get(enemy, "state") != 4;
        }
        set(enemy, "flags", get(enemy, "flags") & ~0x10 | 0x20); // out of play again
        assertTrue("charges", charged);
        assertTrue("the charge ends", over);
    }

    /** The cheats: 2,1,1 + 8 (restart), 2 (money, stop time) in play; 3 (heal), 1 (reveal), 9 (win) on the map. */
    @Test
    public void b_gameplayCheats() throws Exception
    {
        place(250, 270);
        restart();
        keys('2', '1', '1', '2');
        assertEquals("money", 1000, p.num("money"));
        int t = p.num("objectiveTimer");
        Phone.frames(8);
        assertEquals("time stopped", t, p.num("objectiveTimer"));
        keys('2', '1', '1', '2');
        Phone.frames(8);
        assertTrue("time runs again", p.num("objectiveTimer") < t);
        // on the map screen (key 1 would transform the hero once the heal fills his rage); a
        // completed cheat clears the keys, so the other sequences keep their progress until a wrong key
        p.press('0');
        setHealth(20);
        keys('#', '2', '1', '1', '3');
        assertEquals("healed", maxHealth(), health());
        assertEquals(300, p.num("energy"));
        keys('#', '2', '1', '1', '1');
        for (int v : (int[]) p.get("visitedAreas"))
            assertEquals("map revealed", 1, v);
        keys('#', '2', '1', '1', '9');
        assertEquals("won: next stage loads", 9, p.num("stage"));
    }

    /** Survive objective: on stage 9 the clock running out is a win. */
    @Test
    public void c_surviveTimerWins() throws Exception
    {
        // stage 9 swaps to hero 1, whose sprite it loads itself: he has it on the story page already
        for (long end = System.currentTimeMillis() + 20000; p.num("state") == 9 && System.currentTimeMillis() < end; Phone.frames(10))
            if (p.num("frameCounter") > p.num("idEnd") + 12)
                p.press(Phone.FIRE);
        assertEquals("story page", 52, p.num("state"));
        Object sprite = Phone.get(hero(), "sprite");
        assertTrue("hero 1's sprite", sprite != null && sprite == ((Object[]) p.get("sprites"))[1]);
        p.play();
        assertEquals(9, p.num("stage"));
        assertEquals(4, (int) (Integer) Phone.get(p.get("activeTarget"), "state"));
        int t = p.num("objectiveTimer");
        Phone.frames(10);
        assertTrue("counts down", p.num("objectiveTimer") < t);
        p.set("objectiveTimer", 300);
        assertTrue("survived -> victory", p.await("state", 15, 3000));
    }
}
