import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's moves on stage 1 (hero 1; one soldier at x 420 that waits for the hero): move, the
 * map's edges, dodge and special skill left of the notice board (x 200), then combos, damage, the
 * kill, EXP and the level up on the soldier, then charged specials (special 8 hits every enemy)
 * and transform.
 * One phone for the class; the tests run in name order on the same stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest
{
    private static Phone p;

    @BeforeClass
    public static void stageOne() throws Exception
    {
        p = Phone.start();
        p.toMenu();
        p.selectStage(1);
        p.play();
        assertEquals(8, p.num("state"));
    }

    /** Stage 1's objective has a time limit; it is held so slow runs keep the stage. */
    @Before
    public void holdTimer() throws Exception
    {
        p.set("objectiveTimer", 100000);
    }

    private static int hero(String field) throws Exception
    {
        return ((Number) Phone.get(p.get("player"), field)).intValue();
    }

    private static boolean facingLeft() throws Exception
    {
        return (Boolean) Phone.get(p.get("player"), "facingLeft");
    }

    /** A two-hero stat array; callers take the active hero's slot, [ap()]. */
    private static int[] stat(String field) throws Exception
    {
        return (int[]) p.get(field);
    }

    private static int ap() throws Exception
    {
        return p.num("activePlayer");
    }

    interface Cond
    {
        boolean ok() throws Exception;
    }

    private static boolean until(long ms, Cond c) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** Holds key until c holds (or ms pass). */
    private static boolean hold(int key, long ms, Cond c) throws Exception
    {
        p.down(key);
        boolean ok = until(ms, c);
        p.up(key);
        return ok;
    }

    /** Waits up to ms for the hero to be in one of states. */
    private static boolean awaitHero(long ms, int... states) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            for (int s : states)
                if (hero("state") == s)
                    return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Taps FIRE until an attack in states starts; the first release after a screen change is swallowed. */
    private static boolean attack(int... states) throws Exception
    {
        for (int i = 0; i < 3; i++)
        {
            p.press(Phone.FIRE);
            if (awaitHero(700, states))
                return true;
        }
        return false;
    }

    private static int maxHits;

    /** Fights the nearest soldier with FIRE until it dies (HP kept above 60); returns it. */
    private static Object fight() throws Exception
    {
        Object foe = null;
        maxHits = 0;
        for (int i = 0; i < 300 && (foe == null || !(Boolean) Phone.get(foe, "dead")); i++)
        {
            if (stat("health")[ap()] < 60)
                stat("health")[ap()] = 100;
            if (foe == null)
                foe = nearest();
            if (foe == null || (Integer) Phone.get(foe, "hp") <= 0)
            {
                Phone.frames(2);
                continue;
            }
            int dx = (Integer) Phone.get(foe, "x") - hero("x"), dy = (Integer) Phone.get(foe, "y") - hero("y");
            int key = Math.abs(dy) > 12 ? (dy < 0 ? Phone.UP : Phone.DOWN)
                : (dx < 0) != facingLeft() || Math.abs(dx) > 45 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : Phone.FIRE;
            p.press(key);
            maxHits = Math.max(maxHits, p.num("comboHits"));
        }
        return foe;
    }

    private static Object nearest() throws Exception
    {
        Object best = null;
        int bestD = Integer.MAX_VALUE;
        Object[] actors = (Object[]) p.get("actors");
        for (int i = 0; i < p.num("actorCount"); i++)
        {
            Object a = actors[i];
            if (a == null)
                continue;
            int type = (Integer) Phone.get(a, "type");
            if (type >= 20 && type <= 23 && (Integer) Phone.get(a, "hp") > 0 && !(Boolean) Phone.get(a, "dead"))
            {
                int d = Math.abs((Integer) Phone.get(a, "x") - hero("x")) + 3 * Math.abs((Integer) Phone.get(a, "y") - hero("y"));
                if (d < bestD)
                {
                    bestD = d;
                    best = a;
                }
            }
        }
        return best;
    }

    /** LEFT/RIGHT first turn, then walk; UP/DOWN change depth; the camera follows. */
    @Test
    public void a_move() throws Exception
    {
        int x = hero("x");
        p.down(Phone.LEFT);
        assertTrue("turned left", until(1000, HeroTest::facingLeft));
        assertEquals("the first press only turns", x, hero("x"));
        assertTrue("walks left", until(2000, () -> hero("x") < x - 10));
        p.up(Phone.LEFT);
        int camera = p.num("cameraX"), x2 = hero("x");
        assertTrue("walks right", hold(Phone.RIGHT, 4000, () -> hero("x") > x2 + 80));
        assertTrue("camera follows", p.num("cameraX") > camera + 40);
        int y = hero("y");
        assertTrue("walks up", hold(Phone.UP, 4000, () -> hero("y") < y - 10));
        int y2 = hero("y");
        assertTrue("walks down", hold(Phone.DOWN, 4000, () -> hero("y") > y2 + 10));
    }

    /** The map stops the hero: houses above the street, the left edge; off the map is blocked. */
    @Test
    public void b_mapBlocks() throws Exception
    {
        assertEquals(20, p.call("getTile", -1, 10));
        assertEquals(20, p.call("getTile", p.num("mapTileCols"), 10));
        assertEquals(20, p.call("getTile", 3, -1));
        assertEquals(20, p.call("getTile", 3, 16));
        int[] min = {999, 999};
        Cond edge = () -> {
            min[0] = Math.min(min[0], ((short[]) Phone.get(p.get("player"), "bounds"))[0]);
            min[1] = Math.min(min[1], ((short[]) Phone.get(p.get("player"), "bounds"))[1]);
            return false;
        };
        p.down(Phone.LEFT);
        until(5000, () -> hero("x") < 40);
        until(1500, edge);
        p.up(Phone.LEFT);
        hold(Phone.UP, 3000, edge);
        assertTrue("stays on the map: " + min[0], min[0] >= 0);
        assertTrue("not into the houses: " + min[1], (Integer) p.call("getTile", hero("x") / 20, min[1] / 20) < 18);
    }

    /** Key 3 steps back about 30 px against the facing direction. */
    @Test
    public void c_dodge() throws Exception
    {
        assertTrue(awaitHero(2000, 0, 1));
        int x = hero("x"), back = facingLeft() ? 1 : -1;
        p.press(51);
        assertTrue("dodge state", awaitHero(1000, 14));
        assertTrue("back to idle", awaitHero(3000, 0, 1));
        assertTrue("stepped back 30 px: " + (hero("x") - x) * back, (hero("x") - x) * back >= 30 && (hero("x") - x) * back <= 50);
    }

    /** Key 7 with energy 300 plays the special skill with its overlay and spends the energy. */
    @Test
    public void d_specialSkill() throws Exception
    {
        assertTrue("energy full", p.await("energy", 300, 20000));
        p.press(55);
        assertTrue("special state", awaitHero(1000, 17));
        assertTrue("energy spent", p.num("energy") < 100);
        assertTrue("overlay", Phone.get(p.get("player"), "child") != null);
        assertTrue(awaitHero(5000, 0, 1));
    }

    /** Damage taken: a hit weaker than the hero's defence costs no HP and gives none. */
    @Test
    public void da_weakHitHealsNothing() throws Exception
    {
        Object foe = nearest();
        int a = ap(), defence = stat("defence")[a];
        stat("defence")[a] = (Integer) Phone.get(foe, "strength") + 5;
        stat("health")[a] = stat("healthMax")[a];
        java.lang.reflect.Field guard = Phone.field(p.type("Actor"), "invulnerableSteps");
        java.lang.reflect.Method hit = p.type("Actor").getDeclaredMethod("handleEvent", int.class, int.class, int.class, p.type("Actor"));
        hit.setAccessible(true);
        assertTrue(awaitHero(2000, 0, 1) && until(1000, () -> guard.getInt(null) == 0));
        hit.invoke(p.get("player"), 4, 0, 0, foe);
        stat("defence")[a] = defence;
        assertEquals("hurt", 12, hero("state"));
        assertEquals("no HP gained", stat("healthMax")[a], stat("health")[a]);
        assertTrue(awaitHero(3000, 0, 1));
    }

    /** Holding FIRE fills the charge bar; releasing at 100 gives special 6, at 300 special 8. */
    @Test
    public void f_chargedSpecials() throws Exception
    {
        p.down(Phone.FIRE);
        assertTrue("charge pose", awaitHero(2000, 9));
        long end = System.currentTimeMillis() + 6000;
        while (stat("chargeGauge")[ap()] < 100 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue("charge bar fills", stat("chargeGauge")[ap()] >= 100);
        p.up(Phone.FIRE);
        assertTrue("special 6", awaitHero(1000, 6));
        assertEquals(0, stat("chargeGauge")[ap()]);
        assertTrue(awaitHero(8000, 0, 1));
        Phone.frames(6); // the flash (screen 65) clears held keys
        p.down(Phone.FIRE);
        assertTrue(awaitHero(2000, 9));
        stat("chargeGauge")[ap()] = 299;
        Phone.frames(2);
        p.up(Phone.FIRE);
        assertTrue("special 8", awaitHero(1000, 8));
        boolean frozen = false;
        while (hero("state") == 8)
            frozen |= (Boolean) p.get("ended");
        assertTrue("enemies freeze", frozen);
        assertEquals(false, p.get("ended"));
    }

    /** Key 1 with full rage shows the ring (screen 66); attacks are stronger until rage runs out. */
    @Test
    public void g_transform() throws Exception
    {
        int attack = stat("attackPower")[ap()];
        for (int key : new int[] {50, 49, 49, 51})
            p.press(key); // cheat 2 1 1 3: rage 250
        assertEquals(250, stat("rage")[ap()]);
        assertTrue(awaitHero(2000, 0, 1));
        p.down(49);
        assertTrue("ring effect", p.await("state", 66, 2000));
        p.up(49);
        assertTrue(p.await("state", 8, 3000));
        assertTrue(awaitHero(3000, 21));
        assertTrue("transformed", (Boolean) Phone.get(p.get("player"), "transformed"));
        assertTrue("stronger", stat("attackPower")[ap()] > attack);
        int rage = stat("rage")[ap()];
        assertTrue("form attacks", attack(18, 19, 20));
        assertTrue("rage drains", stat("rage")[ap()] < rage);
        stat("rage")[ap()] = 3;
        assertTrue("form ends", awaitHero(3000, 0));
        assertEquals(false, Phone.get(p.get("player"), "transformed"));
        assertEquals(attack, stat("attackPower")[ap()]);
    }

    /**
     * FIRE attacks; FIRE during an attack chains another; hits count and deal attack x
     * rate; the kill gives EXP, and EXP at the threshold raises both heroes a level and refills HP.
     */
    @Test
    public void e_comboKillLevelUp() throws Exception
    {
        int first = 0, next = 0;
        for (int i = 0; i < 3 && !(next >= 3 && next <= 5 && next != first); i++)
        {
            assertTrue("attack", attack(3, 4, 5));
            int current = first = hero("state");
            p.down(Phone.FIRE);
            until(1000, () -> hero("nextState") != -1 || hero("state") != current);
            next = hero("nextState") != -1 ? hero("nextState") : hero("state");
            p.up(Phone.FIRE);
            Phone.frames(4);
        }
        assertTrue("chained " + first + " -> " + next, next >= 3 && next <= 5 && next != first);
        int a = ap(), level = stat("heroLevels")[a], other = stat("heroLevels")[1 - a], kills = stat("enemyKills")[a];
        int threshold = stat("expToNext")[a];
        java.lang.reflect.Field table = p.type("GameTables").getField("expToNextLevel");
        table.setAccessible(true);
        assertEquals(((int[]) table.get(null))[level], threshold);
        double attack = stat("attackPower")[a];
        stat("experience")[a] = threshold - 1;
        stat("health")[a] = 100;
        Object foe = fight();
        assertTrue("a kill", foe != null && (Boolean) Phone.get(foe, "dead"));
        assertTrue("hit counter", maxHits >= 3);
        double damage = (Double) Phone.get(foe, "damage");
        boolean fromTable = false;
        for (double rate : new double[] {1.0, 1.2, 2.0, 2.4})
            fromTable |= Math.abs(damage - attack * rate) < 1e-6;
        assertTrue("damage = attack x rate: " + damage, fromTable);
        assertEquals("kills", kills + 1, stat("enemyKills")[a]);
        assertTrue("EXP levels up", until(2000, () -> stat("heroLevels")[a] == level + 1));
        assertEquals("other hero", other + 1, stat("heroLevels")[1 - a]);
        assertEquals("HP refilled", stat("healthMax")[a], stat("health")[a]);
        assertTrue("threshold rises", stat("expToNext")[a] > threshold);
        assertTrue("effect", (Boolean) p.get("falling") || p.num("jumpCount") > 0);
    }
}
