import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Helpers shared by the in-stage tests: keys in, game fields read back. */
abstract class StagePlay
{
    private static final int[] ENEMIES = {12, 20, 21, 22, 23, 35};
    static Phone p;

    /** From the start, the level-select cheat to stage n, then play. */
    void enter(int n) throws Exception
    {
        p = Phone.start();
        p.toMenu();
        p.selectStage(n);
        if (n == 10)
            assertTrue(p.await("state", 8, 15000));
        else
            p.play();
        assertEquals(n, p.num("stage"));
    }

    /** A fresh copy of the current stage: the restart cheat (# first resets any half-typed cheat). */
    void restart() throws Exception
    {
        keys('#', '2', '1', '1', '8');
        for (int i = 0; i < 100 && (hero() == null || heroInt("x") != 60); i++)
            Phone.frames(1);
        assertEquals(60, heroInt("x"));
    }

    Object hero() throws Exception
    {
        return p.get("player");
    }

    int heroInt(String f) throws Exception
    {
        return (Integer) Phone.get(hero(), f);
    }

    /** Puts the hero at (x, y); his next step takes the fixed-point position from x and y. */
    void place(int x, int y) throws Exception
    {
        Phone.field(hero().getClass(), "x").set(hero(), x);
        Phone.field(hero().getClass(), "y").set(hero(), y);
        Phone.frames(2);
    }

    Object actor(int id) throws Exception
    {
        for (Object a : (Object[]) p.get("actors"))
            if (a != null && (Integer) Phone.get(a, "id") == id)
                return a;
        return null;
    }

    int health() throws Exception
    {
        return ((int[]) p.get("health"))[p.num("activePlayer")];
    }

    int maxHealth() throws Exception
    {
        return ((int[]) p.get("healthMax"))[p.num("activePlayer")];
    }

    void setHealth(int v) throws Exception
    {
        ((int[]) p.get("health"))[p.num("activePlayer")] = v;
    }

    void keys(int... codes) throws Exception
    {
        for (int k : codes)
            p.press(k);
    }

    /** Walks toward the nearest live enemy and attacks it, until cond holds or time runs out. */
    void fight(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call() && System.currentTimeMillis() < end)
        {
            Object e = null;
            int best = 9999;
            for (Object a : (Object[]) p.get("actors"))
                if (a != null && java.util.Arrays.binarySearch(ENEMIES, (Integer) Phone.get(a, "type")) >= 0
                    && (Integer) Phone.get(a, "hp") > 0
                    && Math.abs((Integer) Phone.get(a, "x") - heroInt("x")) < best)
                {
                    e = a;
                    best = Math.abs((Integer) Phone.get(a, "x") - heroInt("x"));
                }
            if (e == null)
            {
                Phone.frames(2);
                continue;
            }
            int dx = (Integer) Phone.get(e, "x") - heroInt("x");
            int dy = (Integer) Phone.get(e, "y") - heroInt("y");
            int side = dx < 0 ? Phone.LEFT : Phone.RIGHT;
            if (Math.abs(dy) > 8)
                p.press(dy < 0 ? Phone.UP : Phone.DOWN);
            else if (Math.abs(dx) > 30)
                p.press(side);
            else
            {
                p.down(side);
                Phone.frames(1);
                p.up(side);
                p.press(Phone.FIRE);
            }
        }
    }
}
