import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0: the chest, then a restarted stage for the locked zone and its HP drop, and the pickup texts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Stage0ObjectsTest extends StagePlay
{
    /** The chest: four hits open the chest, which is then counted and removed. */
    @Test
    public void a_chestOpensAfterFourHits() throws Exception
    {
        enter(0);
        place(730, 280);
        p.press(Phone.RIGHT);
        for (int i = 0; i < 40 && actor(15) != null; i++)
        {
            p.press(Phone.FIRE);
        }
        assertEquals("chest opened", 1, p.num("chestCount"));
        assertTrue("chest removed", actor(15) == null);
    }

    /** The locked zone and its drop: entering the zone walls it in; defeating both enemies lifts the walls; the drop heals 10 %. */
    @Test
    public void b_lockedZoneAndPickup() throws Exception
    {
        restart();
        int cols = p.num("mapTileCols");
        int wall = 19 + 10 * cols;
        assertEquals(0, ((byte[]) p.get("collisionTiles"))[wall]);
        place(330, 285);
        p.down(Phone.RIGHT);
        for (int i = 0; i < 60 && (Boolean) p.get("zoneUnlocked"); i++)
            Phone.frames(1);
        p.up(Phone.RIGHT);
        assertFalse("zone locked", (Boolean) p.get("zoneUnlocked"));
        assertEquals("wall tile", 20, ((byte[]) p.get("collisionTiles"))[wall]);
        for (int id : new int[] {13, 14})
            Phone.field(actor(id).getClass(), "hp").set(actor(id), 1);
        // A watcher sees the drop, lying or being taken (the hero can take it in the frame it
        // appears); the fight stops then. The heal is checked while it still lies there.
        final Object[] seen = new Object[1];
        Thread watch = new Thread(() -> {
            try {
                for (java.util.List<Object> d = drops(1); d.isEmpty(); d = drops(1))
                    Thread.sleep(10);
                seen[0] = Boolean.TRUE;
            } catch (Exception e) { }
        });
        watch.setDaemon(true);
        watch.start();
        fight(() -> seen[0] != null || (Boolean) p.get("zoneUnlocked"), 20000);
        Phone.frames(2);
        assertTrue("type 20 drops an HP pickup (100 %)", seen[0] != null);
        // The hero's hit window held open: a hit now would leave him hurt, and a hurt hero takes nothing.
        java.lang.reflect.Field window = Phone.field(hero().getClass(), "invulnerableSteps");
        window.set(null, 1000);
        for (int i = 0; i < 30 && heroInt("state") > 2; i++)
            Phone.frames(1);
        // Both enemies may drop, even in one place: each drop taken heals 10 %.
        java.util.List<Object> lying = drops(0);
        if (!lying.isEmpty()) {
            setHealth(100);
            place((Integer) Phone.get(lying.get(0), "x"), (Integer) Phone.get(lying.get(0), "y"));
            for (int i = 0; i < 30 && health() == 100; i++)
                Phone.frames(1);
            lying.removeAll(drops(0));
            assertEquals("HP +10 % a drop", 100 + lying.size() * maxHealth() / 10, health());
            assertFalse(lying.isEmpty());
        }
        window.set(null, 0);
        fight(() -> (Boolean) p.get("zoneUnlocked"), 20000);
        assertTrue("zone cleared", (Boolean) p.get("zoneUnlocked"));
        assertEquals("walls lifted", 0, ((byte[]) p.get("collisionTiles"))[wall]);
    }

    /** Pickup texts: when the oldest rises off, the next keeps its own kind (label and colour). */
    @Test
    public void c_pickupTextsMoveUp() throws Exception
    {
        int[] values = (int[]) p.get("popupValues"), kinds = (int[]) p.get("popupKinds"), rise = (int[]) p.get("popupRise");
        // an EXP text about to leave, then a gold text
        values[0] = 50;
        kinds[0] = 0;
        rise[0] = 116;
        values[1] = 7;
        kinds[1] = 5;
        rise[1] = 80;
        p.set("popupCount", 2);
        for (int i = 0; i < 20 && p.num("popupCount") == 2; i++)
            Phone.frames(1);
        assertEquals("the EXP text left", 1, p.num("popupCount"));
        assertEquals(7, values[0]);
        assertEquals("still a gold text", 5, kinds[0]);
    }

    /** The HP pickups (type 101) in state 0 (lying) up to maxState (1: being taken). */
    private java.util.List<Object> drops(int maxState) throws Exception
    {
        java.util.List<Object> found = new java.util.ArrayList<Object>();
        for (Object a : (Object[]) p.get("actors"))
            if (a != null && (Integer) Phone.get(a, "type") == 101 && (Integer) Phone.get(a, "state") <= maxState)
                found.add(a);
        return found;
    }
}
