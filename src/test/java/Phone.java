import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts cMidlet in MicroEmulator headless, as the phone does, and reaches the game's classes
 * through the MIDlet class loader that runs them. Keys go to the canvas as the phone delivers
 * them; fields and methods are read and called by name.
 */
final class Phone
{
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, LSK = -6, RSK = -7;
    /** One frame of the game loop, in milliseconds. */
    static final int FRAME = 70;
    private static Phone phone;
    final Object canvas;
    final Class<?> game;
    /** What the phone was told to show: headless, a platformRequest's URL arrives as a message. */
    final StringBuffer messages = new StringBuffer();

    private Phone(Object canvas)
    {
        this.canvas = canvas;
        this.game = canvas.getClass();
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                messages.append(text);
            }
        });
    }

    /** The one phone of this test JVM, started on first use with an empty record store. */
    static synchronized Phone start() throws Exception
    {
        if (phone != null)
        {
            return phone;
        }
        Thread thread = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "cMidlet", "--propertiesjad", "target/game.jad"}));
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        Object canvas = null;
        while (canvas == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("cMidlet"))
            {
                // Read the MIDlet's own field: Display.getDisplay from this thread while startApp
                // runs can make a second Display that the canvas is never shown on.
                canvas = field(midlet.getClass(), "canvas").get(midlet);
            }
        }
        if (canvas == null)
        {
            throw new AssertionError("the game did not start");
        }
        phone = new Phone(canvas);
        return phone;
    }

    Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, game.getClassLoader());
    }

    Object get(String name) throws Exception
    {
        return field(game, name).get(null);
    }

    int num(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception
    {
        field(game, name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    static Field field(Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of GameCanvas by name and argument count: a static one, or on the canvas. */
    Object call(String name, Object... args) throws Exception
    {
        for (Method m : game.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses a key on the main menu, then waits out the slide it starts. */
    void move(int key) throws Exception
    {
        press(key);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
                && ((Boolean) get("scrollingDown") || (Boolean) get("scrollingUp")); Thread.sleep(10))
        {
        }
    }

    void down(int key) throws Exception
    {
        call("keyPressed", key);
    }

    void up(int key) throws Exception
    {
        call("keyReleased", key);
    }

    /** Presses and releases a key, holding it two frames and waiting two more after. */
    void press(int key) throws Exception
    {
        down(key);
        frames(2);
        up(key);
        frames(2);
    }

    /**
     * Waits for n frames that the game paints (each paint changes frameCounter), so a slow machine
     * sees the same key timing; a hidden canvas paints nothing, and then the wait is cut short.
     */
    static void frames(int n) throws Exception
    {
        long end = System.currentTimeMillis() + (long) n * FRAME * 4 + 500;
        int last = phone.num("frameCounter");
        for (int seen = 0; seen < n && System.currentTimeMillis() < end; Thread.sleep(2))
        {
            int now = phone.num("frameCounter");
            if (now != last)
            {
                seen++;
                last = now;
            }
        }
    }

    /** Waits up to ms for a GameCanvas int field to hold value. */
    boolean await(String name, int value, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (num(name) != value)
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** From the start to the main menu (screen 2): sound off, skip the intro, any key. */
    void toMenu() throws Exception
    {
        await("state", 23, 15000);
        press(RSK);
        await("state", 67, 3000);
        press(RSK);
        await("state", 7, 3000);
        press(RSK);
        await("state", 18, 3000);
        press(FIRE);
        await("state", 2, 3000);
    }

    /** Types the level-select cheat (1 0 0 9) on the main menu, which turns it on or off. */
    void levelSelectCheat() throws Exception
    {
        for (int key : new int[] {49, 48, 48, 57})
        {
            press(key);
        }
    }

    /** From the main menu, the level-select cheat, Continue, then stage n's row. */
    void selectStage(int n) throws Exception
    {
        levelSelectCheat();
        press(RIGHT);
        frames(6);
        press(FIRE);
        await("state", 50, 3000);
        for (int i = 0; i < n; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the stage to load, then presses keys until play (screen 8) runs. */
    void play() throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (num("state") != 8 && System.currentTimeMillis() < end)
        {
            frames(10);
            if (num("state") != 9 || num("frameCounter") > num("idEnd") + 12)
            {
                press(FIRE);
            }
        }
    }
}
