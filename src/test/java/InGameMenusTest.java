import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menus, status, weapons, shop, losing and resuming, on stage 0 (hero 0), and the
 * billing stand-in's failure branch. The tests share one phone and run in name order; each first
 * brings the game to where it starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenusTest
{
    private static final int STAGE = 0;

    /** Brings a fresh phone into play on stage 0; on a running stage it only checks play. */
    private static Phone inPlay() throws Exception
    {
        Phone p = Phone.start();
        if (p.num("state") != 8)
        {
            p.toMenu();
            p.selectStage(STAGE);
            p.play();
        }
        assertEquals("in play", 8, p.num("state"));
        return p;
    }

    private static int mine(Phone p, String field) throws Exception
    {
        return ((int[]) p.get(field))[p.num("activePlayer")];
    }

    private static void step(Phone p, int key, int screen) throws Exception
    {
        p.press(key);
        assertTrue("screen " + screen, p.await("state", screen, 3000));
    }

    /** LSK opens the status (via 72); LEFT shop, RIGHT weapons; RSK back with sprites 7 and 20 reloaded. */
    @Test
    public void t1_heroStatus() throws Exception
    {
        Phone p = inPlay();
        Object[] sprites = (Object[]) p.get("sprites");
        Object hud = sprites[7];
        step(p, Phone.LSK, 31);
        assertTrue("heroSprite loaded", p.get("heroSprite") != null);
        step(p, Phone.LEFT, 32);
        step(p, Phone.RIGHT, 31);
        step(p, Phone.RIGHT, 33);
        step(p, Phone.LEFT, 31);
        step(p, Phone.RSK, 8);
        assertTrue("sprites 7 and 20 back", sprites[7] != null && sprites[20] != null);
        assertNotSame("sprite 7 reloaded", hud, sprites[7]);
    }

    /** Weapon screen 33: DOWN and equip; an entry above the stage shows the message instead. */
    @Test
    public void t2_changeWeapon() throws Exception
    {
        Phone p = inPlay();
        step(p, Phone.LSK, 31);
        step(p, Phone.RIGHT, 33);
        assertEquals("hero 0 starts on the first sword", -1, p.num("equippedWeapon"));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals("entry 0 equipped", 0, p.num("equippedWeapon"));
        Object layer = ((Object[]) p.get("sprites"))[39];
        Method palette = p.type("Sprite").getDeclaredMethod("getPalette");
        palette.setAccessible(true);
        assertEquals("weapon layer follows", 0, palette.invoke(layer));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertTrue("too-low message", (Boolean) p.get("messageShown"));
        assertTrue(((String) p.get("message")).contains("\u7b2c\u4e09\u5173"));
        assertEquals("still entry 0", 0, p.num("equippedWeapon"));
        p.press(Phone.FIRE);
        p.press(Phone.UP);
        step(p, Phone.RSK, 8);
    }

    /** Shop 32: too little money shows the message; after the 2,1,1,2 cheat the armour is bought. */
    @Test
    public void t3_buyArmour() throws Exception
    {
        Phone p = inPlay();
        step(p, Phone.LSK, 31);
        step(p, Phone.LEFT, 32);
        p.press(Phone.FIRE);
        assertEquals("detail view", 1, p.num("subState"));
        p.press(Phone.FIRE);
        assertEquals("not enough money", "\u91d1\u94b1\u4e0d\u8db3\uff01", p.get("message"));
        assertTrue((Boolean) p.get("messageShown"));
        p.press(Phone.FIRE);
        p.press(Phone.RSK);
        step(p, Phone.RSK, 8);
        for (int key : new int[] {50, 49, 49, 50})
        {
            p.press(key);
        }
        assertEquals("cheat money", 1000, p.num("money"));
        int defence = mine(p, "defence");
        step(p, Phone.LSK, 31);
        step(p, Phone.LEFT, 32);
        p.press(Phone.FIRE);
        p.press(Phone.FIRE);
        assertEquals("money spent", 900, p.num("money"));
        assertEquals("armour 0 owned", 1, p.num("armorOwned"));
        assertEquals("defence +1", defence + 1, mine(p, "defence"));
        p.press(Phone.RSK);
        assertEquals("back to the list", 0, p.num("subState"));
        step(p, Phone.RSK, 8);
    }

    private static void midlet(Phone p, String name) throws Exception
    {
        Method m = p.type("cMidlet").getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Phone.field(p.type("cMidlet"), "instance").get(null));
    }

    /** As the phone does for a call: hide and pause, then start and show. */
    private static void interrupt(Phone p) throws Exception
    {
        p.call("hideNotify");
        midlet(p, "pauseApp");
        assertTrue("paused", (Boolean) p.get("paused2"));
        Phone.frames(3);
        midlet(p, "startApp");
        p.call("showNotify");
        assertTrue("running", !(Boolean) p.get("paused2"));
    }

    private static boolean playing(Phone p, int track) throws Exception
    {
        Player player = (Player) p.get("bgmPlayer");
        return p.num("currentMusic") == track && player != null && player.getState() == Player.STARTED;
    }

    /** On the status screen the track restarts 3 frames after return; in play the game comes back in menu 14, and Resume restarts it. */
    @Test
    public void t4_surviveInterruption() throws Exception
    {
        Phone p = inPlay();
        int track = ((int[]) Phone.field(p.type("LevelData"), "stageMusic").get(null))[STAGE];
        // music on through the in-game menu's Sound item
        step(p, Phone.RSK, 14);
        p.press(Phone.DOWN);
        step(p, Phone.DOWN, 14);
        step(p, Phone.FIRE, 3);
        p.press(Phone.LEFT);
        step(p, Phone.RSK, 14);
        step(p, Phone.FIRE, 8);
        assertTrue("stage track", playing(p, track));
        step(p, Phone.LSK, 31);
        interrupt(p);
        assertEquals("track recorded", track, p.num("resumeTrack"));
        assertEquals("restart in 3 frames", 3, p.num("delayFrames"));
        assertTrue("restarted", p.await("delayFrames", -1, 2000) && playing(p, track));
        step(p, Phone.RSK, 8);
        interrupt(p);
        assertEquals("back in menu 14", 14, p.num("state"));
        assertEquals("track recorded", track, p.num("resumeTrack"));
        assertTrue("silent in the menu", !playing(p, track));
        step(p, Phone.FIRE, 8);
        assertTrue("track again", playing(p, track));
    }

    /** After a pause the hero falls (health 0: stage 0 has no time limit): 12 "battle lost", any key, play again. */
    @Test
    public void t5_loseAndContinue() throws Exception
    {
        Phone p = inPlay();
        step(p, Phone.RSK, 14);
        step(p, Phone.FIRE, 8);
        ((int[]) p.get("health"))[p.num("activePlayer")] = 0;
        assertTrue("battle lost", p.await("state", 12, 5000));
        Phone.frames(12);
        step(p, Phone.FIRE, 8);
        assertEquals(STAGE, p.num("stage"));
        assertEquals("full health", mine(p, "healthMax"), mine(p, "health"));
    }

    /** Menu 14: Sound and Help come back to it, Resume plays on, Main menu asks, RSK keeps the stage, LSK drops it. */
    @Test
    public void t6_pauseMenu() throws Exception
    {
        Phone p = inPlay();
        step(p, Phone.RSK, 14);
        p.press(Phone.DOWN);
        step(p, Phone.DOWN, 14);
        step(p, Phone.FIRE, 3);
        step(p, Phone.RSK, 14);
        step(p, Phone.UP, 14);
        step(p, Phone.FIRE, 5);
        p.press(Phone.RIGHT);
        assertEquals("help page 2", 1, p.num("page"));
        step(p, Phone.RSK, 14);
        step(p, Phone.FIRE, 8);
        step(p, Phone.RSK, 14);
        p.press(Phone.DOWN);
        step(p, Phone.FIRE, 48);
        step(p, Phone.RSK, 14);
        p.press(Phone.DOWN);
        step(p, Phone.FIRE, 48);
        step(p, Phone.LSK, 2);
        assertTrue("stage dropped", p.get("player") == null);
    }

    /** Billing stand-in: LSK on bonus screen 61 (state 3) asks ServerVerifier, which answers unpaid. */
    @Test
    public void t7_bonusUnpaid() throws Exception
    {
        Phone p = Phone.start();
        if (p.num("state") != 2)
        {
            p.toMenu();
        }
        int bonus = p.num("bonusA");
        p.set("stageStep", 3);
        p.set("state", 61);
        p.press(Phone.LSK);
        assertEquals("failure branch", 2, p.num("stageStep"));
        assertEquals("nothing bought", bonus, p.num("bonusA"));
    }
}
