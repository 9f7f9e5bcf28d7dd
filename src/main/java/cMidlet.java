/*
 * The MIDlet the phone starts. It creates the one GameCanvas, shows it and runs its game loop on a
 * thread of its own; the phone's pause and resume reach the canvas through pauseApp and a later
 * startApp. The game ends itself by calling destroyApp once the loop reaches screen 11.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMidlet extends MIDlet
{
    /**
     * Set as soon as the phone constructs the MIDlet, so the canvas can reach the app properties,
     * platformRequest and destroyApp through it.
     */
    static cMidlet instance;
    private GameCanvas canvas;

    public cMidlet()
    {
        instance = this;
    }

    /**
     * The first call builds the canvas and starts its loop; a later call only resumes it.
     */
    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else
        {
            canvas.resume();
        }
    }

    protected void pauseApp()
    {
        GameCanvas.pause();
    }

    /**
     * Stops the music and tells the phone the app is gone; safe to run twice.
     */
    protected void destroyApp(boolean unconditional)
    {
        GameCanvas.stopPlayer();
        notifyDestroyed();
    }

    /**
     * Vibrates the phone for the given milliseconds, for the hits and shakes of the game.
     */
    static void vibrate(int duration)
    {
        Display.getDisplay(instance).vibrate(duration);
    }
}
