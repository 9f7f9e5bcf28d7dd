import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting without the page: Exit, cancel once, Exit again, confirm, RSK on the exit prompt. On
 * the way the intro is watched to its end rather than skipped.
 */
public class QuitTest
{
    @Test
    public void exitConfirmQuitsWithoutPage() throws Exception
    {
        Phone phone = Phone.start();
        final StringBuffer requests = phone.messages;
        assertTrue(phone.await("state", 23, 15000));
        phone.press(Phone.RSK);
        assertTrue(phone.await("state", 67, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.await("state", 7, 3000));
        // Watched: jump to the last text pair's closing hold; the cutscene ends by itself.
        phone.set("cutsceneStep", 10);
        phone.set("animIndex", 1);
        phone.set("animOffsetX", 120);
        phone.set("animTimer", 15);
        assertTrue("the intro ends on the title", phone.await("state", 18, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.await("state", 2, 3000));
        phone.move(Phone.UP);
        assertEquals(6, phone.num("menuIndex"));
        phone.press(Phone.FIRE);
        assertTrue("confirm", phone.await("state", 48, 3000));
        phone.press(Phone.RSK);
        assertTrue("cancelled", phone.await("state", 2, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.await("state", 48, 3000));
        phone.press(53);
        assertTrue("exit prompt", phone.await("state", 62, 3000));
        phone.press(Phone.RSK);
        assertTrue(phone.await("state", 11, 3000));
        Phone.frames(10);
        assertEquals("no page", "", requests.toString());
        assertFalse("destroyed", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMidlet"));
    }
}
