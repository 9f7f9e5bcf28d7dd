import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts, loads behind the intro image and asks about sound. */
public class StartTest
{
    @Test
    public void startsAndAsksForSound() throws Exception
    {
        Phone phone = Phone.start();
        assertTrue("loading screen", phone.await("state", 1, 5000));
        assertTrue("sound prompt", phone.await("state", 23, 15000));
    }
}
