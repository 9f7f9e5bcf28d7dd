/*
 * Drives one emulated phone through a new game and a saved game, checking screens by the game's
 * `state` field and reading the save record straight from the record store. Test `a` starts a new
 * game, checks that the save is written as soon as stage 10 loads, then skips the prologue. Test
 * `b` runs on the same phone: it wins a stage with a key cheat, checks the auto-save bytes, pages
 * through a dialog and quits to the menu. It then overwrites the game's level, money and stage in
 * memory and picks Continue to show that the record restores them. Method ordering by name keeps
 * `a` ahead of `b`, because `Phone.start` hands both tests the single shared phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One phone, in order: a new game plays the prologue, then a won stage saves, the next opens
 * with a dialog, and Continue restores the save after a restart; the save record is checked too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    /**
     * Opens the existing store without creating it and returns record 1, closing the store each
     * time so every call reads it afresh.
     */
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("/act.sav", false);
        byte[] rec = store.getRecord(1);
        store.closeRecordStore();
        return rec;
    }

    /** Moves the main-menu cursor to item i, waiting out each slide. */
    static void menuTo(Phone p, int i) throws Exception
    {
        // Each RIGHT press is followed by six frames, so the slide ends before `menuIndex` is read
        // again.
        while (p.num("menuIndex") != i)
        {
            p.press(Phone.RIGHT);
            Phone.frames(6);
        }
    }

    /** Waits until the loading screen shows the stage title and its "press any key" prompt. */
    static void awaitTitle(Phone p) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        // Requires all three conditions at once, with `frameCounter` more than ten frames past
        // `idEnd`; the 15-second limit fails the test instead of hanging.
        while (!(p.num("state") == 9 && p.num("frameCounter") > p.num("idEnd") + 10 && p.num("blinkCount") == 0))
        {
            assertTrue("stage title", System.currentTimeMillis() < end);
            Phone.frames(1);
        }
    }

    @Test
    public void a_newGamePlaysPrologueThenTutorial() throws Exception
    {
        Phone p = Phone.start();
        p.toMenu();
        assertEquals("no save: the cursor is on New game", 0, p.num("menuIndex"));
        ((int[]) p.get("heroLevels"))[0] = 6;
        p.press(Phone.FIRE);
        assertTrue("stage 10 loads", p.await("state", 9, 3000));
        assertEquals(10, p.num("stage"));
        byte[] rec = record();
        assertEquals("reset profile saved at level 1", 1, rec[0]);
        assertEquals("next stage 11 saved", 11, rec[12]);
        assertTrue("stage 10 starts without a key, story first", p.await("state", 52, 15000));
        // FIRE is held rather than pressed across the story, then released only once play has
        // begun.
        p.down(Phone.FIRE);
        assertTrue("the story ends in play", p.await("state", 8, 10000));
        p.up(Phone.FIRE);
        assertTrue("the prologue script plays", (Boolean) p.call("anyScriptActive"));
        // 53 is the key code of the digit 5.
        p.press(53);
        assertTrue("5 skips the prologue", p.await("state", 9, 3000));
        assertEquals(11, p.num("stage"));
        assertTrue("stage 11 starts without a key", p.await("state", 8, 15000));
    }

    @Test
    public void b_winSavesAndContinueRestores() throws Exception
    {
        // This is the phone test `a` left in stage 11 play.
        Phone p = Phone.start();
        assertTrue(p.await("state", 8, 20000));
        int[] levels = (int[]) p.get("heroLevels");
        // `levels` is the game's own array, so writes here and the later checks act on live game
        // state.
        levels[0] = levels[1] = 6;
        p.set("money", 4321);
        // These are the key codes for 2, 1, 1 and 9, the cheat that wins the stage.
        for (int key : new int[] {50, 49, 49, 57})
        {
            p.press(key);
        }
        assertTrue("the next stage loads", p.await("state", 9, 3000));
        assertEquals(0, p.num("stage"));
        byte[] rec = record();
        assertEquals("auto-save holds the next stage", 0, rec[12]);
        assertEquals("level saved", 6, rec[0]);
        // Money is stored low byte first, so 4321 (0x10E1) reads as 225 in byte 28 and 16 in byte
        // 29.
        assertEquals("money saved", 4321, rec[28] & 255 | (rec[29] & 255) << 8);
        awaitTitle(p);
        Phone.frames(4);
        assertEquals("the title waits for a key", 9, p.num("state"));
        p.press(Phone.FIRE);
        assertTrue("stage 0 opens with its dialog", p.await("state", 21, 2000));
        assertEquals(2, p.num("dialogCount"));
        for (int i = 0; i < 8 && p.num("dialogIndex2") == 0; i++)
        {
            Phone.frames(3);
            p.press(Phone.LSK);
        }
        assertEquals("LSK pages on to the next line", 1, p.num("dialogIndex2"));
        assertEquals(21, p.num("state"));
        for (int i = 0; i < 8 && p.num("state") == 21; i++)
        {
            Phone.frames(3);
            p.press(Phone.LSK);
        }
        assertEquals("the last line returns to play", 8, p.num("state"));
        // quit to the main menu: RSK, in-game menu item 2, confirm
        p.press(Phone.RSK);
        assertTrue(p.await("state", 14, 5000));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertTrue(p.await("state", 48, 2000));
        p.press(Phone.LSK);
        assertTrue(p.await("state", 2, 2000));
        // a restart keeps only the record store: forget the game, then read the record as start-up does
        Arrays.fill((byte[]) p.get("saveBuffer2"), (byte) 0);
        // The level, money and stage are changed from their saved values, so matching values after
        // Continue can only come from the record.
        levels[0] = levels[1] = 1;
        p.set("money", 0);
        p.set("stage", 5);
        p.call("saveGame", false);
        // Continue is menu item 1.
        menuTo(p, 1);
        p.press(Phone.FIRE);
        assertTrue("Continue loads the saved stage", p.await("state", 9, 2000));
        assertEquals(0, p.num("stage"));
        assertEquals("level restored", 6, levels[0]);
        assertEquals("money restored", 4321, p.num("money"));
    }
}
