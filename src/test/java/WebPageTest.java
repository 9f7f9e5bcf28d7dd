/*
 * Starts the game with sound off, moves the main-menu cursor down two places to index 2 and
 * selects it, then expects state 11, a logged request at the end of the phone's messages, and a
 * current MIDlet other than cMidlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main-menu item 21 ends the game and hands the web page to the phone (sound off). */
public class WebPageTest
{
    @Test
    public void menuItemOpensPageAndEnds() throws Exception
    {
        Phone phone = Phone.start();
        // The same buffer as the phone's log, so anything logged after this line shows up in it.
        final StringBuffer requests = phone.messages;
        phone.toMenu();
        assertFalse("sound off", (Boolean) phone.get("musicEnabled2"));
        assertNull("no track started", phone.get("bgmPlayer"));
        phone.move(Phone.DOWN);
        phone.move(Phone.DOWN);
        assertEquals(2, phone.num("menuIndex"));
        phone.press(Phone.FIRE);
        assertTrue(phone.await("state", 11, 3000));
        // The request and the MIDlet change are checked only after these frames have run.
        Phone.frames(10);
        assertTrue(requests.toString(), requests.toString().endsWith("http://wap.portal.example/?from=game"));
        assertFalse("destroyed", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMidlet"));
    }
}
