/*
 * Drives one emulated phone through the front end in a fixed order, each test starting where the
 * last one stopped. It covers the sound prompt, splash, intro and title, main-menu browsing with
 * wrap-round, the sound, help and credits screens, key latching, the in-game sound option and
 * quitting through the exit prompt. key and until poll a GameCanvas field for up to 3 s, open
 * walks the menu one finished slide at a time, and sample records how a key query changes over
 * time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, title, main menu and its screens, the in-game sound route and quitting with the
 * web page, plus the key latching rules. One phone runs through them in name order: start,
 * title, main menu, its screens, a stage, back to the menu and out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static Phone phone;
    static StringBuffer requests;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start();
        // Kept so k_quitAndVisitPage can read the page request made on exit.
        requests = phone.messages;
    }

    /** Presses key and waits for the GameCanvas field to hold value (an int or a boolean). */
    static boolean key(int key, String field, Object value) throws Exception
    {
        phone.press(key);
        return until(field, value);
    }

    static boolean until(String field, Object value) throws Exception
    {
        // The field is compared with equals, so value must be boxed as the field is: Integer for
        // int fields, Boolean for booleans. It polls every 10 ms and gives up after 3 s.
        for (long end = System.currentTimeMillis() + 3000; !value.equals(phone.get(field)); Thread.sleep(10))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
        }
        return true;
    }

    /** Moves the main-menu cursor to index i, one finished slide at a time, and selects it. */
    static void open(int i, int screen) throws Exception
    {
        while (phone.num("menuIndex") != i)
        {
            // Each RIGHT press waits for scrollingDown to clear, because a press made during a
            // slide does not move the cursor (see d_browseMenuWraps).
            assertTrue(key(Phone.RIGHT, "scrollingDown", false));
        }
        assertTrue("screen " + screen, key(Phone.FIRE, "state", screen));
    }

    /** Samples a GameCanvas key query for ms: bit 1 = seen true, bit 2 = seen false after true. */
    static int sample(String query, int bits, long ms) throws Exception
    {
        int seen = 0;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(3))
        {
            boolean on = (Boolean) phone.call(query, bits);
            // Bit 1 is set by any true sample, and bit 2 only by a false sample after one, so the
            // samples false, true, true, false give 0, 1, 1, 3.
            seen |= on ? 1 : (seen & 1) << 1;
        }
        return seen;
    }

    @Test
    public void a_soundOnAtStart() throws Exception
    {
        assertTrue(phone.await("state", 23, 15000));
        // State 23 is the start-up prompt; LSK there turns music on and leads to the splash.
        assertTrue("music on", key(Phone.LSK, "musicEnabled2", true));
        assertTrue("splash", phone.await("state", 67, 5000));
        assertTrue("track 0 after the splash", until("currentMusic", 0));
        assertNotNull(phone.get("bgmPlayer"));
    }

    @Test
    public void b_introPlaysAndSkips() throws Exception
    {
        assertTrue(key(Phone.RSK, "state", 7));
        Phone.frames(6);
        assertTrue("text slides in", phone.num("animOffsetX") > 0);
        // RSK skips the intro straight to title state 18 and releases the cutscene sprite.
        assertTrue("skipped to the title", key(Phone.RSK, "state", 18));
        assertNull(phone.get("cutsceneSpriteA"));
    }

    @Test
    public void c_titleAnyKeyOpensMenu() throws Exception
    {
        assertTrue(key(55, "state", 2));
        assertEquals("no save: cursor on New game", 0, phone.num("menuIndex"));
    }

    @Test
    public void d_browseMenuWraps() throws Exception
    {
        phone.down(Phone.RIGHT);
        assertTrue(phone.await("menuIndex", 1, 1000));
        phone.up(Phone.RIGHT);
        // A second tap while the first slide still runs must not move the cursor.
        phone.down(Phone.RIGHT);
        phone.up(Phone.RIGHT);
        Phone.frames(4);
        assertEquals("no move while sliding", 1, phone.num("menuIndex"));
        int[] keys = {Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT};
        // DOWN steps like RIGHT and UP like LEFT; with seven items, UP from 0 wraps to 6 and RIGHT
        // from 6 back to 0.
        int[] want = {2, 1, 0, 6, 0};
        for (int i = 0; i < keys.length; i++)
        {
            assertTrue("index " + want[i], key(keys[i], "menuIndex", want[i]) && until("scrollingDown", false) && until("scrollingUp", false));
        }
    }

    @Test
    public void e_musicOnOff() throws Exception
    {
        open(3, 3);
        assertTrue("off", key(Phone.RIGHT, "musicEnabled2", false));
        Object player = phone.get("bgmPlayer");
        Phone.frames(1);
        assertNotEquals("off stops the track", Player.STARTED, ((Player) player).getState());
        assertTrue(key(Phone.RSK, "state", 2));
        // With music off, going back to the menu creates no new player; with it on (below), a new
        // one replaces it.
        assertSame("off: the menu starts no track", player, phone.get("bgmPlayer"));
        open(3, 3);
        assertTrue("on", key(52, "musicEnabled2", true));
        assertTrue(key(Phone.FIRE, "state", 2));
        assertNotSame("on: the menu starts track 0", player, phone.get("bgmPlayer"));
    }

    @Test
    public void f_helpPages() throws Exception
    {
        open(4, 5);
        int[] keys = {Phone.RIGHT, 54, Phone.LEFT, Phone.LEFT, 52, Phone.RIGHT};
        // Key codes 54 and 52 turn pages like RIGHT and LEFT; with seven pages, 52 from page 0
        // wraps to 6.
        int[] want = {1, 2, 1, 0, 6, 0};
        for (int i = 0; i < keys.length; i++)
        {
            assertTrue("page " + want[i], key(keys[i], "page", want[i]));
        }
        assertTrue(key(Phone.RSK, "state", 2));
        // Leaving help frees the demo sprite in slot 0 and restores the menu backdrop.
        assertNull("demo sprites freed", ((Object[]) phone.get("sprites"))[0]);
        assertNotNull("menu backdrop back", phone.get("backdrop"));
    }

    @Test
    public void g_creditsShowVersion() throws Exception
    {
        open(5, 6);
        // String 131 of table 0 is the credits' version line, checked against the midlet.version
        // property.
        String line = ((String[][]) phone.get("strings"))[0][131];
        assertTrue(line, line.endsWith(" " + System.getProperty("midlet.version", "1.0.0")));
        int y = phone.num("scrollOffset2");
        Phone.frames(3);
        assertTrue("scrolls up", phone.num("scrollOffset2") < y);
        assertTrue(key(Phone.RSK, "state", 2));
    }

    /** A held key moves the menu once; a tap released within the frame still counts once. */
    @Test
    public void h_keyHeldActsOnce() throws Exception
    {
        int i = phone.num("menuIndex");
        phone.down(Phone.RIGHT);
        Phone.frames(10);
        assertTrue((Boolean) phone.call("isHeld", 8192));
        phone.up(Phone.RIGHT);
        Phone.frames(2);
        assertFalse((Boolean) phone.call("isHeld", 8192));
        // Ten held frames still move the cursor only once; bit 8192 is set while RIGHT is down.
        assertEquals("held 10 frames, one move", (i + 1) % 7, phone.num("menuIndex"));
        phone.down(Phone.RIGHT);
        phone.up(Phone.RIGHT);
        // Down and up before a frame passes: the tap is still latched and counted once.
        Phone.frames(6);
        assertEquals("short tap, one move", (i + 2) % 7, phone.num("menuIndex"));
    }

    /** On the credits, where 5 does nothing: just-pressed and released each last one frame. */
    @Test
    public void i_pressAndReleaseEdgesLastOneFrame() throws Exception
    {
        open(5, 6);
        phone.down(53);
        // Key code 53 maps to bit 32; the result 3 means isJustPressed was true and then went
        // false while the key stayed down.
        assertEquals("just pressed, then not while held", 3, sample("isJustPressed", 32, 600));
        assertTrue((Boolean) phone.call("isHeld", 32));
        phone.up(53);
        assertEquals("released edge, then gone", 3, sample("isReleased", 32, 600));
        assertFalse((Boolean) phone.call("isHeld", 32));
        assertTrue(key(Phone.RSK, "state", 2));
    }

    /** Sound in game: RSK pause menu, item 30, toggle, back to the pause menu. */
    @Test
    public void j_inGameMusicOption() throws Exception
    {
        while (phone.num("menuIndex") != 0)
        {
            assertTrue(key(Phone.RIGHT, "scrollingDown", false));
        }
        phone.selectStage(0);
        while (phone.num("state") != 8)
        {
            // Each FIRE waits for blinkCount to reach 0, repeating until the stage is in play
            // (state 8).
            assertTrue("stage 0 plays", phone.await("blinkCount", 0, 15000));
            phone.press(Phone.FIRE);
        }
        assertTrue(key(Phone.RSK, "state", 14));
        // Item 2 of pause menu 14 is Sound, which opens the same sound screen, state 3.
        assertTrue(key(Phone.DOWN, "menuIndex", 1) && key(Phone.DOWN, "menuIndex", 2));
        assertTrue(key(Phone.FIRE, "state", 3));
        assertTrue("off", key(Phone.RIGHT, "musicEnabled2", false));
        assertTrue("on", key(Phone.LEFT, "musicEnabled2", true));
        assertTrue("back to the pause menu", key(Phone.RSK, "state", 14));
    }

    /** Quitting with the page: pause menu to main menu, Exit, confirm, LSK on the prompt. */
    @Test
    public void k_quitAndVisitPage() throws Exception
    {
        // Pause-menu item 1 asks for confirmation (48); FIRE there returns to the main menu.
        assertTrue(key(Phone.DOWN, "menuIndex", 1) && key(Phone.FIRE, "state", 48));
        assertTrue(key(Phone.FIRE, "state", 2));
        // Exit is main-menu item 6, and it asks for confirmation first.
        open(6, 48);
        assertTrue(key(Phone.FIRE, "state", 62));
        // LSK on prompt 62 leads to screen 11, where the game destroys itself.
        assertTrue(key(Phone.LSK, "state", 11));
        Phone.frames(10);
        // The page request must be the last one recorded, and afterwards the MIDlet must be gone.
        assertTrue(requests.toString(), requests.toString().endsWith("http://wap.portal.example/?from=game"));
        assertFalse("destroyed", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMidlet"));
    }
}
