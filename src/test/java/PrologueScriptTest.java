import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 10: scripted scene timing, and the prologue's end (job 28; NewGameTest skips it). */
public class PrologueScriptTest extends StagePlay
{
    /** Job 28 and script timing: stage 10's keyframes act on their tick, the dialog holds the script, its end moves on. */
    @Test
    public void prologueScript() throws Exception
    {
        enter(10);
        assertTrue("dialog at tick 45", p.await("state", 21, 8000));
        short tick = ((short[]) p.get("scriptCounters"))[0];
        assertEquals(46, tick);
        assertEquals("camera reached its keyframe (tick 30)", 200, p.num("cameraX"));
        assertEquals("NPC walked to its keyframe (tick 40)", 200, (int) (Integer) Phone.get(actor(5), "x"));
        assertEquals("NPC state keyframe (tick 41)", 0, (int) (Integer) Phone.get(actor(5), "state"));
        Phone.frames(5);
        assertEquals("script waits for the dialog", tick, ((short[]) p.get("scriptCounters"))[0]);
        for (int i = 0; i < 6 && p.num("state") == 21; i++)
            p.press(Phone.LSK);
        assertEquals(8, p.num("state"));
        Phone.frames(2);
        assertEquals("999 message (tick 46)", "Prologue message: press 5 to skip.", p.get("messageText"));
        assertTrue("message drawn", p.num("lineCount") > 0);
        assertTrue("script runs on", ((short[]) p.get("scriptCounters"))[0] > tick);
        for (long end = System.currentTimeMillis() + 15000; p.num("stage") == 10 && System.currentTimeMillis() < end; Phone.frames(1))
            assertEquals("no victory screen on the prologue", 8, p.num("state"));
        assertEquals("the script runs out into the tutorial", 11, p.num("stage"));
        assertEquals("no message line left to draw", 0, p.num("lineCount"));
    }
}
