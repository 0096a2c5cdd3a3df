/*
 * Owns the menu canvas and a 128x160 screen image, and forwards each lifecycle call to whichever
 * game is active. quavoZaGame is checked before bbdGame, and the canvas is used only when both are
 * null. Starting a game first frees the canvas resources and drops the canvas, then creates the
 * game before starting it. restartDemo clears the game reference and rebuilds the screen image and
 * a new canvas that opens in state 3.
 */
package SellaNia;

import BBD.BBDGame;
import QuavoZa.AppContext;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Routes lifecycle calls to the active game: quavoZaGame, then bbdGame, else the menu engine.
 */
public class cMIDlet extends MIDlet
{
    public int firstGameRecord = 1;
    public int secondGameRecord = 2;
    public static boolean wasPaused = false;
    public int idleTimeout;
    public int maxIdleTime;

    public static cMIDlet instance;

    public GameCanvas engine;
    public static boolean soundEnabled;
    // Picks the end screen's second text; nothing sets it.
    public static boolean alternateExitText;
    public Image screenImage = null;
    public Graphics screenGraphics = null;
    public AppContext quavoZaGame = null;
    public BBDGame bbdGame = null;

    /**
     * Clears the paused flag and always returns true.
     */
    public static boolean resetWasPaused()
    {
        wasPaused = false;
        return true;
    }

    public cMIDlet()
    {
        // Set before the canvas is built, so cMIDlet.instance is already available while
        // GameCanvas is being constructed.
        instance = this;
        idleTimeout = 60000;
        maxIdleTime = 60000;

        // If image creation fails, the error is only printed, so screenImage and screenGraphics
        // stay null while the canvas is still created.
        try
        {
            screenImage = Image.createImage(128, 160);
            screenGraphics = screenImage.getGraphics();
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e + " in cMIDlet()");
        }
        engine = new GameCanvas(this);
    }

    public final void startApp()
    {
        // When both game references are set, QuavoZa takes precedence.
        if (quavoZaGame != null)
        {
            AppContext.startCore();
        }
        else if (bbdGame != null)
        {
            BBDGame.startCore();
        }
        else
        {
            engine.requestFrame();
        }
    }

    public final void pauseApp()
    {
        try
        {
            if (quavoZaGame != null)
            {
                AppContext.pauseCore();
            }
            else if (bbdGame != null)
            {
                BBDGame.pauseCore();
            }
            else
            {
                engine.pause();
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e + " in pauseApp");
        }
    }

    public final void destroyApp(boolean flag)
    {
        try
        {
            if (quavoZaGame != null)
            {
                AppContext.shutdown(flag);
            }
            else if (bbdGame != null)
            {
                BBDGame.shutdown(flag);
            }
            else
            {
                // Reached only when no game is active. quit frees the canvas and then calls
                // notifyDestroyed.
                quit();
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e + " in destroyApp");
        }
    }

    /**
     * Drops the screen image and the canvas's image and graphics references, asks for a
     * collection, then pauses for 100 ms.
     */
    private void releaseResources()
    {
        screenImage = null;
        screenGraphics = null;
        engine.textSprite = null;
        engine.menuImage = null;
        engine.graphics = null;
        engine.backgroundImage = null;
        engine.offscreen = null;
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e) {}
    }

    private void shutdownCurrent()
    {
        releaseResources();
        if (engine != null)
        {
            engine.stopMusic();
            engine = null;
        }
        System.gc();
    }

    public final void startQuavoZa()
    {
        // The canvas is freed before the new game is created, and the game field is set before
        // startCore, so later lifecycle calls go to the game.
        shutdownCurrent();
        quavoZaGame = new AppContext(this);
        AppContext.startCore();
    }

    public final void startBBD()
    {
        shutdownCurrent();
        bbdGame = new BBDGame(this);
        BBDGame.startCore();
    }

    public final void restartDemo(boolean flag)
    {
        // Set to 0 when leaving QuavoZa, 1 when leaving BBD, and -1 if no game was running.
        int demoIndex = -1;
        // demoIndex becomes 0 when leaving QuavoZa, 1 when leaving BBD, and stays -1 if neither
        // game was running.
        if (quavoZaGame != null)
        {
            demoIndex = 0;
            quavoZaGame = null;
        }
        else if (bbdGame != null)
        {
            demoIndex = 1;
            bbdGame = null;
        }
        System.out.println("KILL DEMO GAME CALLED!!!! " + flag + " " + demoIndex);
        try
        {
            System.gc();
            Thread.sleep(100L);
            screenImage = Image.createImage(128, 160);
            screenGraphics = screenImage.getGraphics();
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e + " in cMIDlet()");
        }
        engine = new GameCanvas(this);
        // The new canvas opens in state 3 with menuItem set to the game that was left; for
        // example, leaving BBD gives menuItem 1.
        engine.state = 3;
        engine.menuItem = demoIndex;
        engine.requestFrame();
    }

    final void quit()
    {
        shutdownCurrent();
        notifyDestroyed();
    }
}
